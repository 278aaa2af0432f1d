/*
 * Shows the signed-in user's purchases in a RecyclerView. onCreateView builds the list and its
 * adapter, and onActivityCreated then calls loadPurchaseHistory; the parent profile screen calls
 * it again on refresh. A load builds the purchase endpoint only for a signed-in session and
 * otherwise empties the list. A successful response replaces the adapter's data, while an error is
 * logged and, if the fragment is still attached, shown as a toast.
 */
package com.torvodor.reader.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.adapter.MyPurchaseHistoryAdapter;
import com.torvodor.reader.endpoint.PurchaseSvc;
import com.torvodor.reader.endpoint.PurchaseSvcApi;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.widget.SimpleDividerItemDecoration;
import com.torvodor.reader.model.UserPurchase;

import java.io.IOException;
import java.util.List;

import retrofit2.Callback;
import retrofit2.Response;

public class MyPurchaseHistoryFragment extends BaseFragment {

    private static final String TAG = MyPurchaseHistoryFragment.class.getSimpleName();

    private static final String SCREEN_NAME = "MyPurchaseHistory";

    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private MyPurchaseHistoryAdapter mAdapter;

    private TextView mTextViewDescription;

    private View mScreenWait;
    private View mScreenMain;

    /**
     * Item clicks only write a log line.
     */
    MyPurchaseHistoryAdapter.OnItemClickListener mItemClickListener = new MyPurchaseHistoryAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View itemView, int position) {
            Log.d(TAG, "button clicked.");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_purchase_history, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Raises the progress bar above its siblings so the list cannot cover it.
        mProgressBar.bringToFront();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getResources().getDrawable(R.drawable.line_divider)));
        // The list does not start nested scrolling, so scroll gestures are not passed on to a
        // scrolling parent.
        mRecyclerView.setNestedScrollingEnabled(false);
        // Tells RecyclerView that changes to item content will not resize the list itself.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MyPurchaseHistoryAdapter(getActivity().getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(mItemClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads here rather than in onCreateView because the load needs getActivity() and the
        // adapter created above.
        loadPurchaseHistory();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Returns null for a signed-out session, which callers treat as "nothing to show". It uses the
     * secured service URL, unlike the profile screen's language update.
     */
    private static PurchaseSvcApi getPurchaseServiceEndpoint(Context context) {
        PurchaseSvcApi api = null;
        String apiBaseUrl = AndroidUtil.getSecuredServiceUrl(context);
        UserSessionManager sessionManager = UserSessionManager.getInstance(context);
        UserSession session = sessionManager.getSession();
        if (session.isSignedIn()) {
            api = PurchaseSvc.init(context, apiBaseUrl);
        }
        return api;
    }

    public void loadPurchaseHistory() {
        Log.d(TAG, "*** loadPurchaseHistory");

        PurchaseSvcApi api = getPurchaseServiceEndpoint(getActivity().getApplication());
        // A null endpoint means signed out, so any earlier purchases are cleared from the list.
        if (api == null) {
            mAdapter.clearAll();
            return;
        }

        UserSessionManager sessionManager = UserSessionManager.getInstance(getActivity().getApplication());
        UserSession session = sessionManager.getSession();
        if (!session.isSignedIn()) {
            mAdapter.clearAll();
            return;
        }

        // The user id comes from User itself, while the device id comes from its device record.
        User user = session.getUser(getActivity().getApplication());
        final Long userId = user.getId();
        final String deviceId = user.getUserDevice().getDeviceId();

        Log.d(TAG, String.format("*** userId = %s, deviceId = %s", userId, deviceId));

        api.getPurchaseHistory(userId, deviceId).enqueue(new Callback<List<UserPurchase>>() {
            @Override
            public void onResponse(Response<List<UserPurchase>> response) {
                if (response.isSuccess()) {
                    List<UserPurchase> items = response.body();
                    // Replaces the whole list with the response body.
                    mAdapter.setDataset(items);
                } else {
                    String errorMessage = response.code() + " - " + response.message();
                    try {
                        String decodedString = response.errorBody().string();
                        Log.e(TAG, "*** RetrofitError: " + errorMessage + ": " + decodedString);
                    } catch (IOException e) {
                    }

                    // The response can arrive after the fragment has detached; without an activity
                    // there is no context for the toast, so it is skipped.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Unable to fetch the purchase history: " + errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                // The same detach guard as above, for network or conversion failures.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Unable to fetch the purchase history.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
