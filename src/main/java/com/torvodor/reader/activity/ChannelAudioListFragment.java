/*
 * Shows a paged list of audio channels, each followed by a short list of its videos, and lets the
 * user play items, open channels, subscribe and add items to a playlist. onCreateView wraps
 * ChannelAudioListAdapter in an EndlessRecyclerViewAdapter and requests the first channel page.
 * Each channel page fills mNextOffset from the server's metadata. A chain of per-channel video
 * requests then adds channels and videos to the adapter in order, and re-enables appending once
 * the adapter reports its bin is full, so scrolling calls onLoadMoreRequested for the next page.
 * Pull-to-refresh resets the shared paging state through loadList. Failed requests go through
 * retry dialogs that call back into onRetryDialogPositiveClick with the same string id. Actions
 * that need a signed-in session send the user to AuthActivity, and a sign-in result resumes the
 * channel subscription.
 */
package com.torvodor.reader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.ChannelAudioListAdapter;
import com.torvodor.reader.endpoint.ChannelSvc;
import com.torvodor.reader.endpoint.ChannelSvcApi;
import com.torvodor.reader.endpoint.UserChannelSvc;
import com.torvodor.reader.endpoint.UserChannelSvcApi;
import com.torvodor.reader.endpoint.VideoSvc;
import com.torvodor.reader.endpoint.VideoSvcApi;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.model.ResponseResources;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.widget.SpaceDividerItemDecoration;
import com.torvodor.reader.lib.widget.endless.EndlessRecyclerViewAdapter;
import com.torvodor.reader.model.Channel;
import com.torvodor.reader.model.Site;
import com.torvodor.reader.model.UserChannel;
import com.torvodor.reader.model.UserVideo;
import com.torvodor.reader.model.Video;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelAudioListFragment extends BaseFragment implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {

    private static final String TAG = ChannelAudioListFragment.class.getSimpleName();
    /**
     * Passed to startActivityForResult on the host activity and matched in onActivityResult; since
     * the host activity starts the request, the result reaches this fragment only if that activity
     * passes it on.
     */
    public static final int REQUEST_CODE_SIGN_IN = 21;
    /**
     * Screen name reported to the tracker each time the fragment resumes.
     */
    public static final String SCREEN_NAME = "ChannelAudioList";

    /**
     * Number of channels asked for in each page; sent with mNextOffset so the server returns the
     * next PAGE_LIMIT channels after that offset.
     */
    private static final int PAGE_LIMIT = 20;
    private static final String DEFAULT_HEADER_IMAGE = "http://static.example/europa/img/ic_header_channel_radio.jpg";
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Holds the channel and video items; every click and popup handler reads items from it by
     * adapter position.
     */
    private ChannelAudioListAdapter mAdapter;
    /**
     * Offset of the next channel page. It is 0 on first load, reset to 0 by loadList, and replaced
     * after each page by the server's "nextOffset" metadata rather than computed locally.
     */
    private int mNextOffset;
    /**
     * Wraps mAdapter, adds the item_loading row and reports through onLoadMoreRequested when it
     * wants another page; whether it asks is steered by onDataReady and restartAppending.
     */
    private EndlessRecyclerViewAdapter mEndlessAdapter;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * True while a pull-to-refresh reload is running, so loadChannelList hides the endless
     * adapter's pending row and only the swipe spinner shows. Cleared once a channel response or
     * failure is handled, except when a retry dialog takes over.
     */
    private boolean mIsPullToRefresh;
    /**
     * This is the channel page whose videos are being loaded. It is null after loadList.
     */
    private List<Channel> mCurrentChannels;

    /**
     * Pull-to-refresh handler: sets the refresh flag before resetting the list, because
     * loadChannelList reads it to choose the pending row's visibility.
     */
    private SwipeRefreshLayout.OnRefreshListener mSwipeOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mIsPullToRefresh = true;
            loadList();
            // The separate progress bar is hidden so it does not show together with the swipe
            // spinner.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "*** onAttach()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel_list, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Raises the progress bar above its sibling views, such as the list, so it is not hidden
        // behind them.
        mProgressBar.bringToFront();

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeOnRefreshListener);
        // Starts without the swipe spinner; the spinner only appears when the user pulls, and the
        // channel request turns it off again.
        mSwipeRefreshLayout.setRefreshing(false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new SpaceDividerItemDecoration(20));
        // Tells RecyclerView that item changes do not resize the view itself, so adapter updates
        // skip a full layout pass of the parent.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ChannelAudioListAdapter(getActivity().getApplicationContext());
        mAdapter.setOnItemClickListener(mItemClickListener);
        // The endless adapter is what is attached to the RecyclerView, so positions reaching the
        // click listener are looked up again through mAdapter.getItem.
        mEndlessAdapter = new EndlessRecyclerViewAdapter(getActivity().getApplicationContext(), mAdapter, this, R.layout.item_loading,true);
        mRecyclerView.setAdapter(mEndlessAdapter);

        // Appending is turned off before the first request; in this class onDataReady(true) is
        // only called after a page's videos fill the adapter's bin, so no second page is asked for
        // while the first is still loading.
        mEndlessAdapter.onDataReady(false);
        // First page request; mNextOffset still holds its default of 0 here.
        loadChannelList();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "*** onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "*** onResume()");

        // track screen
        getTracker().setCurrentScreen(getActivity(), SCREEN_NAME, null /* class override */);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "*** onPause()");
        // Hides the progress bar when the fragment leaves the foreground so it is not left visible
        // on return.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadMoreRequested() {
        // Requests the channel page starting at the current mNextOffset, which the previous page's
        // response set.
        loadChannelList();
    }

    /**
     * Resets paging for a full reload. Clearing mCurrentChannels makes any video callbacks still
     * running from the old page fail their channels.equals(mCurrentChannels) check and drop their
     * results. restartAppending comes last so appending resumes only once the adapter is empty and
     * the offset is back at 0.
     */
    public void loadList() {
        mAdapter.clearAll();
        mNextOffset = 0;
        mCurrentChannels = null;
        mEndlessAdapter.restartAppending();
    }

    /**
     * Handles taps on list rows: video rows need a signed-in session and play only audio-type
     * videos, and channel rows open the channel's audio list.
     */
    ChannelAudioListAdapter.OnItemClickListener mItemClickListener = new ChannelAudioListAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            Object obj = mAdapter.getItem(position);
            // A position with no item behind it does nothing.
            if (obj == null) {
                return;
            }
            // Every branch builds intents from the activity's context, so a detached fragment
            // ignores the tap.
            if (!(getActivity() == null)) {
                if (obj instanceof Video) {
                    UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
                    // A null session is let through and treated like a signed-in one; only a
                    // session that exists and is not signed in is sent to AuthActivity.
                    if (session != null && !session.isSignedIn()) {
                        // if user is not signed in
                        // do not show audio and redirect to sign in page instead.
                        Intent intentAuth = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                        startActivity(intentAuth);
                        return;
                    }
                    Video video = (Video) mAdapter.getItem(position);
                    int channelType = video.getChannelType();
                    // Only channel type 4 starts the player; a video of any other type falls out
                    // of the handler with no action.
                    if (channelType == 4) { // audio
                        // play audio
                        Intent intent = new Intent(getActivity().getApplicationContext(), AudioPlayerActivity.class);
                        intent.putExtra("data", video);
                        startActivity(intent);
                        return; // go to other page
                    }
                } else if (obj instanceof Channel) {
                    // --- show Audio List
                    Channel channel = (Channel) mAdapter.getItem(position);
                    Log.d(TAG, "*** clicked channel: " + channel.getName());
                    Intent intent = new Intent(getActivity().getApplicationContext(), AudioListActivity.class);
                    intent.putExtra("data", channel);
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onPopupMenuClick(View view, int position) {
            Object obj = mAdapter.getItem(position);
            if (obj instanceof Channel) {
                showChannelPopupMenu(view, position);
            } else if (obj instanceof Video) {
                showVideoPopupMenu(view, position);
            }
        }
    };

    /**
     * Builds the channel row menu, where one menu item toggles between subscribe and unsubscribe
     * according to the channel's current flag.
     */
    private void showChannelPopupMenu(View view, final int position) {
        final Channel channel = (Channel) mAdapter.getItem(position);
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_list_item_channel, popupMenu.getMenu());
        // Relabels the subscribe item for channels already subscribed; the click handler below
        // reads the same flag to pick the action, so the label and the action agree.
        if (channel.isUserSubscribed()) {
            popupMenu.getMenu().findItem(R.id.action_subscribe).setTitle(R.string.action_unsubscribe);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The session is read when an item is clicked, not when the menu is built, so
                // signing in or out while the menu is open is taken into account.
                UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
                switch (item.getItemId()) {
                    case R.id.action_open:
                        // --- show Audio List
                        Log.d(TAG, "*** clicked channel: " + channel.getName());
                        Intent intent = new Intent(getActivity().getApplicationContext(), AudioListActivity.class);
                        intent.putExtra("data", channel);
                        startActivity(intent);
                        return true; // go to other page
                    case R.id.action_subscribe:
                        // A null session is treated as signed in here. Unsubscribing goes through
                        // a confirmation dialog first, while subscribing is sent at once.
                        if (session == null || session.isSignedIn()) {
                            if (channel.isUserSubscribed()) {
                                showUnsubcribeConfirmDialog(channel);
                            } else {
                                subscribeChannel(channel, true);
                            }
                        } else {
                            // if user is not signed in and tries to subscribe, then
                            // redirect to sign in page instead.
                            Intent intentAuth = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                            // The row position travels through the sign-in flow so
                            // onActivityResult can find the same channel and finish the
                            // subscription.
                            intentAuth.putExtra("position", position);
                            getActivity().startActivityForResult(intentAuth, REQUEST_CODE_SIGN_IN);
                        }
                        return true;
                }
                // Returning false for any other menu id leaves the click unhandled by this
                // listener.
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Confirmation before unsubscribing: cancel only closes the dialog, and OK sends the
     * unsubscribe request for the given channel.
     */
    private void showUnsubcribeConfirmDialog(final Channel channel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_confirm_delete);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                subscribeChannel(channel, false);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the video row menu: "open" follows the same sign-in and type-4 rules as a row tap,
     * and "add to my playlist" needs a signed-in or null session.
     */
    private void showVideoPopupMenu(View view, final int position) {
        final Video video = (Video) mAdapter.getItem(position);
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_list_item_video, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
                switch (item.getItemId()) {
                    case R.id.action_open:
                        if (session != null && !session.isSignedIn()) {
                            // if user is not signed in
                            // do not show audio and redirect to sign in page instead.
                            Intent intentAuth = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                            startActivity(intentAuth);
                            return true;
                        }
                        int channelType = video.getChannelType();
                        if (channelType == 4) { // audio
                            // play audio
                            Intent intent = new Intent(getActivity().getApplicationContext(), AudioPlayerActivity.class);
                            intent.putExtra("data", video);
                            startActivity(intent);
                        }
                        // Reports the click as handled even when the video is not type 4 and
                        // nothing was started.
                        return true; // go to other page
                    case R.id.action_add_to_my_playlist:
                        if (session == null || session.isSignedIn()) {
                            addVideoToMyPlaylist(video);
                        } else {
                            // if user is not signed in and tries to add audio to my audio list, then
                            // redirect to sign in page instead.
                            Intent intentAuth = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                            intentAuth.putExtra("position", position);
                            // Results in onActivityResult act only on Channel items, so after
                            // signing in from here the add-to-playlist request is not sent again
                            // automatically.
                            getActivity().startActivityForResult(intentAuth, REQUEST_CODE_SIGN_IN);
                        }
                        return true;
                }
                return false;
            }
        });
        popupMenu.show();
    }


    /**
     * Picks the channel service for the current sign-in state: signed-in users get the
     * three-argument init with true, everyone else the two-argument one. getSession() must return
     * non-null here because its result is used without a check.
     */
    private static ChannelSvcApi getChannelServiceEndpoint(Context context) {
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        ChannelSvcApi svc;
        UserSessionManager userSessionMgr = UserSessionManager.getInstance(context);
        UserSession userSession = userSessionMgr.getSession();
        boolean isLoggedIn = userSession.isSignedIn();
        if (isLoggedIn) {
            svc = ChannelSvc.init(context, serviceUrl, true);
        } else {
            svc = ChannelSvc.init(context, serviceUrl);
        }
        return svc;

    }

    /**
     * Same sign-in based choice as the channel endpoint, for the video service.
     */
    private static VideoSvcApi getVideoServiceEndpoint(Context context) {
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        VideoSvcApi svc;
        UserSessionManager userSessionMgr = UserSessionManager.getInstance(context);
        UserSession userSession = userSessionMgr.getSession();
        boolean isLoggedIn = userSession.isSignedIn();
        if (isLoggedIn) {
            svc = VideoSvc.init(context, serviceUrl, true);
        } else {
            svc = VideoSvc.init(context, serviceUrl);
        }
        return svc;

    }

    /**
     * Returns null when no one is signed in. Each caller checks for null and sends nothing in that
     * case.
     */
    private static UserChannelSvcApi getSubscriptionServiceEndpoint(Context context) {
        UserChannelSvcApi channelSvc;
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSessionManager userSessionMgr = UserSessionManager.getInstance(context);
        UserSession userSession = userSessionMgr.getSession();
        boolean isLoggedIn = userSession.isSignedIn();
        if (isLoggedIn) {
            channelSvc = UserChannelSvc.init(context, serviceUrl);
        } else {
            channelSvc = null;
        }
        return channelSvc;
    }

    /**
     * Fetches one channel page at mNextOffset and, on success, starts the per-channel video chain
     * for it. The response updates mNextOffset, sets the adapter's bin size and records the page
     * in mCurrentChannels. Errors and failures either open a retry dialog tagged "loadChannelList"
     * or show a toast.
     */
    private void loadChannelList() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ChannelSvcApi svc = getChannelServiceEndpoint(activity.getApplicationContext());
        if (svc == null) {
            return;
        }

        // During pull-to-refresh the swipe spinner already shows progress, so the loading row is
        // hidden; on scroll-driven loads it is shown.
        if (mIsPullToRefresh) {
            mEndlessAdapter.setPendingViewVisibility(View.INVISIBLE);
        } else {
            mEndlessAdapter.setPendingViewVisibility(View.VISIBLE);
        }

        UserSessionManager userSessionMgr = UserSessionManager.getInstance(activity.getApplicationContext());
        UserSession userSession = userSessionMgr.getSession();
        boolean isLoggedIn = userSession.isSignedIn();
        Long userId = null;
        String deviceId = null;
        // User and device ids are sent only for a signed-in session whose user can be loaded;
        // otherwise both stay null and the request is made without them.
        if (isLoggedIn) {
            User user = userSession.getUser(activity.getApplicationContext());
            if (user != null) {
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }
        }

        String countryCode = AndroidUtil.getUserCountry();
        String languageCode = AndroidUtil.getUserLanguage(activity.getApplicationContext());
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));
        Log.d(TAG, "*** onLoadMoreRequested: offset = " + mNextOffset);
        svc.getChannelList(userId, deviceId, countryCode, languageCode, "audio", PAGE_LIMIT, mNextOffset).enqueue(new Callback<ResponseResources<List<Channel>>>() {
            @Override
            public void onResponse(Response<ResponseResources<List<Channel>>> response) {
                if (response.isSuccess()) {
                    // A response that arrives after the fragment has detached is dropped before it
                    // touches views or paging state.
                    if (getActivity() == null) {
                        return;
                    }
                    ResponseResources<List<Channel>> responseResources = response.body();
                    List<Channel> channels = responseResources.getContent();
                    // The metadata map holds the offset as a Double, so it is cast and truncated
                    // with intValue; for example 40.0 becomes an mNextOffset of 40.
                    Double offsetDouble = (Double) responseResources.getMetadata().get("nextOffset");
                    mNextOffset = offsetDouble.intValue();
                    Log.d(TAG, "*** nextOffset: " + mNextOffset);

                    int count = channels.size();
                    Log.d(TAG, "*** onLoadMoreRequested: fetched channel size = " + count);
                    if (channels.size() == 0) {
                        mEndlessAdapter.onDataReady(false);
                    }
                    // The adapter is told how many channels this page holds; the video callbacks
                    // then call isBinFull after each add to decide when to allow the next page.
                    mAdapter.setChannelBinSize(count);
                    // Appending stays off while this page's videos load, and the chain turns it
                    // back on once the bin is full.
                    mEndlessAdapter.onDataReady(false);
                    if (count > 0) {
                        // mCurrentChannels must point at this same list before the chain starts,
                        // because every chain callback compares its list against it to detect a
                        // reset.
                        mCurrentChannels = channels;
                        loadVideoList(channels, count, 0);
                    }
                    // Stops the swipe spinner as soon as the channel page is in, without waiting
                    // for the video chain.
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    int statusCode = response.code();
                    String error = statusCode + " - " + response.message();
                    ResponseBody errorBody;
                    String errorText = null;
                    try {
                        errorBody = response.errorBody();
                        // The error body is read only for the log. A failed read leaves errorText
                        // null, and it is passed on as null to the retry dialog.
                        errorText = errorBody.string();
                        Log.e(TAG, "*** RetrofitError: " + error + ": " + errorText);
                    } catch (IOException e) {
                        // DO NOTHING
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The id "loadChannelList" must match the string tested in
                    // onRetryDialogPositiveClick and onRetryDialogNegativeClick.
                    boolean isShowingRetry = showRetryDialog(statusCode, response.message(), errorText, "loadChannelList");
                    // When a retry dialog is showing, the toast is skipped and mIsPullToRefresh is
                    // left set, so the retried request keeps the loading row hidden.
                    if (isShowingRetry) {
                        return;
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the channel list: " + error, Toast.LENGTH_SHORT).show();
                    }
                }
                // Cleared after success and after an error that shows no retry dialog, so later
                // scroll loads show the loading row again.
                mIsPullToRefresh = false;
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                boolean isShowingRetry = showRetryDialog(t, "loadChannelList");
                if (isShowingRetry) {
                    return;
                }
                // Appending and the spinner are stopped only when the list is still empty; if
                // earlier pages are showing, they are left as they were.
                if (mAdapter.getBasicItemCount() == 0) {
                    mEndlessAdapter.onDataReady(false);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the channel list.", Toast.LENGTH_SHORT).show();
                }
                mIsPullToRefresh = false;
            }
        });

    }

    /**
     * Fetches videos for a single channel and adds them to the adapter, with no check against
     * mCurrentChannels. Only a retry whose params hold two items reaches this overload.
     */
    private void loadVideoList(final Channel channel, final int channelBinSize) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        VideoSvcApi svc = getVideoServiceEndpoint(activity.getApplicationContext());
        if (svc == null) {
            return;
        }

        UserSessionManager userSessionMgr = UserSessionManager.getInstance(activity.getApplicationContext());
        UserSession userSession = userSessionMgr.getSession();
        boolean isLoggedIn = userSession.isSignedIn();
        Long userId = null;
        String deviceId = null;
        if (isLoggedIn) {
            User user = userSession.getUser(activity.getApplicationContext());
            if (user != null) {
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }
        }
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));
        boolean isItemMapping = channel.isItemMapping();
        Log.d(TAG, String.format("*** channelId = %s, isItemMapping = %s", channel.getId(), isItemMapping));
        svc.getVideoList(userId, deviceId, channel.getId(), isItemMapping, 3, 0).enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Response<List<Video>> response) {
                if (response.isSuccess()) {
                    if (getActivity() == null) {
                        return;
                    }
                    List<Video> videos = response.body();
                    mAdapter.add(channel, videos);
                    // After each add, a full bin re-enables appending so scrolling can request the
                    // next channel page.
                    if (mAdapter.isBinFull()) {
                        mEndlessAdapter.restartAppending();
                        mEndlessAdapter.onDataReady(true);
                    }
                } else {
                    int statusCode = response.code();
                    String error = statusCode + " - " + response.message();
                    ResponseBody errorBody;
                    String errorText = null;
                    try {
                        errorBody = response.errorBody();
                        errorText = errorBody.string();
                        Log.e(TAG, "*** RetrofitError: " + error + ": " + errorText);
                    } catch (IOException e) {
                        // DO NOTHING
                    }
                    // Retry params are the channel and the bin size, two items in all, so a retry
                    // comes back to this same overload.
                    boolean isShowingRetry = showRetryDialog(statusCode, response.message(), errorText, "loadVideoList", channel, channelBinSize);
                    if (isShowingRetry) {
                        return;
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the video list: " + error, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                boolean isShowingRetry = showRetryDialog(t, "loadVideoList", channel, channelBinSize);
                if (isShowingRetry) {
                    return;
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the video list.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Loads the videos for channels[index] and, only after that succeeds, moves on to index + 1.
     * Videos are therefore added in channel order. An error or failure stops the chain at that
     * channel, and its retry resumes the chain there. index must be within the list.
     */
    private void loadVideoList(final List<Channel> channels, final int channelBinSize, final int index) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Guards a null or empty page list; a non-empty list still needs index to be within it.
        if (channels == null || channels.size() == 0) {
            return;
        }
        VideoSvcApi svc = getVideoServiceEndpoint(activity.getApplicationContext());
        if (svc == null) {
            return;
        }

        UserSessionManager userSessionMgr = UserSessionManager.getInstance(activity.getApplicationContext());
        UserSession userSession = userSessionMgr.getSession();
        boolean isLoggedIn = userSession.isSignedIn();
        Long userId = null;
        String deviceId = null;
        if (isLoggedIn) {
            User user = userSession.getUser(activity.getApplicationContext());
            if (user != null) {
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }
        }
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));
        // The channel for this step of the chain; for example, on a page of three channels, index
        // 0, 1 and 2 are fetched in turn.
        final Channel channel = channels.get(index);
        boolean isItemMapping = channel.isItemMapping();
        Log.d(TAG, String.format("*** channelId = %s, isItemMapping = %s", channel.getId(), isItemMapping));
        svc.getVideoList(userId, deviceId, channel.getId(), isItemMapping, 3, 0).enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Response<List<Video>> response) {
                if (response.isSuccess()) {
                    // Drops results once the page is stale: after loadList sets mCurrentChannels
                    // to null, or after a different page replaces it, equals fails and the chain
                    // stops. A retry passes a copy of the list, which still matches because it
                    // holds the same Channel references in the same order.
                    if (getActivity() == null || !channels.equals(mCurrentChannels)) {
                        return;
                    }
                    List<Video> videos = response.body();
                    // Videos are added before the next request starts, so channels appear in page
                    // order.
                    mAdapter.add(channel, videos);
                    // load the next channel's videos one after another
                    if (index < channels.size() - 1) {
                        // The next channel is requested only after this one succeeds. On a
                        // three-channel page the chain stops after index 2 because 2 is not less
                        // than 3 - 1.
                        loadVideoList(channels, channelBinSize, index + 1);
                    }
                    // Checked after every add; once the adapter reports a full bin, appending is
                    // turned back on for the next channel page.
                    if (mAdapter.isBinFull()) {
                        mEndlessAdapter.restartAppending();
                        mEndlessAdapter.onDataReady(true);
                    }
                } else {
                    int statusCode = response.code();
                    String error = statusCode + " - " + response.message();
                    ResponseBody errorBody;
                    String errorText = null;
                    try {
                        errorBody = response.errorBody();
                        errorText = errorBody.string();
                        Log.e(TAG, "*** RetrofitError: " + error + ": " + errorText);
                    } catch (IOException e) {
                        // DO NOTHING
                    }
                    // Four retry params (channel, bin size, a copy of the page list, index) tell
                    // onRetryDialogPositiveClick to resume the chain at this index. The list is
                    // copied into an ArrayList, which implements Serializable as the varargs
                    // require.
                    boolean isShowingRetry = showRetryDialog(statusCode, response.message(), errorText, "loadVideoList", channel, channelBinSize, new ArrayList<Channel>(channels), index);
                    if (isShowingRetry) {
                        return;
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the video list: " + error, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                // Same four params as the error path, so a network failure also resumes the chain
                // at the failed channel.
                boolean isShowingRetry = showRetryDialog(t, "loadVideoList", channel, channelBinSize, new ArrayList<Channel>(channels), index);
                if (isShowingRetry) {
                    return;
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the video list.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Subscribes or unsubscribes a Site using channel type 1. On a successful subscribe with
     * isFirstSignIn set it also reloads the whole list through loadList. It needs an attached
     * activity and a session whose user is not null, because the user is read before the service
     * null check.
     */
    private void subscribeChannel(final Site site, final boolean subscribe, final boolean isFirstSignIn) {
        UserChannelSvcApi svc = getSubscriptionServiceEndpoint(getActivity().getApplicationContext());
        UserSessionManager userSessionMgr = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession userSession = userSessionMgr.getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        final long userId = user.getId();
        final String deviceId = user.getUserDevice().getDeviceId();
        final long channelId = site.getId();
        // The UserChannel body is built for both directions but sent only when subscribing;
        // unsubscribing sends the user id, device id and channel id instead.
        UserChannel userChannel = new UserChannel();
        userChannel.setUserId(userId);
        userChannel.setChannelId(channelId);
        userChannel.setChannelType(1);
        userChannel.setUsername(user.getUsername());
        if (svc == null) {
            return;
        }
        Call<String> call;
        if (subscribe) {
            call = svc.subscribeChannel(userId, userChannel);
        } else {
            call = svc.unsubscribeChannel(userId, deviceId, channelId);
        }
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String success = response.body();
                    // On success the local flag is changed to the requested state and the adapter
                    // is redrawn so the row and its menu label update.
                    if (subscribe) {
                        site.setUserSubscribed(true);
                        mAdapter.notifyDataSetChanged();
                        if (isFirstSignIn) {
                            loadList(); // reload data
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_success_subscribe, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        site.setUserSubscribed(false);
                        mAdapter.notifyDataSetChanged();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_success_unsubscribe, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    String error = response.code() + " - " + response.message();
                    ResponseBody errorBody;
                    try {
                        errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + error + ": " + errorBody.string());
                    } catch (IOException e) {
                        // DO NOTHING
                    }
                    // On an error the flag is set to the state from before the attempt: a failed
                    // subscribe leaves the item unsubscribed, and a failed unsubscribe leaves it
                    // subscribed.
                    if (subscribe) {
                        site.setUserSubscribed(false);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_fail_subscribe, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        site.setUserSubscribed(true);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A network failure resets the flag the same way as a server error.
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                if (subscribe) {
                    site.setUserSubscribed(false);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_subscribe, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    site.setUserSubscribed(true);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Subscribes or unsubscribes a channel row, using the channel's own type in the request body.
     * It has the same preconditions as the Site overload: an attached activity and a signed-in
     * user whose record can be loaded.
     */
    private void subscribeChannel(final Channel channel, final boolean subscribe) {
        UserChannelSvcApi svc = getSubscriptionServiceEndpoint(getActivity().getApplicationContext());
        UserSessionManager userSessionMgr = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession userSession = userSessionMgr.getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        final long userId = user.getId();
        final String deviceId = user.getUserDevice().getDeviceId();
        final long channelId = channel.getId();
        UserChannel userChannel = new UserChannel();
        userChannel.setUserId(userId);
        userChannel.setChannelId(channelId);
        userChannel.setChannelType(channel.getChannelType());
        userChannel.setUsername(user.getUsername());
        if (svc == null) {
            return;
        }
        Call<String> call;
        if (subscribe) {
            call = svc.subscribeChannel(userId, userChannel);
        } else {
            call = svc.unsubscribeChannel(userId, deviceId, channelId);
        }
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String success = response.body();
                    if (subscribe) {
                        channel.setUserSubscribed(true);
                        mAdapter.notifyDataSetChanged();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_success_subscribe, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        channel.setUserSubscribed(false);
                        mAdapter.notifyDataSetChanged();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_success_unsubscribe, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // After either a subscribe or an unsubscribe succeeds, a broadcast tells other
                    // screens that the user's channel subscriptions have changed; failures send no
                    // broadcast.
                    Intent intent = new Intent("com.torvodor.reader.ACTION_ADD_TO_MY_CHANNEL_AUDIO");
                    if (getActivity() != null) getActivity().sendBroadcast(intent);
                } else {
                    String error = response.code() + " - " + response.message();
                    ResponseBody errorBody;
                    try {
                        errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + error + ": " + errorBody.string());
                    } catch (IOException e) {
                        // DO NOTHING
                    }
                    // On a failed request the channel's previous flag is put back, so the menu
                    // label keeps matching the server state.
                    if (subscribe) {
                        channel.setUserSubscribed(false);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_fail_subscribe, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        channel.setUserSubscribed(true);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                if (subscribe) {
                    channel.setUserSubscribed(false);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_subscribe, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    channel.setUserSubscribed(true);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds a video to the signed-in user's playlist by sending a UserVideo that holds the user,
     * video and channel ids and the channel type. It needs an attached activity and a user whose
     * record can be loaded.
     */
    private void addVideoToMyPlaylist(final Video video) {
        VideoSvcApi svc = getVideoServiceEndpoint(getActivity().getApplicationContext());
        UserSessionManager userSessionMgr = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession userSession = userSessionMgr.getSession();
        User user = userSession.getUser(getActivity().getApplicationContext());
        final long userId = user.getId();
        final String deviceId = user.getUserDevice().getDeviceId();
        UserVideo userVideo = new UserVideo();
        userVideo.setUserId(userId);
        userVideo.setUsername(user.getUsername());
        userVideo.setVideoId(video.getId());
        userVideo.setChannelId(video.getChannelId());
        userVideo.setChannelType(video.getChannelType());

        if (svc == null) {
            return;
        }
        Call<String> call = svc.insertUserVideo(userId, deviceId, userVideo);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String success = response.body();
                    // The broadcast needs the activity, so a response that arrives after detaching
                    // sends neither the broadcast nor the toast.
                    if (getActivity() == null) {
                        return;
                    }
                    // On success, a broadcast tells other screens that the user's saved audio list
                    // has changed.
                    Intent intent = new Intent("com.torvodor.reader.ACTION_ADD_TO_MY_AUDIO");
                    getActivity().sendBroadcast(intent);
                    Toast.makeText(getActivity(), R.string.msg_success_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                } else {
                    String error = response.code() + " - " + response.message();
                    ResponseBody errorBody;
                    try {
                        errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + error + ": " + errorBody.string());
                    } catch (IOException e) {
                        // DO NOTHING
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.msg_fail_add_video_to_playlist, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, String.format("*** onActivityResult: requestCode = %s, resultCode = %s",
                requestCode, resultCode));
        // Only sign-in results started from the popup menus are handled here; other request codes
        // pass through to the superclass only.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (data == null) {
                return;
            }
            // If the extra is missing the position is -1; the instanceof check below then decides
            // whether any item was found.
            int position = data.getIntExtra("position", -1);
            Log.d(TAG, "*** onActivityResult: position = " + position);
            Object obj = mAdapter.getItem(position);
            // Only a successful sign-in on a Channel row continues. The action is chosen from the
            // flag at this moment, so a channel that already shows as subscribed is unsubscribed
            // without the confirmation dialog.
            if (resultCode == AuthActivity.RESULT_SIGNED_IN && obj instanceof Channel) {
                Channel channel = (Channel) obj;
                if (channel.isUserSubscribed()) {
                    subscribeChannel(channel, false);
                } else {
                    subscribeChannel(channel, true);
                }
            }
        }
    }

    @Override
    public void onRetryDialogPositiveClick(String retryId, Serializable... params) {
        // Ids are compared ignoring case and must match the strings passed to showRetryDialog. For
        // "loadVideoList", params[0] is the Channel and params[1] is the Integer bin size; a retry
        // from the channel chain adds the page's channels and the index to resume from.
        if (retryId.equalsIgnoreCase("loadChannelList")) {
            loadChannelList();
        } else if (retryId.equalsIgnoreCase("loadVideoList")) {
            // More than three params means the retry came from the channel chain; for example, a
            // retry with index 2 on a five-channel page fetches channels 2, 3 and 4 again in
            // order.
            if (params.length > 3) {
                loadVideoList((List<Channel>) params[2], ((Integer)params[1]).intValue(), ((Integer)params[3]).intValue());
            } else {
                loadVideoList((Channel)params[0], ((Integer)params[1]).intValue());
            }
        }
    }

    @Override
    public void onRetryDialogNegativeClick(String retryId, Serializable... params) {
        // Cancelling a channel-list retry only stops the swipe spinner. Cancelling a video retry
        // leaves the chain stopped at that channel, so the rest of that page's channels are not
        // loaded.
        if (retryId.equalsIgnoreCase("loadChannelList")) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
