/*
 * Lists one user's reviews page by page and lets a signed-in viewer post a new one. onCreateView
 * gets the user id from getUserId, decides whether the form shows, then calls loadData, which
 * resets paging and starts the first fetch. Each AsyncTaskReviewList appends page pageCount to
 * jsonReviews, which AdapterReviews draws, and then advances pageCount. The scroll listener asks
 * for the next page whenever the list is scrolled to its end. A successful post clears the form,
 * reloads from page 1 and asks the hosting UserProfile to refresh.
 */
package com.garvavia.AVC.Fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garvavia.AVC.Activity.UserProfile;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reviews of the SellerID user, ten per page as the user scrolls, and a form to post one when the
 * viewer is signed in and is someone else.
 */
public class UserReviews extends Fragment implements View.OnClickListener {
    private ListView lvReviews;
    private TextView tvMessage;
    private RatingBar rtbReview;
    private EditText edtComment;
    private Button btnSend;

    /**
     * Holds every loaded review in server order. loadData replaces it, and each page reply appends
     * to it.
     */
    private JSONArray jsonReviews = new JSONArray();
    private AdapterReviews adtReviews;
    /**
     * Set from getUserId in onCreateView and used both in the list URL and in the posted review.
     */
    private String userId = "";
    /**
     * Total the server reports, used to stop asking for further pages.
     */
    private int sumReviews;
    /**
     * Number of the next page to fetch, counted from 1.
     */
    private int pageCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_reviews, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        userId = getUserId();
        lvReviews = (ListView) view.findViewById(R.id.lvReviews);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        rtbReview = (RatingBar) view.findViewById(R.id.rtbReview);
        edtComment = (EditText) view.findViewById(R.id.edtComment);
        btnSend = (Button) view.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        String myId = "";
        try {
            // The viewer's own id comes from the cached profile; if the profile cannot be parsed,
            // myId stays "".
            myId = new JSONObject(SharedPref.getKey(getActivity(), "JSON_PROFILE")).optString("_id");
        } catch (Exception e) {
        }
        // The form shows only when an EMAIL is stored and the reviewed user is neither "me" nor
        // the viewer's own id, so nobody can review themselves.
        boolean canReview = !SharedPref.getKey(getActivity(), "EMAIL").equals("") && !userId.equals("me") && !userId.equals(myId);
        view.findViewById(R.id.llReviewForm).setVisibility(canReview ? View.VISIBLE : View.GONE);

        adtReviews = new AdapterReviews(getActivity());
        lvReviews.setAdapter(adtReviews);
        lvReviews.setOnScrollListener(onScrollListener());
        loadData();
        return view;
    }

    /**
     * Subclasses override this; by default it reads the SellerID extra of the hosting activity's
     * intent.
     */
    protected String getUserId() {
        return getActivity().getIntent().getStringExtra("SellerID");
    }

    private void loadData() {
        tvMessage.setVisibility(View.GONE);
        // 100 lets the scroll check pass until the first reply gives the real count.
        sumReviews = 100;
        pageCount = 1;
        // Cleared and redrawn before the fetch, so the list is empty while page 1 loads.
        jsonReviews = new JSONArray();
        adtReviews.notifyDataSetChanged();
        new AsyncTaskReviewList().execute();
    }

    @Override
    public void onClick(View v) {
        if (Helper.isConnectingToInternet(getActivity())) {
            // The float rating is truncated, so 3.5 stars is sent as 3, and anything below 1
            // counts as no rating.
            int rating = (int) rtbReview.getRating();
            String comment = edtComment.getText().toString().trim();
            if (rating < 1) {
                Helper.showToast(getActivity(), R.string.rating_required);
            } else if (comment.length() == 0) {
                edtComment.setError(getString(R.string.element_required));
            } else {
                new AsyncTaskCreateReview().execute(String.valueOf(rating), comment);
            }
        } else {
            Helper.showToast(getActivity(), R.string.check_network);
        }
    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fetches when scrolling stops with the last row visible and pageCount is at most
                // count / 10 + 1. With 25 reviews, 25 / 10 + 1 = 3, so pages 1 to 3 may be
                // requested but page 4 may not.
                if (scrollState == SCROLL_STATE_IDLE && lvReviews.getLastVisiblePosition() >= lvReviews.getCount() - 1
                        && (sumReviews / 10) + 1 >= pageCount) {
                    new AsyncTaskReviewList().execute();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    public class AsyncTaskReviewList extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs off the main thread, with the user id and page number in the URL and the stored
            // TOKEN passed to Webservice.Get.
            return Webservice.Get(Constant.getListReviews + userId + "?page=" + pageCount + "&take=",
                    SharedPref.getKey(getActivity(), "TOKEN"));
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            // A null reply is logged as a timeout; pageCount stays the same, so the next scroll to
            // the end retries that page.
            if (object == null) {
                Log.e("ReviewList-ERROR", "Acabo el tiempo de espera");
            } else if (!object.has("count")) {
                Helper.showToastMsg(getActivity(), object.optString("message"));
            } else {
                // The real total replaces the starting value of 100 and limits later page
                // requests.
                sumReviews = object.optInt("count");
                JSONArray items = object.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    jsonReviews.put(items.optJSONObject(i));
                }
                // Advanced only on success, so a failed page is requested again.
                pageCount++;
                adtReviews.notifyDataSetChanged();
                // The empty-state message shows only when no review has loaded at all.
                tvMessage.setVisibility(jsonReviews.length() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    public class AsyncTaskCreateReview extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                JSONObject json = new JSONObject();
                json.put("userId", userId);
                json.put("rating", Integer.parseInt(params[0]));
                json.put("comment", params[1]);
                // Any exception while building or sending leaves object null, which onPostExecute
                // logs as a timeout.
                object = Webservice.Post(Constant.createReview, json.toString(), SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            if (object == null) {
                Log.e("CreateReview-ERROR", "Acabo el tiempo de espera");
            } else if (object.optString("_id").length() > 0) {
                rtbReview.setRating(0);
                edtComment.setText("");
                // Restarts from page 1 so the new review appears in its place; the host is then
                // cast to UserProfile to refresh its data.
                loadData();
                ((UserProfile) getActivity()).refreshMyData();
            } else {
                Helper.showToastMsg(getActivity(), object.optString("message"));
            }
        }
    }

    /**
     * getItem returns null and getItemId returns 0, so each row is read from jsonReviews by
     * position.
     */
    public class AdapterReviews extends BaseAdapter {
        private Context context;

        public AdapterReviews(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return jsonReviews.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_review, parent, false);
            JSONObject review = jsonReviews.optJSONObject(position);
            // Name and avatar are filled only when the review has an owner object, and the avatar
            // only for a non-empty URL.
            JSONObject owner = review.optJSONObject("owner");
            if (owner != null) {
                ((TextView) view.findViewById(R.id.tvName)).setText(owner.optString("name"));
                String urlImage = owner.optString("avatarUrl");
                if (urlImage.length() > 0) {
                    Glide.with(context).load(urlImage).into((ImageView) view.findViewById(R.id.ivAvatar));
                }
            }
            ((RatingBar) view.findViewById(R.id.rtbReview)).setRating(review.optInt("rating"));
            ((TextView) view.findViewById(R.id.tvComment)).setText(review.optString("comment"));
            ((TextView) view.findViewById(R.id.tvDate)).setText(Helper.convertStringDateToStringDateNew(
                    review.optString("createdAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MM/dd/yyyy"));
            return view;
        }
    }
}
