/*
 * Shows one channel's videos as a paged, endlessly scrolling list with a banner header, and lets
 * the user open a video or add it to a playlist. The channel arrives as a serialized intent extra.
 * onCreate wraps VideoListAdapter in EndlessRecyclerViewAdapter, and onPostCreate loads the header
 * and the first page. Each load-more request calls loadVideoList, which uses the number of loaded
 * items as the offset and tells the endless adapter whether another page may follow. Opening and
 * adding need a signed-in session; adding keeps the video in mPendingVideo while AuthActivity runs
 * and finishes it in onActivityResult.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.reader.R;
import com.torvodor.reader.adapter.VideoListAdapter;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoListActivity extends BaseActivity
        implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {

    private static final String TAG = VideoListActivity.class.getSimpleName();
    private static final String SCREEN_NAME = "VideoList";

    private static final String DEFAULT_HEADER_IMAGE = "http://assets.app.example/europa/img/ic_header_channel_tv.jpg";

    /**
     * Sent as the page limit; a response shorter than this is treated as the last page.
     */
    private static final int PAGE_LIMIT = 20;
    private static final Pattern PATTERN_OFFSET = Pattern.compile("offset=([0-9]+)");

    private Gson mGson = new Gson();

    /**
     * Holds the video chosen for "add to playlist" while the user signs in; it is set just before
     * startActivityForResult and cleared in onActivityResult, so it is used at most once.
     */
    private Video mPendingVideo;

    public static final String PARAM_NAME_DATA = "data";
    /**
     * Matched in onActivityResult to resume a pending playlist add.
     */
    public static final int REQUEST_CODE_SIGN_IN = 30;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private VideoListAdapter mAdapter;
    /**
     * Wraps mAdapter and calls onLoadMoreRequested on this activity to ask for the next page.
     */
    private EndlessRecyclerViewAdapter mEndlessAdapter;
    private ProgressBar mProgressBar;

    private Channel mChannel;

    /**
     * Both branches use the secured service URL; a signed-in session adds the extra true argument
     * to VideoSvc.init, and a signed-out one uses the two-argument form.
     */
    private static VideoSvcApi getVideoServiceEndpoint(Context context) {
        String baseUrl = AndroidUtil.getSecuredServiceUrl(context);

        UserSessionManager sessionManager = UserSessionManager.getInstance(context);
        UserSession session = sessionManager.getSession();
        if (session.isSignedIn()) {
            return VideoSvc.init(context, baseUrl, true);
        } else {
            return VideoSvc.init(context, baseUrl);
        }
    }

    /**
     * Returns null when the session is signed out, so any caller must check the result before use.
     */
    private static UserChannelSvcApi getSubscriptionServiceEndpoint(Context context) {
        String baseUrl = AndroidUtil.getSecuredServiceUrl(context);

        UserSessionManager sessionManager = UserSessionManager.getInstance(context);
        UserSession session = sessionManager.getSession();
        if (session.isSignedIn()) {
            return UserChannelSvc.init(context, baseUrl);
        } else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        // May be null when the extra is absent; the title, header and first load each check
        // mChannel before using it.
        mChannel = (Channel) getIntent().getSerializableExtra(PARAM_NAME_DATA);
        if (mChannel != null) {
            Log.d(TAG, "*** channel: " + mChannel.getName());
        } else {
            Log.d(TAG, "*** channel: " + mChannel);
        }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);

            if (mChannel != null) {
                actionbar.setTitle(mChannel.getName());
            }
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Raised above its siblings so the progress bar draws over the list.
        mProgressBar.bringToFront();

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new SpaceDividerItemDecoration(20));
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new VideoListAdapter(getApplicationContext());
        mAdapter.setOnItemClickListener(mItemClickListener);
        mEndlessAdapter = new EndlessRecyclerViewAdapter(
                getApplicationContext(),
                mAdapter,
                VideoListActivity.this,
                R.layout.item_loading, true);

        mRecyclerView.setAdapter(mEndlessAdapter);

        // Starts the endless adapter in the same state that is used after the last page, false;
        // loadVideoList passes true only after a full page arrives.
        mEndlessAdapter.onDataReady(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d(TAG, "*** onPostCreate");
        super.onPostCreate(savedInstanceState);

        // A "banner" entry in the channel's brand map is read as a String URL of a JSON banner
        // list; without one, the static default header image is used.
        Map<String, Object> brand = mChannel != null ? mChannel.getBrand() : null;
        if (brand != null && brand.containsKey("banner")) {
            String banner = (String) brand.get("banner");
            loadHeader(banner);
        } else {
            mAdapter.setHeader(DEFAULT_HEADER_IMAGE);
        }

        if (mChannel != null) {
            // The adapter is still empty here, so this first request goes out with offset 0.
            loadVideoList(mChannel);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only the home item acts, by finishing.
        super.onOptionsItemSelected(item);

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the options menu stays empty.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "*** onResume()");
        // Reports the screen name to the tracker on every resume, not just the first.
        getTracker().setCurrentScreen(this, SCREEN_NAME, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "*** onPause()");

        // Hides the progress bar on pause so it is not left showing when the user returns.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "*** onDestroy");
        super.onDestroy();
    }

    VideoListAdapter.OnItemClickListener mItemClickListener = new VideoListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // A signed-out session opens AuthActivity and skips playback; a null session skips the
            // sign-in check altogether.
            UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
            if (session != null) {
                if (!session.isSignedIn()) {
                    Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                    startActivity(intent);
                    return;
                }
            }

            Video video = mAdapter.getItem(position);
            if (video == null) return;

            // Channel type 2 opens YouTubePlayerActivity and type 3 opens VideoPlayerActivity,
            // each with the video as the "data" extra; any other type does nothing.
            if (video.getChannelType() == 2) {
                Intent intent = new Intent(getApplicationContext(), YouTubePlayerActivity.class);
                intent.putExtra(PARAM_NAME_DATA, video);
                startActivity(intent);

            } else if (video.getChannelType() == 3) {
                Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
                intent.putExtra(PARAM_NAME_DATA, video);
                startActivity(intent);
            }
        }

        @Override
        public void onPopupMenuClick(View view, int position) {
            Object obj = mAdapter.getItem(position);
            // The instanceof test also rejects a null item, so no menu opens for a missing row.
            if (obj instanceof Video) {
                showPopupMenu(view, position);
            }
        }
    };

    private void showPopupMenu(View view, final int position) {
        // The video is resolved when the menu opens, and the listener below uses that same object
        // even if the list changes before a click.
        final Video video = mAdapter.getItem(position);

        PopupMenu popupMenu = new PopupMenu(this, view);
        final MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.popup_menu_list_item_video, popupMenu.getMenu());

        // Create a listener for Popup Menu
        PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();

                int id = item.getItemId();
                switch (id) {
                    case R.id.action_add_to_my_playlist:
                        if (session != null) {
                            // When signed out, the video is remembered and AuthActivity is started
                            // for a result with the position extra; onActivityResult completes the
                            // add after a successful sign-in.
                            if (!session.isSignedIn()) {
                                Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                                intent.putExtra("position", position);
                                mPendingVideo = video;
                                startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                                return true;
                            }
                        }
                        // Reached when signed in or when the session is null.
                        addVideoToMyPlaylist(video);

                        return true;

                    case R.id.action_open:
                        if (session != null) {
                            // Unlike the add action, a sign-in started here is plain
                            // startActivity, so nothing resumes afterward.
                            if (!session.isSignedIn()) {
                                Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                                startActivity(intent);
                                return true;
                            }
                        }

                        // Uses the same channel type routing as a plain item click.
                        if (video.getChannelType() == 2) {
                            Intent intent = new Intent(getApplicationContext(), YouTubePlayerActivity.class);
                            intent.putExtra(PARAM_NAME_DATA, video);
                            startActivity(intent);

                        } else if (video.getChannelType() == 3) {
                            Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
                            intent.putExtra(PARAM_NAME_DATA, video);
                            startActivity(intent);
                        }

                        return true;

                    default:
                        // Returning false leaves other menu ids unconsumed.
                        return false;
                }
            }
        };

        popupMenu.setOnMenuItemClickListener(menuListener);
        popupMenu.show();
    }

    @Override
    public void onLoadMoreRequested() {
        loadVideoList(mChannel);
    }

    /**
     * Clearing the adapter makes the next loadVideoList request start again at offset 0.
     */
    public void loadList() {
        mAdapter.clearAll();
        mEndlessAdapter.restartAppending();
    }

    /**
     * Load the video list of the given channel
     */
    private void loadVideoList(final Channel channel) {
        final VideoSvcApi videoSvc = getVideoServiceEndpoint(getApplicationContext());
        // Stops without a request when no endpoint is available.
        if (videoSvc == null) return;

        UserSessionManager sessionManager = UserSessionManager.getInstance(getApplicationContext());
        UserSession session = sessionManager.getSession();

        Long userId = null;
        String deviceId = null;
        // User id and device id are sent only for a signed-in session; otherwise both stay null.
        if (session.isSignedIn()) {
            User user = session.getUser(getApplicationContext());
            userId = user.getId();
            deviceId = user.getUserDevice().getDeviceId();
        }

        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

        int prevSize = mAdapter.getBasicItemCount();
        // The offset is the count of items already loaded, so after two full pages of 20 the next
        // request asks for offset 40 with limit 20.
        int offset = prevSize;
        Log.d(TAG, "*** onLoadMoreRequested: offset = " + offset);

        boolean isItemMapping = channel.isItemMapping();
        Call<List<Video>> videoCall = videoSvc.getVideoList(
                userId, deviceId, channel.getId(), isItemMapping, PAGE_LIMIT, offset);

        videoCall.enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Response<List<Video>> response) {
                if (response.isSuccess()) {
                    List<Video> list = response.body();

                    // set results to the adapter
                    mAdapter.addItems(list);
                    int receivedSize = list.size();
                    Log.d(TAG, "*** onLoadMoreRequested: fetched video size = " + receivedSize);

                    // For example, 13 items means the last page, so loading stops; exactly 20
                    // means another request may follow, and if that one returns 0 the list stops
                    // then.
                    if (receivedSize < PAGE_LIMIT) {
                        mEndlessAdapter.onDataReady(false);
                    } else {
                        mEndlessAdapter.onDataReady(true);
                    }

                } else {
                    int code = response.code();
                    String reason = response.message();
                    String errMsg = code + " - " + reason;

                    // The error body is read for the log and passed to showRetryDialog; it stays
                    // null if reading it fails.
                    String responseString = null;
                    try {
                        ResponseBody errBody = response.errorBody();
                        responseString = errBody.string();
                        Log.e(TAG, "*** RetrofitError: " + errMsg + ": " + responseString);
                    } catch (IOException e) {
                        // ignore
                    }

                    // When the retry dialog takes over, the endless adapter is left as it is; the
                    // action name "loadVideoList" must match the check in
                    // onRetryDialogPositiveClick.
                    if (showRetryDialog(code, reason, responseString, "loadVideoList", channel)) {
                        return;
                    }

                    mEndlessAdapter.onDataReady(false);
                    Toast.makeText(VideoListActivity.this,
                            "Unable to fetch the video list: " + errMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                if (showRetryDialog(t, "loadVideoList", channel)) {
                    return;
                }

                // After a network failure, further loading is switched off only when nothing has
                // loaded yet; otherwise the endless adapter's state is left unchanged.
                if (mAdapter.getBasicItemCount() == 0) {
                    mEndlessAdapter.onDataReady(false);
                }

                Toast.makeText(VideoListActivity.this,
                        "Unable to fetch the video list.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void addVideoToMyPlaylist(Video video) {
        // Assumes a signed-in session, since the user's id and device are read straight away; both
        // callers sign in first.
        VideoSvcApi videoSvc = getVideoServiceEndpoint(getApplicationContext());

        UserSessionManager sessionManager = UserSessionManager.getInstance(getApplicationContext());
        User user = sessionManager.getSession().getUser(getApplicationContext());

        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        // The record holds the user's id and name plus the video's id, channel id and channel
        // type.
        UserVideo videoInfo = new UserVideo();
        videoInfo.setUserId(userId);
        videoInfo.setUsername(user.getUsername());
        videoInfo.setVideoId(video.getId());
        videoInfo.setChannelId(video.getChannelId());
        videoInfo.setChannelType(video.getChannelType());

        // The endpoint check comes only after the record is built, so a missing endpoint ends the
        // call silently.
        if (videoSvc == null) {
            return;
        }

        Call<String> insertCall = videoSvc.insertUserVideo(userId, deviceId, videoInfo);
        insertCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String msg = response.body();
                    // On success, a broadcast with this action is sent so that receivers
                    // registered for it can react to the new playlist entry.
                    Intent intent = new Intent("com.torvodor.reader.ACTION_ADD_TO_MY_VIDEO");
                    sendBroadcast(intent);

                    Toast.makeText(VideoListActivity.this,
                            R.string.msg_success_add_video_to_playlist, Toast.LENGTH_SHORT).show();

                } else {
                    int errorCode = response.code();
                    String reason = response.message();
                    String errMsg = errorCode + " - " + reason;

                    try {
                        ResponseBody errBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errMsg + ": " + errBody.string());
                    } catch (IOException e) {
                        // ignore
                    }

                    Toast.makeText(VideoListActivity.this,
                            R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                Toast.makeText(VideoListActivity.this,
                        R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a sign-in started by the add action sets mPendingVideo; it is cleared before the
        // sign-in check, so a cancelled sign-in drops the add.
        if (requestCode == REQUEST_CODE_SIGN_IN && mPendingVideo != null) {
            Video video = mPendingVideo;
            mPendingVideo = null;
            UserSession userSession = UserSessionManager.getInstance(getApplicationContext()).getSession();
            if (userSession.isSignedIn()) {
                addVideoToMyPlaylist(video);
            }
        }
    }

    @Override
    public void onRetryDialogPositiveClick(String action, Serializable... params) {
        // The action is compared without regard to case, and params[0] is the channel that
        // loadVideoList handed to showRetryDialog.
        if (action.equalsIgnoreCase("loadVideoList")) {
            loadVideoList((Channel) params[0]);
        }
    }

    @Override
    public void onRetryDialogNegativeClick(String action, Serializable... params) {

    }

    /**
     * Load the banner list from the given URL and show it in the header view
     */
    private void loadHeader(final String url) {
        Log.d(TAG, "*** header url = " + url);
        // A null or blank URL returns without changing the header.
        if (url == null || url.trim().equals(""))
            return;

        // The Callable downloads and parses the banner JSON; the callback passes the list to
        // displayHeader, or sets the default image when an error occurs.
        CallableTask.invoke(new Callable<List<Banner>>() {
            @Override
            public List<Banner> call() throws Exception {
                String json = AndroidUtil.readUrl(url);
                // An anonymous TypeToken subclass keeps the generic List<Banner> type, which Gson
                // needs in order to build Banner elements.
                Type type = new TypeToken<List<Banner>>() {}.getType();
                return mGson.fromJson(json, type);
            }
        }, new TaskCallback<List<Banner>>() {
            @Override
            public void success(List<Banner> banners) {
                displayHeader(banners);
            }

            @Override
            public void error(Exception e) {
                Log.e(TAG, e.getMessage(), e);
                mAdapter.setHeader(DEFAULT_HEADER_IMAGE);
            }
        });
    }

    /**
     * Display header in banner
     */
    private void displayHeader(List<Banner> banners) {
        try {
            List<Banner> availBanners = new ArrayList<Banner>();

            for (Banner banner : banners) {
                Log.d(TAG, "**** page = " + banner.getBackground());
                // Each banner is kept only if BannerControlUtil.available accepts it, called with
                // a null second argument.
                boolean available = BannerControlUtil.available(getApplicationContext(), null, banner);
                if (available) {
                    availBanners.add(banner);
                }
            }

            // When no banner passes, the header is left unchanged; any exception during filtering,
            // such as a null list, falls back to the default image.
            if (availBanners.size() > 0) {
                mAdapter.setHeader(availBanners);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            mAdapter.setHeader(DEFAULT_HEADER_IMAGE);
        }
    }
}
