/*
 * Shows the signed-in user's profile: the cached name and picture appear at once, then a profile
 * fetched from the server fills in the rating and subscription line. Two tabs hold the user's
 * products and reviews fragments through a small pager adapter. The fetched profile JSON is handed
 * to the update screen; a successful update refreshes the header, fetches the profile again and
 * marks it changed, so leaving reports RESULT_OK to the caller. Log out ends the screen with
 * result code 1.
 */
package com.garvavia.AVC.Activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.garvavia.AVC.Fragment.MyProduct;
import com.garvavia.AVC.Fragment.MyReviews;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyProfile extends AppCompatActivity implements View.OnClickListener {

    private ImageView ivAvatar,ivLogOut,ivUpdate;
    private TextView tvName,tvSubscribed;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Button btnBack;
    private RatingBar rtbUser;
    /**
     * Area with a hidden multi-touch gesture that shows an image toast.
     */
    private RelativeLayout easteregg;

    /**
     * Request code for the update screen, matched in onActivityResult.
     */
    private int REQUEST_CODE_UPDATE_PROFILE = 0;
    /**
     * Starts empty, so opening the update screen before the fetch returns passes an empty JSON
     * object; replaced only by a reply that has both a name and an email.
     */
    private JSONObject jsonProfile = new JSONObject();
    /**
     * Set once an update returns RESULT_OK; read when leaving to decide the result code.
     */
    private boolean isChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_my_profile);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getComponent();
        loadData();
    }

        private void getComponent(){
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        ivAvatar = (ImageView)findViewById(R.id.ivAvatar);
        tvName = (TextView)findViewById(R.id.tvName);
        tvSubscribed = (TextView)findViewById(R.id.tvSubscribed);
        rtbUser = (RatingBar)findViewById(R.id.rtbUser);
        ivLogOut = (ImageView)findViewById(R.id.ivLogOut);
        ivUpdate = (ImageView)findViewById(R.id.ivUpdate);
        btnBack = (Button) findViewById(R.id.btnBack);
        easteregg = (RelativeLayout) findViewById(R.id.easteregg);
        btnBack.setOnClickListener(this);
        ivLogOut.setOnClickListener(this);
        ivUpdate.setOnClickListener(this);

        easteregg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("easter egg", "" + event.getPointerCount());
                final int action = event.getAction();
                // The action is masked so that secondary-pointer events, which carry the pointer
                // index in their upper bits, compare equal to ACTION_POINTER_UP.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_UP:
                        // During ACTION_POINTER_UP the lifting finger is still counted, so this
                        // fires when one of four touching fingers is raised.
                        if (event.getPointerCount() == 4) {
                            Toast toast = new Toast(getApplicationContext());
                            ImageView image = new ImageView(getApplicationContext());
                            image.setImageResource(R.drawable.easter_egg);
                            toast.setView(image);
                            toast.show();
                        }
                    default:
                }
                // Every touch on this area is consumed, so none passes on to views underneath.
                return true;
            }
        });
    }

    private void loadData(){

        // Cached picture and name are shown before the network call, so the header is filled even
        // if the fetch fails.
        String urlImage = SharedPref.getKey(this, "PICTURE");
        if(!urlImage.equals("")){
            Glide.with(this).load(urlImage).into(ivAvatar);
        }
        tvName.setText(SharedPref.getKey(this, "NAME"));

        // The adapter must be set before setupWithViewPager so the tabs take their titles from it.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);

        new AsyncTaskGetProfile().execute();
    }

    private void setupViewPager(ViewPager viewPager) {
        MyProfile.ViewPagerAdapter adapter = new MyProfile.ViewPagerAdapter(getSupportFragmentManager());
        // The order of addFragment calls sets the tab order: products first, reviews second.
        adapter.addFragment(new MyProduct(), getString(R.string.my_products));
        adapter.addFragment(new MyReviews(), getString(R.string.my_reviews));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is reported only after a successful update during this visit; otherwise no
        // result is set.
        if(isChange){
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Without a connection every button but back, including log out, only shows the network
        // toast.
        if (v == btnBack || Helper.isConnectingToInternet(this)){
            if(v == btnBack){
                onBackPressed();
            }else if(v == ivLogOut){
                // Result code 1 tells the caller to log out
                setResult(1);
                finish();
            }else if(v == ivUpdate){
                Intent intent = new Intent();
                intent.putExtra("JsonProfile",jsonProfile.toString());
                intent.setClass(this, UpdateProfile.class);
                startActivityForResult(intent, REQUEST_CODE_UPDATE_PROFILE);
            }
        }else{
            Helper.showToast(MyProfile.this,R.string.check_network);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_UPDATE_PROFILE){
            // Only a saved update refreshes; the new picture and name are read back from
            // preferences, then the profile is fetched again.
            if(resultCode == RESULT_OK){
                isChange = true;
                String urlImage = SharedPref.getKey(this, "PICTURE");
                if(!urlImage.equals("")){
                    Glide.with(this).load(urlImage).into(ivAvatar);
                }
                tvName.setText(SharedPref.getKey(this, "NAME"));

                new AsyncTaskGetProfile().execute();
            }
        }
    }


/************************** Web Service Proced  **************************/

    /** Aync Task Get Profile**/
    public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar =  new CustomProgressBar(MyProfile.this);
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
            JSONObject jsonObject = null;
            try {
                // Any exception leaves the result null, which is logged below as a timeout.
                jsonObject = Webservice.Get(Constant.getCurrentProfile, SharedPref.getKey(MyProfile.this, "TOKEN"));

            } catch (Exception e) {}
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing())
            {
                progressBar.dismiss();
            }

            try{
                if(result != null){
                    Log.i("AsyncTaskGetProfile",result.toString());

                    // A reply lacking a name or an email is treated as an error, and its message
                    // field is shown to the user instead.
                    if(result.optString("name").length() > 0 && result.optString("email").length() > 0){
                        jsonProfile = result;

                        // A missing rating shows as 0 stars.
                        rtbUser.setRating((float) jsonProfile.optDouble("reviewRateAvg", 0));

                        Boolean isSubscribing = result.optBoolean("isSubscribing",false);
                        if(isSubscribing){
                            // The subscription end date is reformatted from its timestamp to
                            // month/day/year.
                            String expires = Helper.convertStringDateToStringDateNew(jsonProfile.optString("subscribeTo"),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'","MM/dd/yyyy");
                            tvSubscribed.setText("Subscribed to "+expires);
                            tvSubscribed.setVisibility(View.VISIBLE);
                        }else{
                            tvSubscribed.setVisibility(View.GONE);
                        }
                    }else{
                        Helper.showToastMsg(MyProfile.this,result.optString("message"));
                    }
                }else{
                    Log.e("GetProfile-ERROR", getString(R.string.finished_waiting_time));
                }
            }catch (Exception e){
                Log.e("GetProfile-ERROR", e.toString());
            }
        }
    }

    /************************** View Pager Adapter  **************************/
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments and titles sit in two parallel lists; addFragment is the only method that adds
         * to them, so index i in one matches index i in the other.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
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
