package com.garvavia.AVC.Activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.garvavia.AVC.R;

/**
 * Hosts the Subscribe fragment (declared in the layout), the list of the user's purchases. FragmentActivity's
 * onActivityResult hands Subscribe the results of the activities it starts.
 */
public class SubscriptionList extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.subscriptions));
        findViewById(R.id.btnBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
