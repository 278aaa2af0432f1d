/*
 * Shows the signed-in user's subscribed sites in a three-column grid. It loads them from a remote
 * user-channel service and lets the user open a site, unsubscribe from it, or drag it to a new
 * place. onCreateView builds the RecyclerView, adapter and ItemTouchHelper and then calls
 * loadList. Clicks, popup actions and moves arrive through mItemClickListener and are passed to
 * the host through a weakly held MySiteListCallbacks. Each network action needs a signed-in
 * session, an endpoint and a non-null User, and returns without a request if any is missing.
 * Retrofit callbacks then update the adapter, hide the progress bar, show a toast or offer a retry
 * dialog.
 */
package com.torvodor.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.MySiteListAdapter;
import com.torvodor.reader.endpoint.UserChannelSvc;
import com.torvodor.reader.endpoint.UserChannelSvcApi;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.widget.helper.OnStartDragListener;
import com.torvodor.reader.lib.widget.helper.SimpleItemTouchHelperCallback;
import com.torvodor.reader.model.Site;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnStartDragListener so the adapter can hand long-pressed rows back here; they are
 * passed on to mItemTouchHelper.
 */
public class MySiteListFragment extends BaseFragment
        implements OnStartDragListener {
    private static final String TAG = MySiteListFragment.class.getSimpleName();
    private static final String SCREEN_NAME = "MySiteList";

    private RecyclerView.LayoutManager mLayoutManager;
    private ProgressBar mProgressBar;
    private MySiteListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Set by setCallbackContainer and cleared in onDetach. Every use checks both the reference and
     * get() for null, so host calls are skipped once the host is gone or detached.
     */
    private WeakReference<MySiteListCallbacks> mCallbackRef;

    /**
     * Created in onCreateView. onStartDrag depends on it, so drags can only start after the view
     * exists.
     */
    private ItemTouchHelper mItemTouchHelper;


    MySiteListAdapter.OnItemClickListener mItemClickListener = new MySiteListAdapter.OnItemClickListener() {
        public void onItemClick(View view, int position) {
            // The item is read before the host check. If no host is set, the click does nothing
            // after this line.
            Site clickedItem = mAdapter.getItem(position);
            if (mCallbackRef == null || mCallbackRef.get() == null) {
                return;
            }
            MySiteListCallbacks callbacks = mCallbackRef.get();
            callbacks.onMySiteItemClick(clickedItem, position);

            String lang = AndroidUtil.getUserLanguage(getActivity().getApplication());
            String country = AndroidUtil.getUserCountry();
        }

        public void onPopupMenuClick(View view, int position) {
            MySiteListFragment.this.showPopupMenu(view, position);
        }

        // Runs only while a host is attached. Without one, the new order is neither sent to the
        // server nor reported.
        public void onItemMove(int fromPosition, int toPosition) {
            if (mCallbackRef == null || mCallbackRef.get() == null) {
                return;
            }
            // Sends the adapter's whole current ID order, not just the two positions, so the
            // server receives the full sequence in a single request.
            List<Long> siteIDList = mAdapter.getOrderedItemIDList();
            reorderSiteChannels(siteIDList);
            MySiteListCallbacks callbacks = mCallbackRef.get();
            callbacks.onMySiteItemMove(fromPosition, toPosition);
        }
    };

    public interface MySiteListCallbacks {
        public void onMySiteItemClick(Site site, int position);

        public void onMySiteItemRemove(Site site, int position);

        public void onMySiteItemMove(int fromPosition, int toPosition);
    }

    /**
     * The cast happens while the WeakReference is built. A non-implementing object is rethrown as
     * a ClassCastException naming it. A null argument passes the cast and leaves a reference whose
     * get() is null, so host calls are skipped. If the adapter already exists, the item listener
     * is registered again here, so the order of this call and onCreateView does not matter.
     */
    public void setCallbackContainer(Object callback) {
        try {
            mCallbackRef = new WeakReference<MySiteListCallbacks>((MySiteListCallbacks) callback);
            if (mAdapter != null && mItemClickListener != null) {
                mAdapter.setOnItemClickListener(mItemClickListener);
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(callback.toString() + " must implement MySiteListCallbacks");
        }
    }

    private void showPopupMenu(View v, final int position) {
        final Site site = mAdapter.getItem(position);
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_list_item_site, popup.getMenu());
        // Relabels the menu's subscribe entry as unsubscribe for this list. Choosing it asks for
        // confirmation first and does not unsubscribe at once.
        popup.getMenu().findItem(R.id.action_subscribe).setTitle(R.string.action_unsubscribe);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returns true for the two handled entries, which marks the click as consumed. Any
                // other menu id returns false.
                switch (item.getItemId()) {
                    case R.id.action_open:
                        if (mCallbackRef != null && mCallbackRef.get() != null) {
                            MySiteListCallbacks callbacks = mCallbackRef.get();
                            callbacks.onMySiteItemClick(site, position);
                        }
                        return true;
                    case R.id.action_subscribe:
                        showUnsubscribeConfirmDialog(site, position);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Only the OK button starts the unsubscribe request. Cancel just closes the dialog, and the
     * list stays unchanged.
     */
    private void showUnsubscribeConfirmDialog(final Site site, final int position) {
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
                unsubscribeSiteChannel(site, position);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns null when the session is not signed in. Every caller checks for null and stops
     * before sending a request.
     */
    private static UserChannelSvcApi getServiceEndpoint(Context context) {
        String securedServiceUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSession session = UserSessionManager.getInstance(context).getSession();
        UserChannelSvcApi endpoint = null;
        if (session.isSignedIn()) {
            endpoint = UserChannelSvc.init(context, securedServiceUrl);
        }
        return endpoint;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Log.d(TAG, "*** onAttach()");

        Bundle bundle = getArguments();

    }

    @Override
    public void onDetach() {
        // Clearing the reference means requests still running after detach reach no host. Their
        // callbacks still check getActivity before showing toasts.
        super.onDetach();

        if (mCallbackRef != null) {
            MySiteListCallbacks callbacks = mCallbackRef.get();
        }
        mCallbackRef = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        UserSessionManager userSessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
        UserSession session = userSessionManager.getSession();

        // attachToRoot is false because the fragment's container adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_my_site_list, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Brings the progress bar forward so it draws above the grid that shares its parent.
        mProgressBar.bringToFront();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);

        // use a grid layout manager
        int spanCount = 3;
        // Three columns. The grid layout places items left to right, so position 4 sits in row 1,
        // column 1, counting from zero.
        mLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), spanCount);

        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new MySiteListAdapter(getActivity().getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        // Also registered in setCallbackContainer, so whichever of the two runs later still leaves
        // the listener in place.
        mAdapter.setOnItemClickListener(mItemClickListener);
        mAdapter.setOnStartDragListener(this);

        // Dragging is driven by this helper. onStartDrag forwards drag requests from a long press on a row
        // to it.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // Runs on each view creation, so returning to the fragment fetches the list again.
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
     * Returns early if the fragment has no activity. Every early exit after the progress bar
     * appears hides it again, so the bar never stays visible.
     */
    public void loadList() {
        if (getActivity() == null) {
            return;
        }
        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        if (!session.isSignedIn()) {
            Log.d(TAG, "*** loadList: isSignedIn? = " + session.isSignedIn());
            // A signed-out user gets an empty grid and no request.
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
        // enqueue returns at once, and the result arrives later in one of the two methods below.
        endpoint.getSiteChannelList(userId, deviceId).enqueue(new Callback<List<Site>>() {
            @Override
            public void onResponse(Response<List<Site>> response) {
                if (response.isSuccess()) {
                    // The fragment may have detached while the request ran. Without an activity,
                    // the response is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    final List<Site> sites = response.body();
                    // Adapter and view changes are posted to the UI thread through the activity.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setDataset(sites);
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // Log the error here since request failed
                    String errmsg = response.code() + " - " + response.message();
                    // Reading the error body can throw IOException. That only loses the log
                    // detail, and the toast below still shows.
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errmsg + ": " + errorBody.string());
                    } catch (IOException ex) {
                    }
                    mProgressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the site list.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                mProgressBar.setVisibility(View.GONE);
                // The tag "loadList" comes back through onRetryDialogPositiveClick, which reloads.
                // If showRetryDialog returns false, a toast is shown instead.
                boolean handled = showRetryDialog(t, "loadList");
                if (!handled) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the site list.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Reads getActivity without a null check, so it must run while attached; the dialog's OK
     * button calls it from there.
     */
    private void unsubscribeSiteChannel(final Site site, final int position) {
        UserChannelSvcApi endpoint = getServiceEndpoint(getActivity().getApplicationContext());
        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = session.getUser(getActivity().getApplicationContext());
        if (user == null) {
            return;
        }
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
        long channelId = site.getId();
        if (endpoint == null) {
            return;
        }
        endpoint.unsubscribeChannel(userId, deviceId, channelId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String result = response.body();
                    // Removes the site at its current position in the grid. The whole grid is
                    // then redrawn.
                    int index = mAdapter.getOrderedItemIDList().indexOf(Long.valueOf(site.getId()));
                    if (index >= 0) {
                        mAdapter.remove(index);
                    }
                    mAdapter.notifyDataSetChanged();

                    // the fragment may have been detached while the request was running
                    if (mCallbackRef != null && mCallbackRef.get() != null) {
                        MySiteListCallbacks callbacks = mCallbackRef.get();
                        // The host receives the position from the moment the popup opened, not the
                        // index just removed.
                        callbacks.onMySiteItemRemove(site, position);
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.msg_success_unsubscribe, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Log the error here since request failed
                    String errmsg = response.code() + " - " + response.message();
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errmsg + ": " + errorBody.string());
                    } catch (IOException ex) {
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
     * The "site" argument tells the service which kind of channel list is being reordered. The
     * outcome is only logged, so the grid keeps its local order even if the server rejects it.
     */
    private void reorderSiteChannels(List<Long> idList) {
        // Reads getActivity without a null check, so it must run while attached; onItemMove calls
        // it from there.
        Log.d(TAG, "*** reorderChannels: " + idList);
        UserChannelSvcApi endpoint = getServiceEndpoint(getActivity().getApplicationContext());
        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        User user = session.getUser(getActivity().getApplicationContext());
        if (user == null) {
            return;
        }
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
        if (endpoint == null) {
            return;
        }
        endpoint.reorderChannels(userId, deviceId, "site", idList).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                if (response.isSuccess()) {
                    String result = response.body();
                } else {
                    // Log the error here since request failed
                    String errmsg = response.code() + " - " + response.message();
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Log.e(TAG, "*** RetrofitError: " + errmsg + ": " + errorBody.string());
                    } catch (IOException ex) {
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
    public void onRetryDialogPositiveClick(String tag, Serializable... info) {
        // Matches the tag passed to showRetryDialog, ignoring case. Any other tag is ignored.
        if (tag.equalsIgnoreCase("loadList")) {
            loadList();
        }
    }

    @Override
    public void onRetryDialogNegativeClick(String tag, Serializable... info) {
        // Declining a retry for "loadList" does nothing, so the grid keeps whatever it showed
        // before.
        if (tag.equalsIgnoreCase("loadList")) {
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Passes the row to the touch helper, which then handles the drag and ends by reporting
        // the move through the adapter.
        mItemTouchHelper.startDrag(viewHolder);
    }

}
