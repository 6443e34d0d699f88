/*
 * Shows a one-to-one chat between the signed-in user and a seller whose id comes from the
 * launching intent. Loading runs as a chain of AsyncTasks: the user profile (from shared
 * preferences or the server), then the seller profile, then a message group created for that
 * seller, then pages of that group's messages. The fields pageCount, jsonArrayAllMessage and
 * jsonObjectGroup are shared by these tasks, the refresh gesture, the send button and the socket
 * listener. Sending and new-message events reset paging to the first page, while each non-empty
 * page fetched advances it. A socket.io connection opened in onResume and closed in onPause
 * reloads the conversation whenever a NEW_MESSAGE event arrives.
 */
package com.garvavia.AVC.Activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.garvavia.AVC.R;
import com.garvavia.AVC.Utils.Constant;
import com.garvavia.AVC.Utils.CustomProgressBar;
import com.garvavia.AVC.Utils.Helper;
import com.garvavia.AVC.Utils.SharedPref;
import com.garvavia.AVC.Utils.Webservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatDetail extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
{
    private ListView lvData;
    private Button btnBack, btnSend;
    private TextView tvTitle, edtTextMessage;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * jsonUserProfile and jsonSellerProfile stay null until the profile tasks fill them;
     * jsonObjectGroup starts empty, so its "_id" reads as "" through optString until
     * AsyncTaskCreateGroup stores the server's group.
     */
    private JSONObject jsonUserProfile, jsonSellerProfile, jsonObjectGroup = new JSONObject();
    private String sellerId = "";
    /**
     * The next page to request, starting at 1. AsyncTaskGetMessagesGroup adds one after each
     * non-empty page and sets -1 when a page comes back empty.
     */
    private int pageCount = 1;
    /**
     * Holds every message fetched since the last reset, in the order the pages arrived; each new
     * adapter is built from it.
     */
    private JSONArray jsonArrayAllMessage = new JSONArray();

    /**
     * Replaced by a new socket on every onResume.
     */
    private Socket mSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_chat_detail);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The order matters: sellerId must be read before loadData starts the chain that uses it,
        // and the views must exist before the tasks' onPostExecute writes the title and the list.
        getIntentData();
        getComponents();
        loadData();
    }

    private void getIntentData()
    {
        // The seller id is put into the profile URL and into the group-creation request.
        sellerId = getIntent().getStringExtra("SellerId");
    }

    private void getComponents()
    {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.Chat_title);
        lvData = (ListView) findViewById(R.id.lvData);
        // Read in onClick for the empty check and again when AsyncTaskSendMessage is constructed.
        edtTextMessage = (TextView) findViewById(R.id.edtTextMessage);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnSend.setOnClickListener(this);
    }

    private void loadData()
    {
        // A cached profile skips the user-profile request and goes straight to the seller profile.
        // Otherwise a stored token is needed to fetch it. When both keys are empty, no task starts
        // and the screen stays blank.
        String profile = SharedPref.getKey(this, "JSON_PROFILE");
        if (profile.length() > 0)
        {
            try
            {
                // If the cached JSON fails to parse, the exception is swallowed and the
                // seller-profile task never starts.
                jsonUserProfile = new JSONObject(profile);
                new AsyncTaskGetSellerProfile().execute();
            } catch (Exception ex)
            {
            }
        } else
        {
            String token = SharedPref.getKey(this, "TOKEN");
            if (token.length() > 0)
                new AsyncTaskGetUserProfile().execute();
        }
    }

    @Override
    public void onRefresh()
    {
        // pageCount == -1 means every page has been loaded
        if(pageCount == -1)
            swipeRefreshLayout.setRefreshing(false);
        else {
            // Each pull fetches the next page and appends it. The adapter then shows it above the
            // messages already loaded.
            swipeRefreshLayout.setRefreshing(true);
            Log.e("onRefresh", getString(R.string.refresh));
            new AsyncTaskGetMessagesGroup().execute();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // With forceNew, IO.socket builds a fresh manager instead of reusing a cached one. The
            // stored token travels as a query parameter on the connection URL.
            IO.Options opts = new IO.Options();
            opts.forceNew = true;
            opts.path = "/socket.io";
            opts.query = "token=" + SharedPref.getKey(this, "TOKEN");
            mSocket = IO.socket(Constant.baseSocket, opts);
            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener()
            {
                @Override
                public void call(Object... args)
                {
                    Log.e("Socket Connect: ", getString(R.string.connected));
                    // Runs on each successful connect, including reconnects, and emits a "context"
                    // event with the value "login".
                    mSocket.emit("context", "login");
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener()
            {
                @Override
                public void call(Object... args)
                {
                    Log.e("Socket Disconnect: ", getString(R.string.disconnected));
                }
            }).on("NEW_MESSAGE", onNewMessage);
            // The listeners are attached before connect so the connect event cannot be missed.
            mSocket.connect();
        } catch (Exception ex)
        {
            Log.e("Init Socket", ex.toString());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mSocket != null)
        {
            mSocket.disconnect();
            // This disconnects the socket and detaches the message handler, so no reload fires
            // while paused; the next onResume builds a new socket with fresh listeners.
            mSocket.off("NEW_MESSAGE", onNewMessage);
        }
    }

    // Reloads the conversation from the first page when a new message arrives
    private Emitter.Listener onNewMessage = new Emitter.Listener()
    {
        @Override
        public void call(final Object... args)
        {
            // The cast assumes the event's first argument is a JSONObject.
            Log.e("onNewMessage", ((JSONObject) args[0]).toString());
            // Socket callbacks arrive off the main thread. AsyncTask.execute must be called on the
            // UI thread, and the paging fields are otherwise touched only there.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Clearing both fields makes the reload replace the list instead of appending
                    // page 1 a second time.
                    pageCount = 1;
                    jsonArrayAllMessage = new JSONArray();
                    new AsyncTaskGetMessagesGroup().execute();
                }
            });
        }
    };

    @Override
    public void onClick(View v)
    {
        // The back button works offline; sending needs a connection, else only the toast shows.
        boolean connection = Helper.isConnectingToInternet(this);
        if (connection || v == btnBack)
        {
            if (v == btnBack)
                finish();
            else if (v == btnSend)
            {
                // Whitespace-only input is ignored. Otherwise the untrimmed text is what gets
                // sent.
                if(edtTextMessage.getText().toString().trim().length() > 0)
                    new AsyncTaskSendMessage().execute();
            }
        } else
            Helper.showToast(this, R.string.check_network);
    }

    /**
     * Fetches the seller's profile by id; on success it sets the screen title and starts group
     * creation.
     */
    public class AsyncTaskGetSellerProfile extends AsyncTask<String, Void, JSONObject>
    {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute()
        {
            progressBar = new CustomProgressBar(ChatDetail.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled()
        {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... param)
        {
            JSONObject response = null;
            try
            {
                String sUrl = Constant.getProfileById;
                // Every occurrence of the literal "userId" in the URL template is replaced with
                // the seller id.
                sUrl = sUrl.replace("userId", sellerId);
                // Any exception is swallowed and leaves the response null, which onPostExecute
                // logs as an error.
                response = Webservice.Get(sUrl,
                        SharedPref.getKey(ChatDetail.this, "TOKEN"));
            } catch (Exception ex)
            {
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            // The dialog is dismissed first, so every outcome below closes it.
            if (progressBar.isShowing())
                progressBar.dismiss();
            try
            {
                if (result != null)
                {
                    Log.i("GetSellerProfile", result.toString());
                    // A response without a non-empty name counts as a failure, and the chain stops
                    // here.
                    if (result.optString("name").length() > 0)
                    {
                        jsonSellerProfile = result;
                        tvTitle.setText(getString(R.string.chat_with) +
                                jsonSellerProfile.optString("name"));
                        // Messages load only after this point, so jsonSellerProfile is set before
                        // the adapter reads the seller avatar from it.
                        new AsyncTaskCreateGroup().execute();
                    } else
                        Log.e("GetSellerProfile-ERROR", getString(R.string.finished_waiting_time));
                } else
                    Log.e("GetSellerProfile-ERROR", getString(R.string.finished_waiting_time));
            } catch (Exception ex)
            {
                Log.e("GetSellerProfile-ERROR", ex.toString());
            }
        }
    }

    /**
     * Fetches the signed-in user's profile when no cached copy exists.
     */
    public class AsyncTaskGetUserProfile extends AsyncTask<String, Void, JSONObject>
    {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute()
        {
            progressBar = new CustomProgressBar(ChatDetail.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled()
        {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... param)
        {
            JSONObject response = null;
            try
            {
                response = Webservice.Get(Constant.getCurrentProfile, SharedPref.getKey(ChatDetail.this, "TOKEN"));
            } catch (Exception ex)
            {
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try
            {
                if (result != null)
                {
                    Log.i("GetUserProfile", result.toString());
                    if (result.optString("name").length() > 0)
                    {
                        jsonUserProfile = result;
                        // Caching the profile lets the next opening of this screen take the
                        // shortcut in loadData.
                        SharedPref.putKey(ChatDetail.this, "JSON_PROFILE", result.toString());
                        // From here the chain continues the same way as the cached path.
                        new AsyncTaskGetSellerProfile().execute();
                    } else
                        Log.e("GetUserProfile-ERROR", getString(R.string.finished_waiting_time));
                } else
                    Log.e("GetUserProfile-ERROR", getString(R.string.finished_waiting_time));
            } catch (Exception ex)
            {
                Log.e("GetUserProfile-ERROR", ex.toString());
            }
        }
    }

    /**
     * Posts the seller id as recipientId; the returned group's "_id" identifies the conversation
     * for fetching and sending.
     */
    public class AsyncTaskCreateGroup extends AsyncTask<String, Void, JSONObject>
    {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute()
        {
            progressBar = new CustomProgressBar(ChatDetail.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled()
        {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... param)
        {
            JSONObject response = null;
            try
            {
                JSONObject params = new JSONObject();
                params.put("recipientId", sellerId);
                response = Webservice.Post(Constant.createGroup, params.toString(),
                        SharedPref.getKey(ChatDetail.this, "TOKEN"));
            } catch (Exception ex)
            {
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try
            {
                if (result != null)
                {
                    Log.i("CreateGroup", result.toString());
                    // The response is stored as is; only its "_id" is read later.
                    jsonObjectGroup = result;
                    new AsyncTaskGetMessagesGroup().execute();
                } else
                    Log.e("CreateGroup-ERROR", getString(R.string.finished_waiting_time));
            } catch (Exception ex)
            {
                Log.e("CreateGroup-ERROR", ex.toString());
            }
        }
    }

    /**
     * Fetches the page at pageCount, appends its items and rebuilds the list.
     */
    public class AsyncTaskGetMessagesGroup extends AsyncTask<String, Void, JSONObject>
    {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute()
        {
            progressBar = new CustomProgressBar(ChatDetail.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled()
        {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... param)
        {
            JSONObject response = null;
            try
            {
                // For page 2 the URL is the group base URL followed by the group id and
                // "?page=2&take=".
                String sURL = Constant.getMessagesGroup +
                        jsonObjectGroup.optString("_id") + "?page=" + pageCount + "&take=";
                Log.e("URL", sURL);
                response = Webservice.Get(sURL, SharedPref.getKey(ChatDetail.this, "TOKEN"));
            } catch (Exception ex)
            {
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            if (progressBar.isShowing())
                progressBar.dismiss();
            // The pull-to-refresh spinner stops whatever the result.
            swipeRefreshLayout.setRefreshing(false);
            try
            {
                if (result != null)
                {
                    Log.i("GetMessagesGroup", result.toString());
                    JSONArray arrayTemp = result.optJSONArray("items");
                    if (arrayTemp.length() > 0)
                    {
                        // New items go after earlier pages, so the array holds page 1 followed by
                        // page 2, and so on.
                        for (int i = 0; i < arrayTemp.length(); i++)
                            jsonArrayAllMessage.put(arrayTemp.getJSONObject(i));

                        // The adapter reverses a copy of the whole array, so it must be rebuilt
                        // after each page. With newest-first pages [m5, m4, m3] and then [m2, m1],
                        // the array is m5..m1 and the list shows m1 at the top and m5 at the
                        // bottom.
                        AdapterGetMessagesGroup adapter =
                                new AdapterGetMessagesGroup(ChatDetail.this, jsonArrayAllMessage);
                        lvData.setAdapter(adapter);
                        // On the first page, scroll to the newest message
                        if(pageCount == 1)
                            lvData.setSelection(lvData.getCount() - 1);
                        // Only a non-empty page advances the count; an empty one marks the end for
                        // onRefresh.
                        pageCount += 1;
                    } else
                        pageCount = -1;
                } else
                    Log.e("GetMessagesGroup-ERROR", getString(R.string.finished_waiting_time));
            } catch (Exception ex)
            {
                Log.e("GetMessagesGroup-ERROR", ex.toString());
            }
        }
    }

    /**
     * Posts the typed message to the current group, then reloads the conversation from page one.
     */
    public class AsyncTaskSendMessage extends AsyncTask<String, Void, JSONObject>
    {
        /**
         * This initializer runs when onClick constructs the task on the UI thread, so the text is
         * captured before any background work begins.
         */
        private String message = edtTextMessage.getText().toString();
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute()
        {
            progressBar = new CustomProgressBar(ChatDetail.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled()
        {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... param)
        {
            JSONObject response = null;
            try
            {
                JSONObject params = new JSONObject();
                // The group id comes from AsyncTaskCreateGroup; before that it is "".
                params.put("messageGroupId", jsonObjectGroup.optString("_id"));
                params.put("content", message);
                response = Webservice.Post(Constant.sendMessage,
                        params.toString(), SharedPref.getKey(ChatDetail.this, "TOKEN"));
            } catch (Exception ex)
            {
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try
            {
                if (result != null)
                {
                    Log.i("SendMessage", result.toString());
                    // The input is cleared only after a non-null response, so a failed send keeps
                    // the text for another try.
                    edtTextMessage.setText("");
                    pageCount = 1;
                    // The reset discards loaded older pages, so the reload shows just the first
                    // page with the new message at the bottom.
                    jsonArrayAllMessage = new JSONArray();
                    new AsyncTaskGetMessagesGroup().execute();
                } else
                    Log.e("SendMessage-ERROR", getString(R.string.finished_waiting_time));
            } catch (Exception ex)
            {
                Log.e("SendMessage-ERROR", ex.toString());
            }
        }
    }

    /**
     * Renders each message as a left or right chat row depending on who sent it, using both
     * profiles held by the activity.
     */
    public class AdapterGetMessagesGroup extends BaseAdapter
    {
        private JSONArray dataSet;
        private Context context;

        public AdapterGetMessagesGroup(Context context,
                                       JSONArray data)
        {
            this.context = context;
            // The reversed copy is fixed when the adapter is built. Messages added to the
            // activity's array afterwards are not seen until a new adapter is set.
            this.dataSet = reverseData(data);
        }

        // Messages arrive newest first; the list shows them oldest first
        private JSONArray reverseData(JSONArray data)
        {
            List<JSONObject> jsonValues = new ArrayList<>();
            for (int i = 0; i < data.length(); i++)
            {
                try
                {
                    jsonValues.add(data.optJSONObject(i));
                } catch (Exception ex)
                {
                }
            }
            // The server returns newest first; reversing puts the oldest message at position 0.
            Collections.reverse(jsonValues);
            return new JSONArray(jsonValues);
        }

        @Override
        public int getCount()
        {
            return dataSet.length();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // Both jsonUserProfile and jsonSellerProfile must be non-null here; the loading chain
            // sets them before any messages are fetched.
            String myId = jsonUserProfile.optString("_id");
            String storedMessage = dataSet.optJSONObject(position).optString("content");
            String stringCreateDate = dataSet.optJSONObject(position).optString("createdAt");
            String sendBy = dataSet.optJSONObject(position).optString("senderId");
            Date todayDate = new Date();
            // The pattern quotes the trailing Z, so it is matched as a plain character; the offset
            // below turns the parsed time into local time.
            Date createDate = Helper.convertStringToDate(stringCreateDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // add the local timezone offset to the UTC time
            int timeZoneOffset = TimeZone.getDefault().getOffset(createDate.getTime());
            // getOffset includes daylight saving in effect at that time; for example 10:00 UTC
            // with a +3 h offset (10800000 ms) displays as 13:00.
            long calcDateTimeLong = createDate.getTime() + timeZoneOffset;
            createDate = new Date(calcDateTimeLong);
            // Messages from today show only the time; older ones also show the date.
            boolean isToday = false;
            // same calendar day as today
            if (Helper.convertDateToString(createDate, "MM/dd/yyyy").equals(Helper.convertDateToString(todayDate, "MM/dd/yyyy")))
                isToday = true;
            // Older messages use "MM/dd/yyyy HH:mm"; for today it is replaced by "HH:mm" alone.
            String storedDateTime = Helper.convertDateToString(createDate, "MM/dd/yyyy HH:mm");
            if (isToday)
                storedDateTime = Helper.convertDateToString(createDate, "HH:mm");
            int resourceId;
            String avatarUrl;
            // A message whose senderId equals the user's own _id takes the user's avatar and the
            // left layout; any other sender gets the seller's avatar and the right layout.
            if (myId.equals(sendBy))
            {
                // Left
                avatarUrl = jsonUserProfile.optString("avatarUrl");
                resourceId = R.layout.item_chat_detail_left;
            } else
            {
                // Right
                avatarUrl = jsonSellerProfile.optString("avatarUrl");
                resourceId = R.layout.item_chat_detail_right;
            }
            // A new row is inflated on every call, and the recycled view passed in is not used.
            View myView = LayoutInflater.from(context).inflate(resourceId, parent, false);
            TextView tvMessage = (TextView) myView.findViewById(R.id.tvMessage);
            TextView tvDateTime = (TextView) myView.findViewById(R.id.tvDateTime);
            ImageView ivAvatar = (ImageView) myView.findViewById(R.id.ivAvatar);
            // Glide loads the avatar asynchronously and ties the request to this activity's
            // lifecycle.
            Glide.with(ChatDetail.this).load(avatarUrl).into(ivAvatar);
            tvMessage.setText(storedMessage);
            tvDateTime.setText(storedDateTime);
            return myView;
        }
    }
}
