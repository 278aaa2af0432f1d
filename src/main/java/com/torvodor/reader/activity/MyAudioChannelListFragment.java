/*
 * Lists the signed-in user's subscribed audio channels in a three-column grid, fetched from a
 * user-channel service, and lets the user open, unsubscribe from, or drag to reorder them. Taps,
 * popup menus and moves reach this fragment through mItemClickListener, which the adapter calls.
 * Unsubscribing goes through a confirmation dialog and then a server call; the row is removed only
 * after the server replies with success. A move sends the adapter's whole ordered ID list to the
 * server. Each network action first needs a signed-in session, a user and an endpoint; without
 * them it returns without sending a request.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.MyAudioChannelListAdapter;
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

public class MyAudioChannelListFragment extends BaseFragment implements OnStartDragListener {
    /**
     * Passed to the analytics tracker in onResume and used as the log tag in onAttach.
     */
    private static final String SCREEN_NAME = "MyAudioChannelList";

    private static final String TAG = MyAudioChannelListFragment.class.getSimpleName();

    protected RecyclerView mRecyclerView;
    private MyAudioChannelListAdapter mAdapter;
    protected ProgressBar mProgressBar;

    protected RecyclerView.LayoutManager mLayoutManager;

    /**
     * Created in onCreateView. onStartDrag uses it, so drags can start only once the view exists.
     */
    protected ItemTouchHelper mItemTouchHelper;

    MyAudioChannelListAdapter.OnItemClickListener mItemClickListener = new MyAudioChannelListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Channel channel = mAdapter.getItem(position);
            openChannel(channel);
        }

        @Override
        public void onPopupMenuClick(View view, int position) {
            showPopupMenu(view, position);
        }

        // Both positions are ignored. The request carries every ID in the adapter's current order,
        // not the single move.
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            List<Long> idList = mAdapter.getOrderedItemIDList();
            reorderChannels(idList);
        }
    };

    protected void openChannel(Channel channel) {
        // The whole Channel goes to the next screen as the "data" extra.
        if (channel == null) return;

        Intent intent = new Intent(getActivity().getApplicationContext(), AudioListActivity.class);
        intent.putExtra("data", channel);
        startActivity(intent);
    }

    /**
     * The menu resource's subscribe item is retitled to read as unsubscribe. Choosing it opens a
     * confirmation dialog instead of acting at once.
     */
    protected void showPopupMenu(View view, final int position) {
        final Channel channel = mAdapter.getItem(position);
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_list_item_channel, popupMenu.getMenu());

        Menu menu = popupMenu.getMenu();
        MenuItem item = menu.findItem(R.id.action_subscribe);
        item.setTitle(R.string.action_unsubscribe);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_open:
                        openChannel(channel);
                        return true;
                    case R.id.action_subscribe:
                        // The position is captured when the menu opens. The row removed once the
                        // server confirms is looked up by channel ID instead.
                        showUnsubcribeConfirmDialog(channel, position);
                        return true;
                    // Unknown items return false, so the menu's default handling applies.
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * Cancel only dismisses the dialog. OK starts the server call, and only that call's success
     * changes the list.
     */
    private void showUnsubcribeConfirmDialog(final Channel channel, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.dialog_message_confirm_delete);

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unsubscribeChannel(channel, position);
            }
        });

        builder.create().show();
    }

    /**
     * Returns null when the session is not signed in. Every caller in this fragment checks for
     * null before sending a request.
     */
    protected static UserChannelSvcApi getServiceEndpoint(Context context) {
        UserChannelSvcApi endpoint;

        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);

        UserSession session = UserSessionManager.getInstance(context).getSession();
        if (session.isSignedIn()) {
            endpoint = UserChannelSvc.init(context, serviceUrl);
        } else {
            endpoint = null;
        }

        return endpoint;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(SCREEN_NAME, "*** onAttach()");

        getArguments();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        View view = inflater.inflate(R.layout.fragment_my_video_channel_list, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Raises the progress bar to the top of its siblings' drawing order so it shows over the
        // list.
        mProgressBar.bringToFront();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // use a grid layout manager with three columns
        mLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 3);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MyAudioChannelListAdapter(getActivity().getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(mItemClickListener);
        mAdapter.setOnStartDragListener(this);
        // The touch callback is built around the adapter. The adapter can begin a drag through
        // onStartDrag, which hands the row to this helper.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // Loading starts here, so the list is fetched again each time the view is recreated.
        loadList();

        return view;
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

    /**
     * The guards run in order. With no activity, nothing happens. When signed out, the list is
     * cleared and the spinner hidden. With no user or no endpoint, only the spinner is hidden.
     * Only when all checks pass does the spinner stay visible until the callback runs. The request
     * asks for the "audio" kind of channel list.
     */
    public void loadList() {
        if (getActivity() == null) {
            return;
        }

        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        if (!session.isSignedIn()) {
            Log.d(TAG, "*** loadList: isSignedIn? = " + session.isSignedIn());
            mAdapter.clearAll();
            mProgressBar.setVisibility(View.GONE);
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);

        UserChannelSvcApi endpoint = getServiceEndpoint(getActivity().getApplicationContext());
        User user = session.getUser(getActivity().getApplicationContext());
        if (user == null) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }

        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
        if (endpoint == null) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }

        endpoint.getChannelList(userId, deviceId, "audio").enqueue(new Callback<List<Channel>>() {
            @Override
            public void onResponse(Response<List<Channel>> response) {
                // On an HTTP error, the status and error body are logged. An IOException while
                // reading the body is ignored, so the spinner is still hidden and the toast still
                // shown.
                if (response.isSuccess() == false) {
                    String errorMessage = response.code() + " - " + response.message();

                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorMessage + ": " + errorBody.string());
                    } catch (IOException e) {
                    }

                    mProgressBar.setVisibility(View.GONE);
                    if (getActivity() != null) Toast.makeText(getActivity(), "Unable to fetch the channel list.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The activity is checked again because the reply can arrive after the fragment
                // has detached, and runOnUiThread needs an activity.
                if (getActivity() == null) {
                    return;
                }

                final List<Channel> channels = response.body();

                // To update the view, it should have been run on UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setDataset(channels);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                // On a transport failure, the spinner is hidden before anything else, so it never
                // stays up whichever way the failure is reported.
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                mProgressBar.setVisibility(View.GONE);

                // BaseFragment's showRetryDialog is given the tag "loadList". If it returns true,
                // the retry dialog takes over and the toast is skipped. onRetryDialogPositiveClick
                // matches that tag to reload.
                if (showRetryDialog(t, "loadList")) {
                    return;
                }
                else if (getActivity() != null) Toast.makeText(getActivity(), "Unable to fetch the channel list.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void unsubscribeChannel(final Channel channel, final int position) {
        UserChannelSvcApi endpoint = getServiceEndpoint(getActivity().getApplicationContext());
        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = session.getUser(getActivity().getApplicationContext());

        // Nothing is sent and nothing is shown when signed out or when there is no user.
        if (endpoint == null || user == null) {
            return;
        }

        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
        final long channelId = channel.getId();

        endpoint.unsubscribeChannel(userId, deviceId, channelId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess() == false) {
                    String errorMessage = response.code() + " - " + response.message();

                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorMessage + ": " + errorBody.string());
                    } catch (IOException e) {
                    }

                    if (getActivity() != null) Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();

                    return;
                }

                String message = response.body();

                // The search stops at the first matching ID. If no row has the ID, for example
                // because the list was reloaded without it, nothing is removed but the success
                // toast still appears.
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    if (mAdapter.getItem(i).getId() == channelId) {
                        mAdapter.remove(i);
                        break;
                    }
                }
                // Redraws the whole grid after the removal.
                mAdapter.notifyDataSetChanged();

                if (getActivity() != null) Toast.makeText(getActivity(), R.string.msg_success_unsubscribe, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                if (getActivity() != null) Toast.makeText(getActivity(), R.string.msg_fail_unsubscribe, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * No result is waited for. Errors are only logged, and this method does not undo the local
     * move, so the local and server orders can differ until the next load.
     */
    protected void reorderChannels(final List<Long> channelIdList) {
        Log.d(TAG, "*** reorderChannels: " + channelIdList);
        UserChannelSvcApi endpoint = getServiceEndpoint(getActivity().getApplicationContext());
        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = session.getUser(getActivity().getApplicationContext());
        if (user == null) return;
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        if (endpoint == null) {
            return;
        }

        // Uses the same "audio" kind as loadList, so the order applies to the same list that was
        // fetched.
        endpoint.reorderChannels(userId, deviceId, "audio", channelIdList).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess() == false) {
                    String errorMessage = response.code() + " - " + response.message();

                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errorMessage + ": " + errorBody.string());
                    } catch (IOException e) {
                    }
                    return;
                }

                String message = response.body();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
            }
        });
    }

    @Override
    public void onRetryDialogPositiveClick(String tag, Serializable... args) {
        if (tag.equalsIgnoreCase("loadList")) {
            loadList();
        }
    }

    @Override
    public void onRetryDialogNegativeClick(String tag, Serializable... args) {
        tag.equalsIgnoreCase("loadList");
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // The adapter calls this, because it was registered through setOnStartDragListener, to
        // start dragging a row with the shared helper.
        mItemTouchHelper.startDrag(viewHolder);
    }
}
