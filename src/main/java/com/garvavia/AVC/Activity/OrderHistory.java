/*
 * Shows the user's orders in three swipeable tabs: all, bought and sold. The TabLayout takes its
 * labels from getPageTitle, and the back button finishes the activity. The adapter creates each
 * fragment the first time it is needed, and the page limit keeps all three attached together.
 */
package com.garvavia.AVC.Activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.garvavia.AVC.Fragment.HistoryAll;
import com.garvavia.AVC.Fragment.HistoryBuy;
import com.garvavia.AVC.Fragment.HistorySell;
import com.garvavia.AVC.R;

/**
 * Tabs of all, bought and sold orders. The fragments read the "jsonProfile" extra of this
 * activity's intent.
 */
public class OrderHistory extends AppCompatActivity implements View.OnClickListener {

    /**
     * Indexed by page position in the same order as getItem, so reorder both together.
     */
    private final int[] titles = {R.string.history_all, R.string.history_buy, R.string.history_sell};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.order_history));
        findViewById(R.id.btnBack).setOnClickListener(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // All three stay alive, so the refresh broadcasts they send each other arrive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is all orders and 1 is bought; any other position is sold, and
                // getCount allows only 2.
                return position == 0 ? new HistoryAll() : position == 1 ? new HistoryBuy() : new HistorySell();
            }

            @Override
            public int getCount() {
                // Must equal the length of titles, because getPageTitle indexes that array by
                // position.
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        // Only btnBack listens, so any click closes the screen.
        finish();
    }
}
