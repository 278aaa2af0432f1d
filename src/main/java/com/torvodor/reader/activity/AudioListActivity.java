/*
 * Shows one channel's items as a paged list with a banner header, requesting pages of up to twenty
 * from the video service whenever the endless adapter asks for more. The channel arrives as a
 * serializable intent extra; onPostCreate picks the header and starts the first load, and both
 * onLoadMoreRequested and the retry dialog call back into loadVideoList. Tapping an item or
 * choosing Open starts the audio player only for channel type 4, while adding to the playlist
 * posts a UserVideo and broadcasts on success. A signed-out session goes to sign-in first, and for
 * playlist adds the chosen item waits in mPendingVideo until the sign-in result returns.
 */
package com.torvodor.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.reader.R;
import com.torvodor.reader.adapter.AudioListAdapter;
import com.torvodor.reader.endpoint.UserChannelSvc;
import com.torvodor.reader.endpoint.UserChannelSvcApi;
import com.torvodor.reader.endpoint.VideoSvc;
import com.torvodor.reader.endpoint.VideoSvcApi;
import com.torvodor.reader.lib.activity.BaseActivity;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.CallableTask;
import com.torvodor.reader.lib.util.TaskCallback;
import com.torvodor.reader.lib.widget.SpaceDividerItemDecoration;
import com.torvodor.reader.lib.widget.endless.EndlessRecyclerViewAdapter;
import com.torvodor.reader.model.Banner;
import com.torvodor.reader.model.Channel;
import com.torvodor.reader.model.UserVideo;
import com.torvodor.reader.model.Video;
import com.torvodor.reader.view.BannerControlUtil;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Acting as the load-more listener means every request for more rows from the endless adapter ends
 * in loadVideoList with the current channel.
 */
public class AudioListActivity extends BaseActivity implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {
    private static final String TAG = AudioListActivity.class.getSimpleName();

    private static final String SCREEN_NAME = "AudioList";

    /**
     * One extra key serves both to receive the Channel and to hand the chosen Video to the audio
     * player.
     */
    public static final String PARAM_NAME_DATA = "data";
    /**
     * Tags only the sign-in started from the playlist action, so onActivityResult can tell it
     * apart before resuming the pending add.
     */
    public static final int REQUEST_CODE_SIGN_IN = 31;

    /**
     * Sent as the page limit; a page shorter than this is taken as the end of the list.
     */
    private static final int PAGE_LIMIT = 20;

    private static final Pattern PATTERN_OFFSET = Pattern.compile("offset=([0-9]+)");

    /**
     * Header image used when the brand has no banner key or the banner list fails to load or
     * parse.
     */
    private static final String DEFAULT_HEADER_IMAGE = "http://assets.example/europa/img/ic_header_channel_radio.jpg";

    /**
     * Kept for the whole screen because onLoadMoreRequested reuses it for every page after the
     * first.
     */
    private Channel mChannel;

    private EndlessRecyclerViewAdapter mEndlessAdapter;
    /**
     * Holds the actual items; its basic item count doubles as the paging offset, while
     * mEndlessAdapter wraps it and adds the loading row.
     */
    private AudioListAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProgressBar mProgressBar;

    /**
     * Shared with the header task's callable, which parses the banner JSON with it.
     */
    private Gson mGson = new Gson();

    /**
     * Item chosen for a playlist add while signed out; it survives the sign-in round trip and is
     * cleared in onActivityResult.
     */
    private Video mPendingVideo;

