/*
 * Shows the signed-in user's subscribed video channels in a three-column grid, where each channel
 * can be opened, unsubscribed through a popup menu and a confirmation dialog, or dragged to a new
 * position. onCreateView builds the RecyclerView, adapter and ItemTouchHelper, then calls
 * loadList, which fetches the channels from the user channel service and hands them to the
 * adapter. The adapter reports clicks, menu taps and moves back through mItemClickListener, and
 * these lead to openChannel, showPopupMenu or reorderChannels. Each network method needs a
 * signed-in session, a non-null user and a service endpoint, and returns without a request when
 * one is missing. Results arrive later in Retrofit callbacks, so the fragment may be detached by
 * then.
 */
package com.torvodor.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.MyVideoChannelListAdapter;
import com.torvodor.reader.endpoint.UserChannelSvc;
import com.torvodor.reader.endpoint.UserChannelSvcApi;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.widget.helper.OnStartDragListener;
import com.torvodor.reader.lib.widget.helper.SimpleItemTouchHelperCallback;
import com.torvodor.reader.model.Channel;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnStartDragListener so the adapter can ask the fragment to start a drag, which is
 * then passed on to mItemTouchHelper.
 */
public class MyVideoChannelListFragment extends BaseFragment implements OnStartDragListener {

    private static final String TAG = MyVideoChannelListFragment.class.getSimpleName();
    private static final String SCREEN_NAME = "MyVideoChannelList";

    protected ProgressBar mProgressBar;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Created in onCreateView; onStartDrag uses it, so drags can only start after the view exists.
     */
    protected ItemTouchHelper mItemTouchHelper;

    /**
     * Created in onCreateView; loadList, the click listener and the service callbacks all use it,
     * so they rely on the view having been created first.
     */
    private MyVideoChannelListAdapter mAdapter;

