/*
 * Checks navigation on the Home tab: categories, subcategories, product lists, search, filters and
 * paging. Names are read off the grids and titles off the header. setUp opens a new MainActivity
 * before each test and keeps Home's view. Helpers tap grid rows by name and run searches through
 * the header's search box. Tests that need particular products create them for a new user, tagged
 * with nanoTime where a name must be unique.
 */
package com.garvavia.AVC;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.garvavia.AVC.Activity.MainActivity;
import com.garvavia.AVC.Fragment.Home;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static com.garvavia.AVC.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Start and browse: MainActivity with Home against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private MainActivity activity;
    private View home;

    @Before
    public void setUp() throws Exception {
        activity = main();
        home = fragment(activity, Home.class).getView();
    }

    private String title() {
        return text(root(activity), R.id.tvTitle);
    }

    private List<String> names(int grid) {
        return texts((GridView) home.findViewById(grid), R.id.tvName);
    }

    private void tap(int grid, String name) throws Exception {
        click(row((GridView) home.findViewById(grid), name));
    }

    /**
     * The search box must be visible after tapping btnSearch. The IME search action then submits
     * the text as the keyboard's search key would, and settle() is called before results are read.
     */
    private void search(String text) throws Exception {
        EditText edtSearch = activity.findViewById(R.id.edtSearch);
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals(View.VISIBLE, edtSearch.getVisibility());
        edtSearch.setText(text);
        edtSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    @Test
    public void startShowsHeaderTabsAndServerCategories() {
        assertEquals("Inicio", title());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        // The categories come from the server in this order.
        assertEquals(Arrays.asList("Electrónica", "Ropa", "Hogar"), names(R.id.gvCategoriesList));
        // The default price filter spans 0 to 1,000,000.
        assertEquals("$0 - $1,000,000", text(home, R.id.tvPriceRange));
        // The back button is hidden at the top level.
        assertEquals(View.GONE, activity.findViewById(R.id.btnBack).getVisibility());
    }

    @Test
    public void categoriesLeadToSubCategoriesAndProductsAndBackGoesUp() throws Exception {
        tap(R.id.gvCategoriesList, "Electrónica");
        assertEquals("Subcategorías", title());
        assertEquals(Arrays.asList("Celulares", "Computadoras"), names(R.id.gvSubCategoriesList));
        tap(R.id.gvSubCategoriesList, "Computadoras");
        assertEquals("Productos", title());
        assertTrue(names(R.id.gvProducts).contains("Laptop 14 pulgadas"));
        assertFalse(names(R.id.gvProducts).contains("Teléfono inteligente 64 GB"));

        // Back, whether the system key or the header button, goes up one level each time.
        activity.onBackPressed();
        assertEquals("Subcategorías", title());
        activity.findViewById(R.id.btnBack).performClick();
        assertEquals("Inicio", title());
        assertEquals(View.VISIBLE, home.findViewById(R.id.llCategoriesList).getVisibility());

        // Hogar has no subcategory step: one tap leads straight to Productos, and one back returns
        // to Inicio.
        tap(R.id.gvCategoriesList, "Hogar");
        assertEquals("Productos", title());
        assertFalse(names(R.id.gvProducts).isEmpty());
        assertFalse(names(R.id.gvProducts).contains("Laptop 14 pulgadas"));
        activity.onBackPressed();
        assertEquals("Inicio", title());
    }

    @Test
    public void searchBoxFindsProductsByText() throws Exception {
        tap(R.id.gvCategoriesList, "Hogar");
        // Matching ignores case, so lámpara finds Lámpara de mesa.
        search("lámpara");
        assertEquals(Arrays.asList("Lámpara de mesa"), names(R.id.gvProducts));
        // Camisa de algodón is listed under Ropa, so searching from Hogar finds nothing and shows
        // the message view.
        search("algodón");
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvMessage).getVisibility());
    }

    @Test
    public void searchTextWithSpaceAndAmpersandIsSentWhole() throws Exception {
        JSONObject u = user("Buscador");
        String tag = "t" + System.nanoTime();
        // Both products share the prefix Sal plus the tag, so if the query were cut at the &, both
        // would match.
        product(u, "Sal " + tag + " & pimienta", HOGAR, "{}", 1);
        product(u, "Sal " + tag + " sola", HOGAR, "{}", 1);
        tap(R.id.gvCategoriesList, "Hogar");
        search(tag + " & pimienta");
        assertEquals(Arrays.asList("Sal " + tag + " & pimienta"), names(R.id.gvProducts));
    }

    @Test
    public void categoryAndPriceFiltersNarrowTheProducts() throws Exception {
        tap(R.id.gvCategoriesList, "Hogar");
        home.findViewById(R.id.rlCategories).performClick();
        ListView lvCategory = ShadowDialog.getLatestDialog().findViewById(R.id.lvCategory);
        // Picks Ropa by its position in the dialog list, with null as the view.
        lvCategory.performItemClick(null, texts(lvCategory, R.id.tvName).indexOf("Ropa"), 0);
        settle();
        List<String> names = names(R.id.gvProducts);
        assertTrue(names.contains("Camisa de algodón") && names.contains("Zapatos deportivos"));
        assertFalse(names.contains("Lámpara de mesa"));

        home.findViewById(R.id.rlPriceRange).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtPriceFrom)).setText("1000");
        ((EditText) dialog.findViewById(R.id.edtPriceTo)).setText("300");
        // A range from 1000 to 300 is refused with a toast, and the dialog stays open.
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals("El precio máximo debe ser mayor o igual al mínimo", toast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edtPriceFrom)).setText("300");
        ((EditText) dialog.findViewById(R.id.edtPriceTo)).setText("1000");
        click(dialog.findViewById(R.id.btnOK));
        // The label uses thousands separators: 300 to 1000 shows $300 - $1,000.
        assertEquals("$300 - $1,000", text(home, R.id.tvPriceRange));
        names = names(R.id.gvProducts);
        assertTrue(names.contains("Zapatos deportivos"));
        assertFalse(names.contains("Camisa de algodón"));
        // Going back resets both filters to their defaults.
        activity.onBackPressed();
        assertEquals("$0 - $1,000,000", text(home, R.id.tvPriceRange));
        assertEquals(activity.getString(R.string.all), text(home, R.id.tvCategories));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndPullingRefreshes() throws Exception {
        JSONObject u = user("Pager");
        for (int i = 1; i <= 11; i++) product(u, "Paginado " + i, HOGAR, "{}", 1);
        tap(R.id.gvCategoriesList, "Hogar");
        search("Paginado");
        GridView grid = home.findViewById(R.id.gvProducts);
        // The first page holds ten products, newest first, so Paginado 11 leads and Paginado 1
        // waits for the next page.
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals("Paginado 11", names(R.id.gvProducts).get(0));

        scrollToEnd(grid);
        assertEquals(11, grid.getAdapter().getCount());
        assertEquals("Paginado 1", names(R.id.gvProducts).get(10));

        product(u, "Paginado 12", HOGAR, "{}", 1);
        // A refresh reloads from the first page: the new product leads and the count drops back to
        // ten.
        fragment(activity, Home.class).onRefresh();
        settle();
        assertEquals("Paginado 12", names(R.id.gvProducts).get(0));
        assertEquals(10, grid.getAdapter().getCount());
    }
}