    /**
     * The item is read from the adapter once, when the menu opens, and captured by the listener,
     * so a click acts on that item even if the list changes meanwhile.
     */
    private void showPopupMenu(View anchor, final int position) {
        final Video video = mAdapter.getItem(position);
        PopupMenu popupMenu = new PopupMenu(this, anchor);

        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_list_item_video, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The session is read at click time. Only a present, signed-out session redirects
                // to sign-in; a null session falls through to the chosen action.
                UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
                switch (menuItem.getItemId()) {
                    case R.id.action_open:
                        if (userSession != null && !userSession.isSignedIn()) {
                            Intent signInIntent = new Intent(getApplicationContext(), AuthActivity.class);
                            // Started without a result, so after signing in the user must choose
                            // Open again, unlike the playlist path below.
                            startActivity(signInIntent);
                            return true;
                        }

                        // Channel type 4 is an audio channel
                        if (video.getChannelType() == 4) {
                            Intent intent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
                            intent.putExtra(PARAM_NAME_DATA, video);
                            startActivity(intent);
                        }
                        return true;
                    case R.id.action_add_to_my_playlist:
                        if (userSession != null && !userSession.isSignedIn()) {
                            Intent signInIntent = new Intent(getApplicationContext(), AuthActivity.class);
                            signInIntent.putExtra("position", position);
                            // Remembering the item and waiting for a result lets onActivityResult
                            // finish the add once sign-in completes.
                            mPendingVideo = video;
                            startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
                            return true;
                        }

                        addVideoToMyPlaylist(video);
                        return true;
                }
                // Unhandled menu ids report false so other handlers may still process them.
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Chooses the client by sign-in state: a signed-in session uses the init overload that takes
     * true as a third argument, others the two-argument one; both read the service address from
     * AndroidUtil.
     */
    private static VideoSvcApi getVideoServiceEndpoint(Context context) {
        String adminServicesUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession userSession = UserSessionManager.getInstance(context).getSession();

        return userSession.isSignedIn()
                ? VideoSvc.init(context, adminServicesUrl, true)
                : VideoSvc.init(context, adminServicesUrl);
    }

    /**
     * Returns a subscription client only for a signed-in session and null otherwise, so callers
     * must check for null.
     */
    private static UserChannelSvcApi getSubscriptionServiceEndpoint(Context context) {
        String adminServicesUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession userSession = UserSessionManager.getInstance(context).getSession();

        return userSession.isSignedIn() ? UserChannelSvc.init(context, adminServicesUrl) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        // May be null here; the screen then shows no title and loads nothing.
        mChannel = (Channel) getIntent().getSerializableExtra(PARAM_NAME_DATA);
        if (mChannel != null) {
            Log.d(TAG, "*** channel: " + mChannel.getName());
        } else {
            Log.d(TAG, "*** channel: " + mChannel);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            if (mChannel != null) {
                actionBar.setTitle(mChannel.getName());
            }
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // bringToFront raises the progress bar above its sibling views so the list cannot cover
        // it.
        mProgressBar.bringToFront();

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new SpaceDividerItemDecoration(20));
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new AudioListAdapter(getApplicationContext());
        mAdapter.setOnItemClickListener(mItemClickListener);

        // The endless adapter wraps the item adapter, shows R.layout.item_loading as its loading
        // row and reports load-more requests to this activity.
        mEndlessAdapter = new EndlessRecyclerViewAdapter(getApplicationContext(), mAdapter, this, R.layout.item_loading, true);
        mRecyclerView.setAdapter(mEndlessAdapter);
        // Loading starts switched off because the first page is requested from onPostCreate, not
        // by the adapter.
        mEndlessAdapter.onDataReady(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d(TAG, "*** onPostCreate");
        super.onPostCreate(savedInstanceState);

        // A banner key in the channel's brand map takes the remote header path; no channel, no
        // brand map or no key uses the default image at once.
        Map<String, Object> brand = mChannel != null ? mChannel.getBrand() : null;
        if (brand != null && brand.containsKey("banner")) {
            String bannerUrl = (String) brand.get("banner");
            loadHeader(bannerUrl);
        } else {
            mAdapter.setHeader(DEFAULT_HEADER_IMAGE);
        }

        // Without a channel nothing is requested, leaving the list empty with loading off.
        if (mChannel != null) {
            loadVideoList(mChannel);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar gets no extra items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }

        // Every item is reported as handled, including ids other than home.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "*** onResume()");

        // Reports the screen name to the tracker each time the screen returns to the foreground.
        getTracker().setCurrentScreen(this, SCREEN_NAME, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "*** onPause()");

        // Hides the progress bar whenever the screen leaves the foreground.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "*** onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only for the playlist sign-in; after any other path mPendingVideo is null, so
        // unrelated results are ignored.
        if (requestCode == REQUEST_CODE_SIGN_IN && mPendingVideo != null) {
            Video video = mPendingVideo;
            // Cleared before the add so a second result cannot add the same item twice.
            mPendingVideo = null;
            UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
            // resultCode is not consulted; the session state alone decides, so a cancelled sign-in
            // just drops the pending item.
            if (userSession != null && userSession.isSignedIn()) {
                addVideoToMyPlaylist(video);
            }
        }
    }

    @Override
    public void onRetryDialogPositiveClick(String tag, Serializable... args) {
        // The tag and the channel in args[0] match what loadVideoList passes to showRetryDialog,
        // so a retry repeats the page request, with the offset recomputed from the items held at
        // that time.
        if (tag.equalsIgnoreCase("loadVideoList")) {
            Channel channel = (Channel) args[0];
            loadVideoList(channel);
        }
    }

    /**
     * Declining a retry does nothing, so the list stays as it was and loading is not switched off.
     */
    @Override
    public void onRetryDialogNegativeClick(String tag, Serializable... args) {

    }

    @Override
    public void onLoadMoreRequested() {
        // The offset for this next page comes from the items already held.
        loadVideoList(mChannel);
    }

    /**
     * Receives row taps and overflow-menu taps from the item adapter.
     */
    AudioListAdapter.OnItemClickListener mItemClickListener = new AudioListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
            if (userSession != null && !userSession.isSignedIn()) {
                Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                startActivity(intent);
                return;
            }

            Video video = mAdapter.getItem(position);
            // Positions for which the adapter returns no item are ignored.
            if (video == null) return;

            // Channel type 4 is an audio channel
            if (video.getChannelType() == 4) {
                Intent intent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
                intent.putExtra(PARAM_NAME_DATA, video);
                startActivity(intent);
            }
        }

        @Override
        public void onPopupMenuClick(View view, int position) {
            // The menu appears only for positions holding a Video; overflow taps on other rows do
            // nothing.
            if (mAdapter.getItem(position) instanceof Video) {
                showPopupMenu(view, position);
            }
        }
    };

