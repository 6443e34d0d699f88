/*
 * Shows another user's public profile. The seller's ID and the viewer's own profile JSON arrive in
 * the intent, a two-tab pager holds the product and review fragments, and an AsyncTask fetches the
 * seller's profile to fill the avatar, name and rating. The chat and call buttons compare the
 * viewer's _id with the seller ID to stop users contacting themselves, and calling depends on the
 * phone number returned by that fetch.
 */
package com.garvavia.AVC.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garvavia.AVC.Fragment.UserProduct;
import com.garvavia.AVC.Fragment.UserReviews;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserProfile extends AppCompatActivity implements View.OnClickListener {

    private RatingBar rtbUser;
    private ImageView ivAvatar, ivChat, ivCall;
    private TextView tvName;
    private Button btnBack;
    /**
     * ID of the profile being shown. It fills the profile URL and is compared against the viewer's
     * _id.
     */
    private String sellerID;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Stays empty until AsyncTaskGetProfile receives a response with a non-empty name; until then
     * the call button finds no phone number and does nothing.
     */
    private JSONObject jsonSellerProfile = new JSONObject();
    /**
     * The viewer's own profile. If the ObjectUser extra cannot be parsed it stays empty, so its
     * _id is an empty string in the self-contact checks.
     */
    private JSONObject jsonUserProfile = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_user_profile);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //ORIENTACION DE LA PANTALLA

        //Get info for Intent
        getIntentData();

        //Get info for XML
        getComponent();

        //Load UserProfile
        loadData();
    }

    private void getIntentData() {

        Intent intent = getIntent();
        sellerID = intent.getStringExtra("SellerID");

        String objectUser = intent.getStringExtra("ObjectUser");

        // Parse errors are ignored and keep the empty default object.
        try{
            jsonUserProfile = new JSONObject(objectUser);
        }catch(Exception e){}
    }

    private void getComponent() {

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        tvName = (TextView) findViewById(R.id.tvName);
        rtbUser = (RatingBar) findViewById(R.id.rtbUser);

        ivChat = (ImageView) findViewById(R.id.ivChat);
        ivCall = (ImageView) findViewById(R.id.ivCall);
        btnBack = (Button) findViewById(R.id.btnBack);

        btnBack.setOnClickListener(this);
        ivChat.setOnClickListener(this);
        ivCall.setOnClickListener(this);

    }

    private void loadData() {

        // The adapter must be set before setupWithViewPager, which builds the tabs from the
        // adapter's page titles.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);

        // The header is filled asynchronously, so the views show their layout defaults until the
        // fetch returns.
        new AsyncTaskGetProfile().execute();

    }

    private void setupViewPager(ViewPager viewPager) {
        // Fragments are added before setAdapter. Tab 0 is the product list and tab 1 the reviews,
        // in insertion order.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new UserProduct(), "User Products");
        adapter.addFragment(new UserReviews(), "User Reviews");

        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {

        if(v == btnBack || Helper.isConnectingToInternet(this)) {
            if (v == btnBack) {
                onBackPressed();
            } else if (v == ivChat) {

                // Messaging yourself is refused before the sign-in check is made.
                if(jsonUserProfile.optString("_id").equals(sellerID)){
                    Helper.showToastMsg(this,getString(R.string.message_myself_error));

                } else if (!SharedPref.getKey(this, "EMAIL").equals("")) {
                    Intent intent = new Intent();
                    intent.putExtra("SellerId",sellerID);
                    intent.setClass(this, ChatDetail.class);
                    startActivity(intent);
                } else {
                    Helper.showToastMsg(this,getString(R.string.inicia_sesion));
                }

            } else if (v == ivCall) {

                if(jsonUserProfile.optString("_id").equals(sellerID)){
                    Helper.showToastMsg(this,getString(R.string.call_myself_error));
                }else{

                    String phoneNumber = jsonSellerProfile.optString("phoneNumber");
                    // Nothing happens without a phone number, which is the case until the profile
                    // fetch succeeds.
                    if(phoneNumber.length() > 0){

                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phoneNumber));

                        // The call starts only if CALL_PHONE is already granted. No permission
                        // request is made here, so otherwise the tap does nothing.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(callIntent);
                        }
                    }

                }
            }
        }else{
            Helper.showToast(this, R.string.check_network);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Re-runs the same fetch so the header shows fresh data; each call builds a new task with its
     * own progress dialog.
     */
    public void refreshMyData() {
        Log.i("User Profile","-- Recargar perfil --");
        new AsyncTaskGetProfile().execute();
    }

    @SuppressLint("StaticFieldLeak")
    public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UserProfile.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            JSONObject result = null;

            try {

                String sUrl = Constant.getProfileById;
                // Replaces the literal userId placeholder in the URL template with the seller ID.
                // A null sellerID makes replace throw, and the catch leaves result null.
                sUrl = sUrl.replace("userId",sellerID);

                //------------------------------
                //  Send GET to webService
                //------------------------------
                result = Webservice.Get(sUrl, SharedPref.getKey(UserProfile.this, "TOKEN"));

            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (result!=null) {
                    Log.i("AsyncTaskGetProfile", result.toString());

                    // A non-empty name marks a valid profile; only then is it stored in
                    // jsonSellerProfile and shown.
                    if (result.optString("name").length() > 0) {

                        jsonSellerProfile = result;
                        rtbUser.setRating((float) jsonSellerProfile.optDouble("reviewRateAvg", 0));

                        //Object avatar - load by glide.
                        String urlImage = jsonSellerProfile.optString("avatarUrl");
                        if (!urlImage.equals(""))
                            Glide.with(UserProfile.this).load(urlImage).into(ivAvatar);

                        String name = jsonSellerProfile.optString("name");

                        tvName.setText(name);

                    } else {
                        Helper.showToastMsg(UserProfile.this, result.optString("msg"));
                    }

                } else {
                    Log.e("GetProfile-ERROR", getString(R.string.finished_waiting_time));
                }
            }catch(Exception e){
                Log.e("GetProfile-ERROR", e.toString());
            }
        }
    }

    /**
     * Holds fragments and titles in two parallel lists that addFragment keeps in step, so one
     * position indexes both. It is filled before setAdapter and never notifies changes afterwards.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
