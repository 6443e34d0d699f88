package com.garvavia.AVC.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.garvavia.AVC.Fragment.AddProduct;
import com.garvavia.AVC.Fragment.Home;
import com.garvavia.AVC.Fragment.Notification;
import com.garvavia.AVC.Fragment.OtherTabs;
import com.garvavia.AVC.Fragment.Public_Cart;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.SharedPref;

/**
 * Start screen: the header shared with Home (back, title, search) and five tabs, Home, AddProduct,
 * Cart, Notification and OtherTabs, all kept alive. Cart, AddProduct and Notification read the
 * sign-in state when their views are made, so those views are made again on login and logout.
 */
public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private static TextView tvCartBadge;
    private final Fragment[] fragments = new Fragment[5];
    private final int[] titles = {R.string.home, R.string.tab_add_product, R.string.tab_cart, R.string.tab_notifications, R.string.tab_more};
    private ViewPager viewPager;
    private LinearLayout llHeader;
    private Button btnBack;
    private TextView tvTitle;
    private boolean addProductStale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        llHeader = (LinearLayout) findViewById(R.id.llHeader);
        btnBack = (Button) findViewById(R.id.btnBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new Home();
                    case 1: return new AddProduct();
                    case 2: return new Cart();
                    case 3: return new Notification();
                    default: return new OtherTabs();
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Also hands back the fragments the manager restored, so keep whichever is used.
                fragments[position] = (Fragment) super.instantiateItem(container, position);
                return fragments[position];
            }

            @Override
            public int getCount() {
                return 5;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        viewPager.addOnPageChangeListener(this);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(2).setCustomView(R.layout.item_tab_cart);
        tvCartBadge = (TextView) tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tvCartBadge);
        UpdateCartRedIcon();

        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            SharedPref.putKey(this, "FIRE_BASE_ID", token);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            saveLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
    }

    // Newest last known position of any enabled provider, as decimal strings for Home and PropertyMap.
    private void saveLocation() {
        try {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location location = null;
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
            if (location != null) {
                SharedPref.putKey(this, "LATITUDE", String.valueOf(location.getLatitude()));
                SharedPref.putKey(this, "LONGITUDE", String.valueOf(location.getLongitude()));
            }
        } catch (SecurityException e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        saveLocation();
    }

    public static void UpdateCartRedIcon() {
        if (tvCartBadge != null) {
            int size = Public_Cart.getInstance().getSize();
            tvCartBadge.setText(String.valueOf(size));
            tvCartBadge.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        }
    }

    // Called after each login.
    public void reloadGroup() {
        addProductStale = false;
        recreateViews(1, 2, 3);
    }

    // Called at sign-out; OtherTabs stays attached, as it goes on using its activity. OtherTabs
    // clears TOKEN only later, and a new AddProduct view would fetch and cache the old profile
    // with it, so AddProduct's view is made again when its tab is next shown.
    public void logout() {
        addProductStale = true;
        recreateViews(2, 3);
    }

    private void recreateViews(int... positions) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int position : positions) {
            if (fragments[position] != null) {
                transaction.detach(fragments[position]).attach(fragments[position]);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onPageSelected(int position) {
        // The header belongs to Home; the other tabs hide its back button when made.
        llHeader.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        if (position == 0) {
            btnBack.setVisibility(tvTitle.getText().toString().equals(getString(R.string.home)) ? View.GONE : View.VISIBLE);
        } else if (position == 1 && addProductStale) {
            addProductStale = false;
            recreateViews(1);
        } else if (position == 2) {
            // Cart draws its rows only when its view is made.
            recreateViews(2);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
        } else if (fragments[0] != null && !tvTitle.getText().toString().equals(getString(R.string.home))) {
            ((Home) fragments[0]).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen opened from another tab may have changed the profile (a subscription bought), so
        // AddProduct's view is made again when its tab is next shown.
        if (viewPager.getCurrentItem() != 1) {
            addProductStale = true;
        }
        // The location settings dialog is started for the activity, so its answer goes to Home here.
        if (requestCode == Home.REQUEST_CODE_CHECK_SETTINGS && fragments[0] != null) {
            fragments[0].onActivityResult(requestCode, resultCode, data);
        }
    }
}