    /**
     * Reloads from the start: clearing the items makes the next offset 0, and restartAppending
     * lets the endless adapter request pages again.
     */
    public void loadList() {
        mAdapter.clearAll();
        mEndlessAdapter.restartAppending();
    }

    /**
     * Requests one page of up to PAGE_LIMIT items following those already held, appends the answer
     * and tells the endless adapter whether more may follow.
     */
    private void loadVideoList(final Channel channel) {
        VideoSvcApi videoService = getVideoServiceEndpoint(getApplicationContext());
        if (videoService == null) {
            return;
        }

        UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
        Long userId = null;
        String deviceId = null;

        // Signed-in requests carry the user's id and device id; otherwise both are sent as null.
        if (session.isSignedIn()) {
            User user = session.getUser(getApplicationContext());
            userId = user.getId();
            deviceId = user.getUserDevice().getDeviceId();
        }

        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

        // The offset is the number of items already loaded: after two full pages it is 40, so this
        // call asks for items 40 to 59.
        int offset = mAdapter.getBasicItemCount();
        Log.d(TAG, "*** onLoadMoreRequested: offset = " + offset);

        boolean itemMapping = channel.isItemMapping();
        videoService.getVideoList(userId, deviceId, channel.getId(), itemMapping, PAGE_LIMIT, offset)
                .enqueue(new retrofit2.Callback<List<Video>>() {

                    @Override
                    public void onResponse(Response<List<Video>> response) {
                        if (response.isSuccess()) {
                            List<Video> newVideoList = response.body();
                            // The page is appended before deciding whether to keep loading.
                            mAdapter.addItems(newVideoList);

                            int fetchedVideoSize = newVideoList.size();
                            Log.d(TAG, "*** onLoadMoreRequested: fetched video size = " + fetchedVideoSize);

                            // A short page ends the list: 7 items is under 20, so load-more is
                            // switched off, while exactly 20 keeps it on and another request
                            // follows when the user reaches the end, even if that page comes back
                            // empty.
                            if (fetchedVideoSize < PAGE_LIMIT) {
                                mEndlessAdapter.onDataReady(false);
                            } else {
                                mEndlessAdapter.onDataReady(true);
                            }
                        } else {
                            int statusCode = response.code();
                            String causeMessage = statusCode + " - " + response.message();
                            String causeBody = null;
                            // Reading the error body can fail; causeBody then stays null and is
                            // passed on as null.
                            try {
                                causeBody = response.errorBody().string();
                                Log.e(TAG, "*** RetrofitError: " + causeMessage + ": " + causeBody);
                            } catch (IOException ignored) {}

                            // When the retry dialog is shown the loading state is left for the
                            // retry to settle; otherwise loading stops and a toast reports the
                            // status.
                            boolean retryDialogShown = showRetryDialog(statusCode, response.message(), causeBody, "loadVideoList", channel);
                            if (retryDialogShown) return;

                            mEndlessAdapter.onDataReady(false);
                            Toast.makeText(AudioListActivity.this, "Unable to fetch the video list: " + causeMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                        // Uses the same retry tag and channel as the error path above.
                        boolean retryDialogShown = showRetryDialog(t, "loadVideoList", channel);
                        if (retryDialogShown) return;

                        // Loading is switched off only if nothing has been listed yet; with items
                        // already shown the endless adapter's state is left unchanged.
                        if (mAdapter.getBasicItemCount() == 0) {
                            mEndlessAdapter.onDataReady(false);
                        }
                        Toast.makeText(AudioListActivity.this, "Unable to fetch the video list.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Posts a UserVideo linking the session user to the item and its channel. It reads the user
     * from the session directly, so it expects a signed-in session.
     */
    private void addVideoToMyPlaylist(Video video) {
        VideoSvcApi videoService = getVideoServiceEndpoint(getApplicationContext());
        User user = UserSessionManager.getInstance(getApplicationContext())
                .getSession().getUser(getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        UserVideo userVideo = new UserVideo();
        // The user's id and name plus the item's id, channel id and channel type make up the
        // record sent to the service.
        userVideo.setUserId(userId);
        userVideo.setUsername(user.getUsername());
        userVideo.setVideoId(video.getId());
        userVideo.setChannelId(video.getChannelId());
        userVideo.setChannelType(video.getChannelType());
        if (videoService == null) {
            return;
        }

        videoService.insertUserVideo(userId, deviceId, userVideo)
                .enqueue(new retrofit2.Callback<String>() {

                    @Override
                    public void onResponse(Response<String> response) {
                        if (response.isSuccess()) {
                            String resultJson = response.body();

                            // Announce that a video was added to my audio list
                            Intent intent = new Intent("com.torvodor.reader.ACTION_ADD_TO_MY_AUDIO");
                            sendBroadcast(intent);

                            Toast.makeText(AudioListActivity.this, R.string.msg_success_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                        } else {
                            int statusCode = response.code();
                            String causeMessage = statusCode + " - " + response.message();
                            try {
                                ResponseBody errorBody = response.errorBody();
                                Log.e(TAG, "*** RetrofitError: " + causeMessage + ": " + errorBody.string());
                            } catch (IOException ignored) {}

                            // Server errors and network failures end in the same failure toast;
                            // only the log differs.
                            Toast.makeText(AudioListActivity.this, R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                        Toast.makeText(AudioListActivity.this, R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Fetches the banner list from the brand's banner address inside a CallableTask and hands the
     * parsed list to displayHeader, or shows the default image on any error.
     */
    private void loadHeader(final String url) {
        Log.d(TAG, "*** header url = " + url);
        // A blank address returns without setting any header, unlike a missing banner key, which
        // gets the default image in onPostCreate.
        if (url == null || url.trim().equals("")) return;

        CallableTask.invoke(new Callable<List<Banner>>() {
            @Override
            public List<Banner> call() throws Exception {
                // The anonymous TypeToken subclass keeps the Banner element type, which List.class
                // alone would lose, so Gson builds Banner objects rather than generic maps.
                Type listType = new TypeToken<List<Banner>>(){}.getType();
                String json = AndroidUtil.readUrl(url);
                return mGson.fromJson(json, listType);
            }
        }, new TaskCallback<List<Banner>>() {
            @Override
            public void success(List<Banner> result) {
                displayHeader(result);
            }

            @Override
            public void error(Exception e) {
                Log.e(TAG, e.getMessage(), e);
                mAdapter.setHeader(DEFAULT_HEADER_IMAGE);
            }
        });
    }

    /**
     * Keeps only the banners BannerControlUtil.available accepts and shows them; when none pass,
     * the header is left as it was.
     */
    private void displayHeader(List<Banner> header) {
        try {
            List<Banner> availableHeader = new ArrayList<>();
            for (Banner b : header) {
                if (BannerControlUtil.available(getApplicationContext(), null, b)) {
                    availableHeader.add(b);
                }
            }

            if (availableHeader.size() > 0) {
                mAdapter.setHeader(availableHeader);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            mAdapter.setHeader(DEFAULT_HEADER_IMAGE);
        }
    }
}
