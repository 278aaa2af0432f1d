/*
 * Shows a pageable list of channels, each followed by the videos fetched for it, and lets the user
 * open, subscribe to or save those items. onCreateView wires a RecyclerView to an endless adapter
 * that wraps the channel/video adapter and requests the first channel page. Each page response
 * stores the server's next offset, keeps the page in mCurrentChannels and starts a chain of
 * per-channel video requests. Each request in the chain adds one channel with its videos to the
 * adapter. Once the adapter reports its bin full, appending is re-enabled so scrolling asks for
 * the next page through onLoadMoreRequested. Pull-to-refresh resets the offset and page, and
 * failed loads can be resumed from the base fragment's retry dialog callbacks.
 */
package com.torvodor.reader.activity;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.ChannelVideoListAdapter;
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
import com.torvodor.reader.model.UserChannel;
import com.torvodor.reader.model.UserVideo;
import com.torvodor.reader.model.Video;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the endless adapter's load-more listener, and overrides the base fragment's retry
 * dialog callbacks so a retried action name maps back to the load method that failed.
 */
public class ChannelVideoListFragment extends BaseFragment
        implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {

    /**
     * Reported to the tracker in onResume each time the fragment becomes visible.
     */
    public static final String SCREEN_NAME = "ChannelVideoList";
    private static final String TAG = ChannelVideoListFragment.class.getSimpleName();

    /**
     * Number of channels asked for per page; paired with mNextOffset in every getChannelList call.
     */
    private static final int PAGE_LIMIT = 20;
    private static final String DEFAULT_HEADER_IMAGE = "http://assets.example/europa" +
            "/img/ic_header_channel_tv.jpg";

    // The request code for the popup sign-in dialogue
    public static final int REQUEST_CODE_SIGN_IN = 20;

    protected ProgressBar mProgressBar;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Holds the channel and video items themselves; item clicks, popups and onActivityResult all
     * look items up in it by adapter position.
     */
    protected ChannelVideoListAdapter mAdapter;
    /**
     * Wraps mAdapter and is the adapter actually set on the RecyclerView; it adds the pending
     * loading row and calls onLoadMoreRequested when more data is wanted.
     */
    protected EndlessRecyclerViewAdapter mEndlessAdapter;

    /**
     * Offset of the next channel page, taken from the "nextOffset" metadata of each page response
     * and reset to 0 by loadList. For example, the first request uses 0, and a response carrying
     * 20.0 makes the next request start at 20.
     */
    private int mNextOffset;
    /**
     * Set only by the swipe listener so that loadChannelList hides the endless adapter's pending
     * row while the swipe indicator is already showing; cleared at the end of the channel-page
     * callbacks.
     */
    private boolean mIsPullToRefresh;
    /**
     * This is the channel page whose videos are being loaded. It is null after loadList.
     */
    private List<Channel> mCurrentChannels;

    /**
     * Pull-to-refresh handler: marks the load as a swipe refresh, resets the list through loadList
     * and hides the separate progress bar, since the swipe layout draws its own indicator.
     */
    private SwipeRefreshLayout.OnRefreshListener mSwipeOnRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mIsPullToRefresh = true;
                    loadList();
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            };

    /**
     * Click handling differs by item type: videos may need a sign-in first and then open a player
     * chosen by channel type, while channels always open their own video list.
     */
    ChannelVideoListAdapter.OnItemClickListener mItemClickListener =
            new ChannelVideoListAdapter.OnItemClickListener() {

        /*
         * Supported actions:
         * - Video: should send a video intent for a clicked video view.
         * - Channel: should send a plain list intent for a clicked channel view.
         */
        @Override
        public void onItemClick(View view, int position) {

            Object object = mAdapter.getItem(position);
            // A position with no item, or a fragment no longer attached to an activity, makes the
            // click do nothing.
            if (object == null || getActivity() == null) {
                return;
            }

            if (object instanceof Video) {
                // check user session
                UserSession session = UserSessionManager.getInstance(
                        getActivity().getApplicationContext()).getSession();
                // Only an existing session that is not signed in redirects to AuthActivity; a null
                // session falls through to playback.
                if (session != null && !session.isSignedIn()) {
                    Intent i = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                    startActivity(i);
                } else {
                    Video video = (Video) mAdapter.getItem(position);
                    // Channel type 2 opens YouTubePlayerActivity and type 3 opens
                    // VideoPlayerActivity, both with the video in the "data" extra; any other type
                    // does nothing on click.
                    if (video.getChannelType() == 2) {
                        Intent i = new Intent(getActivity().getApplicationContext(),
                                YouTubePlayerActivity.class);
                        i.putExtra("data", video);
                        startActivity(i);
                    } else if (video.getChannelType() == 3) {
                        Intent i = new Intent(getActivity().getApplicationContext(),
                                VideoPlayerActivity.class);
                        i.putExtra("data", video);
                        startActivity(i);
                    }
                }

            } else if (object instanceof Channel) {
                Channel channel = (Channel) mAdapter.getItem(position);
                Log.d(TAG, "*** clicked channel: " + channel.getName());
                // Channels need no sign-in; the whole Channel object is passed under "data" to
                // VideoListActivity.
                Intent i = new Intent(getActivity().getApplicationContext(), VideoListActivity.class);
                i.putExtra("data", channel);
                startActivity(i);
            }
        }

        @Override
        public void onPopupMenuClick(final View view, final int position) {
            // Only Channel and Video items get a popup menu; any other item type ignores the
            // overflow click.
            Object object = mAdapter.getItem(position);
            if (object instanceof Channel) {
                showChannelPopupMenu(view, position);
            } else if (object instanceof Video) {
                showVideoPopupMenu(view, position);
            }
        }
    };

    /*
     * ChannelVideoListAdapter.OnItemClickListener.onPopupMenuClick() callback should
     * send a plain list intent.
     */
    private void showChannelPopupMenu(final View view, final int position) {
        final Channel channel = (Channel) mAdapter.getItem(position);
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_list_item_channel, popup.getMenu());

        // The same action_subscribe item serves both directions; only its title changes, and the
        // click handler below re-reads isUserSubscribed to decide which call to make.
        if (channel.isUserSubscribed()) {
            popup.getMenu().findItem(R.id.action_subscribe).setTitle(R.string.action_unsubscribe);
        }

        // handle menu item selection
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                UserSessionManager sessionManager = UserSessionManager.getInstance(
                        getActivity().getApplicationContext());
                UserSession session = sessionManager.getSession();

                switch (item.getItemId()) {
                    case R.id.action_open:
                        Log.d(TAG, "*** clicked channel: " + channel.getName());
                        Intent i = new Intent(getActivity().getApplicationContext(),
                                VideoListActivity.class);
                        i.putExtra("data", channel);
                        startActivity(i);
                        return true;

                    case R.id.action_subscribe:
                        // Not signed in: AuthActivity is started for a result with the item's
                        // position, because onActivityResult looks for that "position" extra in
                        // the returned data to find the channel and finish the subscription.
                        if (session != null && !session.isSignedIn()) {
                            Intent j = new Intent(getActivity().getApplicationContext(),
                                    AuthActivity.class);
                            j.putExtra("position", position);
                            getActivity().startActivityForResult(j, REQUEST_CODE_SIGN_IN);
                            return true;
                        } else {
                            // Unsubscribing asks for confirmation first, while subscribing is sent
                            // straight away.
                            if (channel.isUserSubscribed()) {
                                showUnsubcribeConfirmDialog(channel);
                            } else {
                                subscribeChannel(channel, true);
                            }
                            return true;
                        }
                }
                // Unhandled menu ids return false so the popup does not treat them as consumed.
                return false;
            }
        });

        popup.show();
    }

    /**
     * Cancel only dismisses the dialog; OK sends the unsubscribe request through subscribeChannel
     * with subscribe false, and nothing changes locally until that call answers.
     */
    private void showUnsubcribeConfirmDialog(final Channel channel) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(R.string.dialog_message_confirm_delete);

        dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subscribeChannel(channel, false);
            }
        });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /*
     * ChannelVideoListAdapter.OnItemClickListener.onPopupMenuClick() callback should
     * send a plain video intent.
     */
    private void showVideoPopupMenu(final View view, final int position) {
        final Video video = (Video) mAdapter.getItem(position);
        final PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_list_item_video, popup.getMenu());

        // Handle menu item selection
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Get user session
                UserSessionManager sessionManager = UserSessionManager.getInstance(
                        getActivity().getApplicationContext());
                UserSession session = sessionManager.getSession();

                switch(item.getItemId()) {
                    case R.id.action_add_to_my_playlist:
                        // Same sign-in gate as subscribing: the position is sent along with
                        // REQUEST_CODE_SIGN_IN, but onActivityResult only acts on Channel items,
                        // so a video is not added automatically after signing in.
                        if (session != null && !session.isSignedIn()) {
                            Intent i = new Intent(getActivity().getApplicationContext(),
                                    AuthActivity.class);
                            i.putExtra("position", position);
                            getActivity().startActivityForResult(i, REQUEST_CODE_SIGN_IN);
                        } else {
                            addVideoToMyPlaylist(video);
                        }

                        return true;

                    case R.id.action_open:
                        // Opening from the popup starts AuthActivity without a request code, so
                        // returning from sign-in does not play the video; the user has to choose
                        // it again.
                        if (session != null && !session.isSignedIn()) {
                            Intent j = new Intent(getActivity().getApplicationContext(),
                                    AuthActivity.class);
                            startActivity(j);
                        } else {
                            if (video.getChannelType() == 2) {
                                Intent i = new Intent(getActivity().getApplicationContext(),
                                        YouTubePlayerActivity.class);
                                i.putExtra("data", video);
                                startActivity(i);
                            } else if (video.getChannelType() == 3) {
                                Intent i = new Intent(getActivity().getApplicationContext(),
                                        VideoPlayerActivity.class);
                                i.putExtra("data", video);
                                startActivity(i);
                            }
                        }
                        return true;
                }
                return false;
            }
        });

        popup.show();
    }

    /**
     * Signed-in users get the three-argument ChannelSvc.init with true and others the two-argument
     * form; the session is read fresh on every call, so signing in changes the endpoint used by
     * the next request.
     */
    private static ChannelSvcApi getChannelServiceEndpoint(Context context) {
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        boolean isUserSignedIn = UserSessionManager.getInstance(context)
                .getSession().isSignedIn();
        if (isUserSignedIn) {
            return ChannelSvc.init(context, serviceUrl, true);
        } else {
            return ChannelSvc.init(context, serviceUrl);
        }
    }

    /**
     * Same choice as the channel endpoint, applied to the video service used by the video list
     * chain and by addVideoToMyPlaylist.
     */
    private static VideoSvcApi getVideoServiceEndpoint(Context context) {
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        boolean isUserSignedIn = UserSessionManager.getInstance(context)
                .getSession().isSignedIn();
        if (isUserSignedIn) {
            return VideoSvc.init(context, serviceUrl, true);
        } else {
            return VideoSvc.init(context, serviceUrl);
        }
    }

    /**
     * Returns null when the user is not signed in; subscribeChannel then stops without sending
     * anything or showing a message.
     */
    private static UserChannelSvcApi getSubscriptionServiceEndpoint(Context context) {
        UserChannelSvcApi subSvcEndpoint = null;

        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        boolean isUserSignedIn = UserSessionManager.getInstance(context)
                .getSession().isSignedIn();
        if (isUserSignedIn) {
            subSvcEndpoint = UserChannelSvc.init(context, serviceUrl);
        }

        return subSvcEndpoint;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "*** onAttach()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channel_list, container, false);

        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        // Raised above its siblings so the progress bar is drawn over the list rather than hidden
        // behind it.
        mProgressBar.bringToFront();

        // Lookup the SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);

        // Setup refresh listener which triggers new data loading
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeOnRefreshListener);
        mSwipeRefreshLayout.setRefreshing(false);

        // Lookup the recyclerview
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

        // Dividing the items in the list with some space
        SpaceDividerItemDecoration decoration = new SpaceDividerItemDecoration(20);
        mRecyclerView.addItemDecoration(decoration);

        // Setup container ordering options
        mRecyclerView.setHasFixedSize(true);

        // A vertical linear layout; items are laid out in the order the adapter receives them, so
        // each channel appears followed by its videos in the order the chained requests complete.
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Plug video list adapter into recyclerview
        mAdapter = new ChannelVideoListAdapter(getActivity().getApplicationContext());
        mAdapter.setOnItemClickListener(mItemClickListener);

        // Attach load more listener
        mEndlessAdapter = new EndlessRecyclerViewAdapter(
                getActivity().getApplicationContext(), mAdapter, this, R.layout.item_loading, true);
        mRecyclerView.setAdapter(mEndlessAdapter);
        // The first page is requested directly by the next call, not through onLoadMoreRequested.
        mEndlessAdapter.onDataReady(false);

        // Load channel list data
        loadChannelList();

        return v;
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

        // Sends SCREEN_NAME to the tracker each time the fragment resumes, not only on first
        // display.
        getTracker().setCurrentScreen(getActivity(), SCREEN_NAME, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "*** onPause()");

        // Hide progress bar
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Every call fetches one more channel page starting at mNextOffset; the endless adapter
     * decides when to call it.
     */
    @Override
    public void onLoadMoreRequested() {
        // Load more data
        loadChannelList();
    }

    /**
     * Resets paging to the first page. Nulling mCurrentChannels makes any video responses still
     * arriving for the old page fail the identity check in the chained loadVideoList and stop
     * there, so old channels are not added to the cleared adapter.
     */
    public void loadList() {
        mAdapter.clearAll();

        mNextOffset = 0;
        mCurrentChannels = null;
        // Re-enables appending on the endless adapter after the clear, so it can request the first
        // page again through onLoadMoreRequested.
        mEndlessAdapter.restartAppending();
    }

    private void loadChannelList() {
        if (getActivity() == null) {
            return;
        }
        // get endpoint
        ChannelSvcApi apiEndpoint = getChannelServiceEndpoint(getActivity().getApplicationContext());
        if (apiEndpoint == null) {
            return;
        }

        // During a swipe refresh the pending row is hidden to avoid showing two loading indicators
        // at once; otherwise it is shown while the page loads.
        if (mIsPullToRefresh) {
            mEndlessAdapter.setPendingViewVisibility(View.INVISIBLE);
        } else {
            mEndlessAdapter.setPendingViewVisibility(View.VISIBLE);
        }

        // get user credential from user session
        Long userId = null;
        String deviceId = null;
        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext())
                .getSession();
        // Anonymous requests send null for both userId and deviceId; a signed-in session whose
        // user is null is treated the same way.
        if (session.isSignedIn()) {
            User user = session.getUser(getActivity().getApplicationContext());
            if (user != null) {
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }
        }

        String country = AndroidUtil.getUserCountry();
        String language = AndroidUtil.getUserLanguage(getActivity().getApplicationContext());

        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));
        Log.d(TAG, "*** onLoadMoreRequested: offset = " + mNextOffset);

        Call<ResponseResources<List<Channel>>> call = apiEndpoint.getChannelList(userId, deviceId,
                country, language, "video", PAGE_LIMIT, mNextOffset);

        call.enqueue(new Callback<ResponseResources<List<Channel>>>() {
            @Override
            public void onResponse(Response<ResponseResources<List<Channel>>> response) {
                if (response.isSuccess()) {
                    // The fragment may have been detached while the request ran; the response is
                    // then dropped without touching the views.
                    if (getActivity() == null) {
                        return;
                    }

                    ResponseResources<List<Channel>> resources = response.body();
                    List<Channel> content = resources.getContent();
                    Map metadata = resources.getMetadata();

                    Log.d(TAG, "*** metadata == " + metadata);
                    // The response must carry nextOffset in its metadata, read as a Double and
                    // truncated to int; it becomes the offset of the next onLoadMoreRequested
                    // call.
                    Double next = (Double) metadata.get("nextOffset");
                    mNextOffset = next.intValue();
                    Log.d(TAG, "*** nextOffset: " + mNextOffset);

                    int fetchedItemSize = content.size();
                    Log.d(TAG, "*** onLoadMoreRequested: fetched channel size = " + fetchedItemSize);
                    if (content.size() == 0) {
                        mEndlessAdapter.onDataReady(false);
                    }
                    // Tells the adapter how many channels this page holds; the video callbacks
                    // check isBinFull after each channel is added to decide when the next page may
                    // be requested.
                    mAdapter.setChannelBinSize(fetchedItemSize);
                    mEndlessAdapter.onDataReady(false);

                    // load video list for each fetched channel, starting from the first one
                    if (fetchedItemSize > 0) {
                        // Videos always start at the page's first channel, index 0, and continue
                        // one channel at a time from there.
                        int nextOffset = 0; // for now, always fetch 0 as the offset
                        // Must be set before the chain starts, because each video response
                        // compares its own list to this field by identity and drops itself when
                        // they differ.
                        mCurrentChannels = content;
                        loadVideoList(content, fetchedItemSize, nextOffset);
                    }

                    // The swipe indicator stops once the channel page arrives, before the videos
                    // for its channels have loaded.
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    String errorText = response.code() + " - " + response.message();
                    String errorBody = null;
                    try {
                        errorBody = response.errorBody().string();
                        Log.e(TAG, "*** RetrofitError: " + errorText + ": " + errorBody);
                    } catch (IOException e) {
                        /* ignore */
                    }

                    mSwipeRefreshLayout.setRefreshing(false);
                    // The action name "loadChannelList" comes back in onRetryDialogPositiveClick
                    // and onRetryDialogNegativeClick; when the dialog is shown the toast is
                    // skipped.
                    if (showRetryDialog(response.code(), response.message(), errorBody,
                            "loadChannelList")) {
                        return;
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the channel list: " + errorText,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                mIsPullToRefresh = false;
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                if (showRetryDialog(t, "loadChannelList")) {
                    return;
                }
                // Only an empty list gets the endless adapter reset and the swipe indicator
                // stopped here; with items already shown those are left as they are.
                if (mAdapter.getBasicItemCount() == 0) {
                    // When there is no data in the recyclerview and fetch data fails
                    mEndlessAdapter.onDataReady(false);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the channel list.",
                            Toast.LENGTH_SHORT).show();
                }

                mIsPullToRefresh = false;
            }
        });
    }

    /**
     * Fetches the first videos of a single channel. The retry dialog calls this with the channel
     * and bin size it was given when the channel is not in the current page. Unlike the list
     * overload, it does not go on to the next channel.
     */
    private void loadVideoList(final Channel channel, final int channelBinSize) {
        if (getActivity() == null) {
            return;
        }
        // get endpoint
        VideoSvcApi apiEndpoint = getVideoServiceEndpoint(getActivity().getApplicationContext());
        if (apiEndpoint == null) {
            return;
        }

        // get user credential from user session
        Long userId = null;
        String deviceId = null;
        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext())
                .getSession();
        if (session.isSignedIn()) {
            User user = session.getUser(getActivity().getApplicationContext());
            if (user != null) {
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }
        }

        // Every channel's videos are fetched from offset 0; later videos of a channel are not
        // paged here.
        int offset = 0; // fetch videos from the start of each channel
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));
        boolean isItemMapping = channel.isItemMapping();
        Log.d(TAG, String.format("*** channelId = %s, isItemMapping = %s", channel.getId(),
                isItemMapping));

        // get video list by calling web service with channel item mapping
        Call<List<Video>> call =
                apiEndpoint.getVideoList(userId, deviceId, channel.getId(),
                        isItemMapping, 3, offset);

        call.enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Response<List<Video>> response) {
                if (response.isSuccess()) {
                    if (getActivity() == null) {
                        return;
                    }

                    List<Video> videos = response.body();

                    // Unlike the chained overload, this adds the channel without comparing against
                    // mCurrentChannels, so a retry adds the channel even after the page has
                    // changed.
                    mAdapter.add(channel, videos);

                    // A full bin re-enables appending and marks data ready, which lets the endless
                    // adapter ask for the next channel page.
                    if (mAdapter.isBinFull()) {
                        mEndlessAdapter.restartAppending();
                        mEndlessAdapter.onDataReady(true);
                    }
                } else {
                    String errorText = response.code() + " - " + response.message();
                    String errorBody = null;
                    try {
                        errorBody = response.errorBody().string();
                        Log.e(TAG, "*** RetrofitError: " + errorText + ": " + errorBody);
                    } catch (IOException e) {
                        /* ignore */
                    }

                    // The channel and bin size become args[0] and args[1] of
                    // onRetryDialogPositiveClick, which uses them to find where to resume.
                    if (!showRetryDialog(response.code(), response.message(), errorBody,
                            "loadVideoList", channel, channelBinSize)) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Unable to fetch the video list: " + errorText,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                if (!showRetryDialog(t, "loadVideoList", channel, channelBinSize)) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the video list.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Chains the video requests for one page of channels, one at a time. The request for index + 1
     * is sent only after the request for index succeeds. A failed response or a network failure
     * stops the chain, and the channels after it in this page get no videos. The retry path
     * resumes the chain from the failed channel. Callers start at index 0; an
     * empty or null list does nothing.
     */
    private void loadVideoList(final List<Channel> channels, final int channelBinSize,
                               final int index) {
        if (getActivity() == null) {
            return;
        }

        if (channels == null || channels.size() == 0) {
            return;
        }

        // get endpoint
        VideoSvcApi apiEndpoint = getVideoServiceEndpoint(getActivity().getApplicationContext());
        if (apiEndpoint == null) {
            return;
        }

        // get user credential from user session
        Long userId = null;
        String deviceId = null;
        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext())
                .getSession();
        if (session.isSignedIn()) {
            User user = session.getUser(getActivity().getApplicationContext());
            if (user != null) {
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }
        }

        int offset = 0; // fetch videos from the start of each channel
        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

        // The index must be within the list; callers pass 0, the next index after a success, or an
        // indexOf result that was checked to be at least 0.
        final Channel channel = channels.get(index);
        boolean isItemMapping = channel.isItemMapping();
        Log.d(TAG, String.format("*** channelId = %s, isItemMapping = %s", channel.getId(),
                isItemMapping));

        // get video list by calling web service
        Call<List<Video>> call =
                apiEndpoint.getVideoList(userId, deviceId, channel.getId(),
                        isItemMapping, 3, offset);

        call.enqueue(new Callback<List<Video>>() {
            @Override
            public void onResponse(Response<List<Video>> response) {
                if (response.isSuccess()) {
                    if (getActivity() == null) {
                        return;
                    }

                    // Identity check, not equals: after loadList nulls the field or a newer page
                    // replaces it, responses for the old page are dropped and that chain ends
                    // here.
                    if (channels != mCurrentChannels) {
                        return;
                    }

                    List<Video> resources = response.body();

                    mAdapter.add(channel, resources);
                    // The next channel's request is sent before checking the bin. For a page of
                    // channels A, B and C: A's response adds A and sends B, B's adds B and sends
                    // C, and C's adds C; nextIndex 3 is not below 3, so the chain ends.
                    int nextIndex = index + 1;
                    if (nextIndex < channels.size()) {
                        loadVideoList(channels, channelBinSize, nextIndex);
                    }

                    // Checked after every add, so the endless adapter is only released once the
                    // adapter reports the page's channels are all in.
                    if (mAdapter.isBinFull()) {
                        mEndlessAdapter.restartAppending();
                        mEndlessAdapter.onDataReady(true);
                    }
                } else {
                    String errorText = response.code() + " - " + response.message();
                    String errorBody = null;
                    try {
                        errorBody = response.errorBody().string();
                        Log.e(TAG, "*** RetrofitError: " + errorText + ": " + errorBody);
                    } catch (IOException e) {
                        /* ignore */
                    }

                    // A failed response does not send the next channel's request; the chain
                    // resumes only if the user accepts the retry dialog.
                    if (!showRetryDialog(response.code(), response.message(), errorBody,
                            "loadVideoList", channel, channelBinSize)) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Unable to fetch the video list: " + errorText,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                // A network failure also stops the chain at this channel; channels after it in the
                // page get videos only through a retry.
                if (!showRetryDialog(t, "loadVideoList", channel, channelBinSize)) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the video list.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Needs a signed-in user: the session's user and its device are read before the endpoint is
     * checked, and the callers reach this only from signed-in paths, the confirmation dialog, or a
     * sign-in result.
     */
    private void subscribeChannel(final Channel channel, final boolean subscribe) {
        // Get endpoint
        UserChannelSvcApi apiEndpoint = getSubscriptionServiceEndpoint(
                getActivity().getApplicationContext());
        // Get user credential from user session
        UserSessionManager sessionManager = UserSessionManager.getInstance(
                getActivity().getApplicationContext());
        UserSession session = sessionManager.getSession();
        User user = session.getUser(getActivity().getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        // Create a UserChannel object from the current selected Channel object
        long channelId = channel.getId();
        // Only the subscribe call sends this UserChannel; unsubscribing sends the user id, device
        // id and channel id instead.
        UserChannel userChannel = new UserChannel();
        userChannel.setUserId(userId);
        userChannel.setChannelId(channelId);
        userChannel.setChannelType(channel.getChannelType());
        userChannel.setUsername(user.getUsername());

        if (apiEndpoint == null) {
            return;
        }

        Call<String> call;
        if (subscribe) {
            call = apiEndpoint.subscribeChannel(userId, userChannel);

        } else {
            call = apiEndpoint.unsubscribeChannel(userId, deviceId, channelId);
        }

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String responseText = response.body();

                    // The subscribed flag changes only after the server accepts the request, and
                    // notifyDataSetChanged redraws rows so the popup title and any subscription
                    // state shown follow it.
                    if (subscribe) {
                        channel.setUserSubscribed(true);
                        mAdapter.notifyDataSetChanged();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_success_subscribe,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        channel.setUserSubscribed(false);
                        mAdapter.notifyDataSetChanged();
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_success_unsubscribe,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Sent a broadcast to update channel video list
                    Intent broadcast = new Intent("com.torvodor.reader.ACTION_ADD_TO_MY_CHANNEL_VIDEO");
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(broadcast);
                    }

                } else {
                    String errorText = response.code() + " - " + response.message();
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorText + ": " + errorBody.string());
                    } catch (IOException e) {
                    }

                    // Reset subscription state back
                    if (subscribe) {
                        channel.setUserSubscribed(false);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_fail_subscribe, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        channel.setUserSubscribed(true);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                // Reset subscription state back
                if (subscribe) {
                    channel.setUserSubscribed(false);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_subscribe, Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    channel.setUserSubscribed(true);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Needs a signed-in user, since the user and device are read before the endpoint is checked;
     * the popup only calls this from its signed-in branch.
     */
    private void addVideoToMyPlaylist(Video video) {
        // get a reference to web service api
        VideoSvcApi apiEndpoint = getVideoServiceEndpoint(getActivity().getApplicationContext());

        // get user credential from user session
        UserSessionManager sessionManager =
                UserSessionManager.getInstance(getActivity().getApplicationContext());

        UserSession session = sessionManager.getSession();
        User user = session.getUser(getActivity().getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        // create an user video object to encapsulate the video object and user's info
        UserVideo userVideo = new UserVideo();
        userVideo.setUserId(userId);
        userVideo.setUsername(user.getUsername());
        userVideo.setVideoId(video.getId());
        userVideo.setChannelId(video.getChannelId());
        userVideo.setChannelType(video.getChannelType());

        if (apiEndpoint == null) {
            return;
        }

        // The user and device ids go both in the call arguments and, for the user, inside the
        // UserVideo body with the video's channel id and channel type.
        Call<String> call = apiEndpoint.insertUserVideo(userId, deviceId, userVideo);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String responseText = response.body();

                    // The broadcast and toast need an activity, so a success that arrives after
                    // detaching sends nothing.
                    if (getActivity() == null) {
                        return;
                    }
                    // Sent only on success so that listeners for this action refresh after a video
                    // is actually saved.
                    Intent broadcast = new Intent("com.torvodor.reader.ACTION_ADD_TO_MY_VIDEO");
                    getActivity().sendBroadcast(broadcast);

                    Toast.makeText(getActivity(), R.string.msg_success_add_video_to_playlist,
                            Toast.LENGTH_SHORT).show();
                } else {
                    String errorText = response.code() + " - " + response.message();
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorText + ": " + errorBody.string());
                    } catch (IOException e) {
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_add_video_to_playlist,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.msg_fail_add_video_to_playlist,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, String.format("*** onActivityResult: requestCode = %s, resultCode = %s",
                requestCode, resultCode));

        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // A sign-in result without data carries no position, so no subscription can
                // follow.
                if (data == null) {
                    return;
                }

                // A missing extra gives -1; the adapter is then asked for that position.
                int position = data.getIntExtra("position", -1);
                Log.d(TAG, "*** onActivityResult: position = " + position);

                Object object = mAdapter.getItem(position);
                // 100 is the result code of a successful sign-in
                if (resultCode == AuthActivity.RESULT_SIGNED_IN && object instanceof Channel) {
                    Channel channel = (Channel) object;
                    if (channel.isUserSubscribed()) {
                        subscribeChannel(channel, false);
                    } else {
                        subscribeChannel(channel, true);
                    }
                }
                break;
        }
    }

    @Override
    public void onRetryDialogPositiveClick(String action, Serializable... args) {
        if (action.equalsIgnoreCase("loadChannelList")) {
            // Reload channel list
            loadChannelList();
        } else if (action.equalsIgnoreCase("loadVideoList")) {
            // Reload video list
            int index = mCurrentChannels != null ? mCurrentChannels.indexOf(args[0]) : -1;
            if (index >= 0) {
                // args[1] is the bin size passed to showRetryDialog, boxed as an Integer.
                loadVideoList(mCurrentChannels, (Integer) args[1], index);
            } else {
                // When the page was cleared or replaced, only the failed channel itself is fetched
                // again, using the one-channel overload.
                loadVideoList((Channel) args[0], (Integer) args[1]);
            }
        }
    }

    @Override
    public void onRetryDialogNegativeClick(String action, Serializable... args) {
        // Declining a channel-page retry only stops the swipe indicator; declining a video retry
        // leaves that chain stopped with the remaining channels not loaded.
        if (action.equalsIgnoreCase("loadChannelList")) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