    /**
     * The adapter calls this for taps, overflow menu taps and finished moves; positions refer to
     * the adapter's current order.
     */
    MyVideoChannelListAdapter.OnItemClickListener mItemClickListener = new MyVideoChannelListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Channel item = mAdapter.getItem(position);
            openChannel(item);
        }

        @Override
        public void onPopupMenuClick(View view, int position) {
            showPopupMenu(view, position);
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // The from and to positions are not used: each move sends the adapter's whole current
            // id order, so the server always receives the complete sequence rather than a single
            // swap.
            List<Long> orderedIds = mAdapter.getOrderedItemIDList();
            reorderChannels(orderedIds);
        }
    };

    protected void openChannel(Channel channel) {
        // A null channel is ignored, so a tap on a position with no item starts nothing.
        if (channel == null) return;

        Intent intent = new Intent(getActivity().getApplicationContext(), VideoListActivity.class);
        // The channel goes in under the "data" key, which the receiving activity has to read with
        // the same key.
        intent.putExtra("data", channel);
        startActivity(intent);
    }

    protected void showPopupMenu(View v, final int position) {
        final Channel channel = mAdapter.getItem(position);
        //creating a popup menu
        PopupMenu popup = new PopupMenu(getActivity(), v);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.popup_menu_list_item_channel, popup.getMenu());
        // The shared channel menu has a subscribe entry; in this list of the user's own channels
        // it is retitled so that it reads as unsubscribe, and its id still routes to the
        // confirmation dialog.
        popup.getMenu().findItem(R.id.action_subscribe).setTitle(R.string.action_unsubscribe);
        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_open:
                        openChannel(channel);
                        return true;
                    case R.id.action_subscribe:
                        // The position captured when the menu opened is passed along, although the
                        // later removal searches by channel id instead.
                        showUnsubcribeConfirmDialog(channel, position);
                        return true;
                    default:
                }
                // Unknown item ids return false so the menu system can handle them elsewhere.
                return false;
            }
        });
        //displaying the popup
        popup.show();
    }

    private void showUnsubcribeConfirmDialog(final Channel channel, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_message_confirm_delete);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling only closes the dialog; no request is sent.
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The unsubscribe request is sent only after the user confirms.
                unsubscribeChannel(channel, position);
            }
        });

        // Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns null when no one is signed in, so every caller must check the result before
     * enqueuing a request.
     */
    protected static UserChannelSvcApi getServiceEndpoint(Context context) {
        final String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        boolean isSignedIn = UserSessionManager.getInstance(context).getSession().isSignedIn();
        if (isSignedIn) {
            return UserChannelSvc.init(context, serviceUrl);
        } else {
            return null;
        }
    }

    public MyVideoChannelListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d(SCREEN_NAME, "*** onAttach()");

        Bundle bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();

        View root = inflater.inflate(R.layout.fragment_my_video_channel_list, container, false);

        mProgressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        // Keeps the spinner drawn above the grid, which shares the same layout.
        mProgressBar.bringToFront();

        mRecyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);

        // Tells RecyclerView that content changes do not resize the view itself, so it can skip a
        // full layout pass on updates.
        mRecyclerView.setHasFixedSize(true);

        // Three columns: for example, seven channels fill two full rows and one item on a third
        // row.
        mLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 3);

        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MyVideoChannelListAdapter(getActivity().getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(mItemClickListener);
        mAdapter.setOnStartDragListener(this);

        // The callback forwards drag gestures to the adapter, which reorders its items and then
        // reports the move through onItemMove.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // Runs each time the view is created, so returning to this screen fetches a fresh list.
        loadList();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getTracker().setCurrentScreen(getActivity(), SCREEN_NAME, null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void loadList() {
        // The fragment may not be attached, for example when a retry arrives late, and the
        // application context below needs an activity.
        if (getActivity() == null) {
            return;
        }

        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        if (!session.isSignedIn()) {
            Log.d(TAG, "*** loadList: isSignedIn? = " + session.isSignedIn());
            // When signed out, the grid is emptied instead of showing an earlier user's channels.
            mAdapter.clearAll();
            mProgressBar.setVisibility(View.GONE);
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);

        // Each early exit below hides the spinner that was just shown, so it never stays visible
        // without a pending request.
        final UserChannelSvcApi svc = getServiceEndpoint(getActivity().getApplicationContext());
        final User user = session.getUser(getActivity().getApplicationContext());
        if (user == null) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
        if (svc == null) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }
        // Requests only channels of the "video" type; enqueue runs the call asynchronously and
        // delivers the result to the callback.
        svc.getChannelList(userId, deviceId, "video").enqueue(new Callback<List<Channel>>() {
            @Override
            public void onResponse(Response<List<Channel>> response) {
                if (response.isSuccess()) {

                    // The fragment can detach while the request is pending; without this check the
                    // getActivity call below would throw.
                    if (getActivity() == null) {
                        return;
                    }

                    final List<Channel> channels = response.body();
                    // The adapter update is posted to the main thread because views may only be
                    // changed there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setDataset(channels);
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    String errorMessage = response.code() + " - " + response.message();
                    try {
                        ResponseBody responseBody = response.errorBody();
                        // Reading the error body can fail with IOException; that is ignored so
                        // that the spinner is still hidden and the toast is still shown.
                        Log.e(TAG, "*** RetrofitError: " + errorMessage + ": " + responseBody.string());
                    } catch (IOException e) {
                        // do nothing
                    }

                    mProgressBar.setVisibility(View.GONE);

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the channel list.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                mProgressBar.setVisibility(View.GONE);
                // When showRetryDialog handles the failure under the "loadList" command, the toast
                // is skipped; choosing retry later comes back through onRetryDialogPositiveClick
                // with the same command.
                if (showRetryDialog(t, "loadList")) {
                    return;
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the channel list.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Expects a non-null channel; channel.getId is read before any request is made.
     */
    protected void unsubscribeChannel(Channel channel, final int position) {
        final UserChannelSvcApi svc = getServiceEndpoint(getActivity().getApplicationContext());

        final User user = UserSessionManager.getInstance(getActivity().getApplicationContext()).
                getSession().getUser(getActivity().getApplicationContext());
        if (user == null) return;
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
        // Kept final so the callback can find the row by id after the request completes.
        final long channelId = channel.getId();

        if (svc == null) {
            return;
        }
        svc.unsubscribeChannel(userId, deviceId, channelId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String result = response.body();

                    // The row is removed only after the server confirms. On any failure the local
                    // list stays as it was.
                    // The row is looked up by channel id, since the list may have been reordered
                    // or reloaded while the request was pending.
                    for (int i = 0; i < mAdapter.getItemCount(); i++) {
                        Channel current = mAdapter.getItem(i);
                        if (current != null && current.getId() == channelId) {
                            mAdapter.remove(i);
                            break;
                        }
                    }
                    // Refreshes the whole grid after the removal, whether or not a row matched.
                    mAdapter.notifyDataSetChanged();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_success_unsubscribe, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String errorMessage = response.code() + " - " + response.message();
                    try {
                        ResponseBody responseBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorMessage + ": " + responseBody.string());
                    } catch (IOException e) {
                        // do nothing
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Changes nothing locally; the adapter already shows the new order. Server errors are only
     * logged, so the server's order can differ from the screen until the next loadList.
     */
    protected void reorderChannels(List<Long> orderedIds) {
        Log.d(TAG, "*** reorderChannels: " + orderedIds);
        final UserChannelSvcApi svc = getServiceEndpoint(getActivity().getApplicationContext());

        final User user = UserSessionManager.getInstance(getActivity().getApplicationContext()).
                getSession().getUser(getActivity().getApplicationContext());
        if (user == null) return;
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        if (svc == null) {
            return;
        }
        // Uses the same "video" type as loadList, so only that channel list is reordered.
        svc.reorderChannels(userId, deviceId, "video", orderedIds).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String result = response.body();
                } else {
                    String errorMessage = response.code() + " - " + response.message();
                    try {
                        ResponseBody responseBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorMessage + ": " + responseBody.string());
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
            }
        });
    }

    @Override
    public void onRetryDialogPositiveClick(String cmd, Serializable... args) {
        // Matched without regard to case against the command given to showRetryDialog; loadList is
        // the only command that is retried.
        if (cmd.equalsIgnoreCase("loadList")) {
            loadList();
        }
    }

    @Override
    public void onRetryDialogNegativeClick(String cmd, Serializable... args) {
        // Declining a retry leaves the list as it is; the spinner was already hidden in onFailure.
        if (cmd.equalsIgnoreCase("loadList")) {
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // The adapter calls this, for example from a drag handle, and ItemTouchHelper then moves
        // the row under the finger.
        mItemTouchHelper.startDrag(holder);
    }

}
