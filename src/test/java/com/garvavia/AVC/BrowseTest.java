package com.garvavia.AVC;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Fragment.Home;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Start and browse: MainActivity with Home against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private MainActivity activity;
    private Home home;

    @Before
    public void setUp() throws Exception {
        Harness.server();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof Home) home = (Home) f;
        }
    }

    private <T extends View> T view(int id) {
        return home.getView().findViewById(id);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    private List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    private void tap(GridView grid, String name) throws Exception {
        grid.getAdapter().getView(names(grid).indexOf(name), null, grid).performClick();
        Harness.settle();
    }

    private void search(String text) throws Exception {
        EditText edtSearch = activity.findViewById(R.id.edtSearch);
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals(View.VISIBLE, edtSearch.getVisibility());
        edtSearch.setText(text);
        edtSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Harness.settle();
    }

    @Test
    public void startShowsHeaderTabsAndServerCategories() {
        assertEquals("Inicio", title());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals(Arrays.asList("Electrónica", "Ropa", "Hogar"), names(view(R.id.gvCategoriesList)));
        assertEquals("$0 - $1,000,000", ((TextView) view(R.id.tvPriceRange)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnBack).getVisibility());
    }

    @Test
    public void categoriesLeadToSubCategoriesAndProductsAndBackGoesUp() throws Exception {
        tap(view(R.id.gvCategoriesList), "Electrónica");
        assertEquals("Subcategorías", title());
        assertEquals(Arrays.asList("Celulares", "Computadoras"), names(view(R.id.gvSubCategoriesList)));
        tap(view(R.id.gvSubCategoriesList), "Computadoras");
        assertEquals("Productos", title());
        assertTrue(names(view(R.id.gvProducts)).contains("Laptop 14 pulgadas"));
        assertFalse(names(view(R.id.gvProducts)).contains("Teléfono inteligente 64 GB"));

        activity.onBackPressed();
        assertEquals("Subcategorías", title());
        activity.findViewById(R.id.btnBack).performClick();
        assertEquals("Inicio", title());
        assertEquals(View.VISIBLE, view(R.id.llCategoriesList).getVisibility());

        tap(view(R.id.gvCategoriesList), "Hogar");
        assertEquals("Productos", title());
        assertFalse(names(view(R.id.gvProducts)).isEmpty());
        assertFalse(names(view(R.id.gvProducts)).contains("Laptop 14 pulgadas"));
        activity.onBackPressed();
        assertEquals("Inicio", title());
    }

    @Test
    public void searchBoxFindsProductsByText() throws Exception {
        tap(view(R.id.gvCategoriesList), "Hogar");
        search("lámpara");
        assertEquals(Arrays.asList("Lámpara de mesa"), names(view(R.id.gvProducts)));
        search("algodón");
        assertEquals(View.VISIBLE, view(R.id.tvMessage).getVisibility());
    }

    @Test
    public void categoryAndPriceFiltersNarrowTheProducts() throws Exception {
        tap(view(R.id.gvCategoriesList), "Hogar");
        view(R.id.rlCategories).performClick();
        ListView lvCategory = ShadowDialog.getLatestDialog().findViewById(R.id.lvCategory);
        int ropa = -1;
        for (int i = 0; i < lvCategory.getAdapter().getCount(); i++) {
            View row = lvCategory.getAdapter().getView(i, null, lvCategory);
            if (((TextView) row.findViewById(R.id.tvName)).getText().toString().equals("Ropa")) ropa = i;
        }
        lvCategory.performItemClick(null, ropa, 0);
        Harness.settle();
        List<String> names = names(view(R.id.gvProducts));
        assertTrue(names.contains("Camisa de algodón") && names.contains("Zapatos deportivos"));
        assertFalse(names.contains("Lámpara de mesa"));

        view(R.id.rlPriceRange).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtPriceFrom)).setText("1000");
        ((EditText) dialog.findViewById(R.id.edtPriceTo)).setText("300");
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals("El precio máximo debe ser mayor o igual al mínimo", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edtPriceFrom)).setText("300");
        ((EditText) dialog.findViewById(R.id.edtPriceTo)).setText("1000");
        dialog.findViewById(R.id.btnOK).performClick();
        Harness.settle();
        assertEquals("$300 - $1,000", ((TextView) view(R.id.tvPriceRange)).getText().toString());
        names = names(view(R.id.gvProducts));
        assertTrue(names.contains("Zapatos deportivos"));
        assertFalse(names.contains("Camisa de algodón"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndPullingRefreshes() throws Exception {
        JSONObject login = Webservice.Post(Constant.registerLocal, new JSONObject().put("email", "pager@example.com")
                .put("password", "secret1").put("name", "Pager").put("phoneNumber", "5511112222").toString());
        String token = login.getString("token");
        for (int i = 1; i <= 11; i++) createProduct(token, "Paginado " + i);
        tap(view(R.id.gvCategoriesList), "Hogar");
        search("Paginado");
        GridView grid = view(R.id.gvProducts);
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals("Paginado 11", names(grid).get(0));

        grid.setSelection(9);
        Harness.waitUntil(() -> grid.getLastVisiblePosition() == 9);
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        ((AbsListView.OnScrollListener) field.get(grid)).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Harness.settle();
        assertEquals(11, grid.getAdapter().getCount());
        assertEquals("Paginado 1", names(grid).get(10));

        createProduct(token, "Paginado 12");
        home.onRefresh();
        Harness.settle();
        assertEquals("Paginado 12", names(grid).get(0));
        assertEquals(10, grid.getAdapter().getCount());
    }

    private void createProduct(String token, String name) throws Exception {
        JSONObject product = new JSONObject().put("name", name).put("description", "").put("categoryId", "c00000000000000000000007")
                .put("price", "10").put("stockQuantity", "1").put("discountPrice", "1").put("discount", "false").put("isActive", true);
        assertEquals(name, Webservice.Post(Constant.createProduct, product.toString(), token).optString("name"));
    }
}
