/*
 * Shows a pull-to-refresh, endlessly scrolling list of sites for one category under a banner
 * header, and lets the user open a site or subscribe to it. changeCategory stores the category,
 * clears the list through loadList() and loads the header. Pages are fetched in
 * onLoadMoreRequested, the callback this fragment registers with the endless adapter, which asks
 * Retrofit for PAGE_LIMIT sites at the current offset and appends them. mClearCount is shared
 * between each clear and each request, so replies to a superseded request are dropped. Subscribing
 * needs a signed-in session: otherwise the sign-in screen is opened and onActivityResult completes
 * the change, while offline states and failures go through retry dialogs and roll back the site's
 * subscribed flag.
 */
package com.torvodor.reader.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.reader.R;
import com.torvodor.reader.adapter.SiteListAdapter;
import com.torvodor.reader.endpoint.SiteSvc;
import com.torvodor.reader.endpoint.SiteSvcApi;
import com.torvodor.reader.endpoint.UserChannelSvc;
import com.torvodor.reader.endpoint.UserChannelSvcApi;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.CallableTask;
import com.torvodor.reader.lib.util.TaskCallback;
import com.torvodor.reader.lib.widget.SpaceDividerItemDecoration;
import com.torvodor.reader.lib.widget.endless.EndlessRecyclerViewAdapter;
import com.torvodor.reader.model.Banner;
import com.torvodor.reader.model.Category;
import com.torvodor.reader.model.Site;
import com.torvodor.reader.model.UserChannel;
import com.torvodor.reader.view.BannerControlUtil;
import com.torvodor.reader.view.HeaderPagerView;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SiteListFragment extends BaseFragment
      implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener, HeaderPagerView.OnHeaderPageListener {

    /**
     * Screen name reported to the analytics tracker in onResume.
     */
    public static final String SCREEN_NAME = "SiteList";

    /**
     * Bundle key under which a Serializable Category is passed in; onCreateView reads it and
     * starts loading for that category.
     */
    public static final String ARG_CATEGORY = "category";

    public static final String ARG_IMAGE_RES = "image_source";

    /**
     * Request code used both when starting the sign-in screen and when matching its result in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_SIGN_IN = 20;

    /**
     * Page size sent with each list request; a reply shorter than this marks the end of the list.
     */
    private static final int PAGE_LIMIT = 20;

    private static final String TAG = SiteListFragment.class.getSimpleName();

    private ProgressBar mProgressBar;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mListView;

    private SiteListAdapter mAdapter;

    private EndlessRecyclerViewAdapter mEndlessAdapter;

    /**
     * True while a swipe gesture started the reload, so the endless adapter's loading row is
     * hidden in favour of the swipe spinner; reset after each reply or failure.
     */
    private boolean mIsPullToRefresh;

    /**
     * Category whose sites are shown; onLoadMoreRequested passes it to loadList(Category) and a
     * successful reply stores it again.
     */
    private Category mCategory = null;

    /**
     * Counts the clears of the list, so a page asked for before the last one is dropped.
     */
    private int mClearCount;

    /**
     * A swipe sets the pull flag before loadList() so that the next page request sees it and hides
     * the loading row.
     */
    private SwipeRefreshLayout.OnRefreshListener mSwipeOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            mIsPullToRefresh = true;
            loadList();
        }
    };

    /**
     * Handles taps on a row, on its subscribe toggle and on its search button.
     */
    SiteListAdapter.OnItemClickListener mItemClickListener = new SiteListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Row positions that hold no site, such as the header or footer rows, give null and
            // are ignored.
            Site site = mAdapter.getItem(position);
            if (site == null) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            // Opens the site in the web view screen, passing the site itself and its language.
            Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
            intent.putExtra("pageLanguage", site.getLanguage());
            intent.putExtra("site", site);
            startActivity(intent);

            String userLanguage = AndroidUtil.getUserLanguage(getActivity().getApplicationContext());
            String userCountry = AndroidUtil.getUserCountry();

        }

        @Override
        public void onSubscriptionButtonClick(View view, int position, boolean checked) {
            // checked is the toggle's new state: true asks to subscribe, false to unsubscribe.
            Log.d(TAG, "*** subscription item position = " + position + ", checked = " + checked);
            final Site site = mAdapter.getItem(position);
            // Unsubscribing always asks for confirmation first; the dialog either calls the server
            // or sets the flag back.
            if (checked == false) {
                // Unsubscribe:
                showUnsubscribeConfirmDialog(site);
                return;
            }

            try {
                UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
                // Offline: a signed-in user gets a retry dialog that saves the subscription later,
                // a signed-out one a retry dialog that opens sign-in.
                if (AndroidUtil.isNetworkOnline(getActivity().getApplicationContext()) == false) {
                    if (session.isSignedIn()) {
                        showSubscribeRetryDialog("save", position,  site, checked);
                    } else {
                        showSubscribeRetryDialog("login", position,  site, checked);
                    }
                } else {
                    if (session != null && session.isSignedIn()) {
                        subscribeSiteChannel(site, checked, false);
                    } else {
                        // Not signed in: the row position travels to the sign-in screen and comes
                        // back in the result intent, so onActivityResult can find the same site.
                        Intent intent = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                        intent.putExtra("position", position);
                        getActivity().startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }


        @Override
        public void onSearchButtonClick(View view, int position) {
            // Opens the web view without a site, with English as the page language.
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("pageLanguage", "en");
            startActivity(intent);
        }

    };


    /**
     * Builds the site API client for the current session; signed-in sessions use the init variant
     * with the extra true flag.
     */
    private static SiteSvcApi getSiteServiceEndpoint(Context context) {
        SiteSvcApi siteSvcApi = null;
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        if (UserSessionManager.getInstance(context).getSession().isSignedIn()) {
            siteSvcApi = SiteSvc.init(context, serviceUrl, true);
        } else {
            siteSvcApi = SiteSvc.init(context, serviceUrl);
        }

        return siteSvcApi;
    }

    /**
     * Returns null when nobody is signed in, and callers treat null as "do nothing".
     */
    private static UserChannelSvcApi getSubscriptionServiceEndpoint(Context context) {
        UserChannelSvcApi subscriptionSvc = null;
        String serviceUrl = AndroidUtil.getSecuredServiceUrl(context);
        if (UserSessionManager.getInstance(context).getSession().isSignedIn()) {
            subscriptionSvc = UserChannelSvc.init(context, serviceUrl);
        }
        return subscriptionSvc;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the views: the site adapter sits inside an endless wrapper that shows item_loading
        // as its pending row and calls back into this fragment for more pages.
        View view = inflater.inflate(R.layout.fragment_site_list, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressBar.bringToFront();

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeOnRefreshListener);
        mSwipeRefreshLayout.setRefreshing(false);
        mListView = (RecyclerView) view.findViewById(R.id.listView);
        // Adds 20 units of spacing between rows.
        mListView.addItemDecoration(new SpaceDividerItemDecoration(20));

        mListView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mListView.setLayoutManager(layoutManager);

        mAdapter = new SiteListAdapter(getActivity().getApplicationContext());
        mEndlessAdapter = new EndlessRecyclerViewAdapter(getActivity().getApplicationContext(), mAdapter, this, R.layout.item_loading, true);
        mListView.setAdapter(mEndlessAdapter);

        mAdapter.setOnItemClickListener(mItemClickListener);
        mAdapter.setOnHeaderPageListener(this);
        // Header and footer rows are enabled here; loadList(Category) subtracts these two rows
        // when it computes the page offset.
        mAdapter.setHeader(true);
        mAdapter.setFooter(true);

        // The wrapper starts with no more data signalled; loading starts only when changeCategory
        // clears the list and restarts appending.
        mEndlessAdapter.onDataReady(false);

        mListView.setFocusable(false);

        this.mCategory = null;
        // Without arguments or without a category, nothing is loaded until a caller invokes
        // changeCategory.
        Bundle args = getArguments();
        if (args != null) {
            if (args.get(ARG_CATEGORY) != null) {
                mCategory = (Category)args.getSerializable(ARG_CATEGORY);
            } else {
                mCategory = null;
            }
            if (mCategory != null) {
                changeCategory(mCategory);
            }
        }

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * mCategory must be set before changeHeaderView, which reads the category's code from it.
     */
    public void changeCategory(Category category) {
        this.mCategory = category;
        loadList();
        changeHeaderView(category.getImageResourceUrl());
    }

    /**
     * Uses the category code as the key for banner selection, with the given image as the fallback
     * header.
     */
    private void changeHeaderView(String imageUrl) {
        loadHeader(mCategory.getCode(), imageUrl);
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
        // Reports this screen to the tracker each time the fragment becomes visible again.
        getTracker().setCurrentScreen(getActivity(), SCREEN_NAME, null);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "*** onPause()");
        // Hides the progress bar so it is not left showing when the fragment comes back.
        mProgressBar.setVisibility(View.GONE);


    }

    /**
     * Each request for another page fetches the next slice for the current category.
     */
    @Override
    public void onLoadMoreRequested() {
        loadList(mCategory);
    }

    /**
     * Restarts the list from the first page; the actual fetch happens in loadList(Category),
     * reached through onLoadMoreRequested.
     */
    public void loadList() {

        Log.d(TAG, "********************** loadList");
        // Clear the list and let the endless adapter request the first page again
        mAdapter.clearAll();
        // Bumping the counter invalidates every request already in flight, since each compares its
        // own snapshot on reply.
        mClearCount++;

        mEndlessAdapter.restartAppending();
    }

    /**
     * Fetches one page for the given category at the offset of the sites already shown and appends
     * it when the reply arrives.
     */
    public void loadList(final Category category) {
        if (getActivity() == null) {
            return;
        }

        SiteSvcApi siteSvcApi = getSiteServiceEndpoint(getActivity().getApplicationContext());
        if (siteSvcApi == null) {
            return;
        }

        // During a pull-to-refresh the swipe spinner already shows progress, so the endless
        // loading row is kept invisible.
        if (mIsPullToRefresh) {
            mEndlessAdapter.setPendingViewVisibility(View.INVISIBLE);
        } else {
            mEndlessAdapter.setPendingViewVisibility(View.VISIBLE);
        }

        // Signed-in users send their user id and device id with the request; otherwise both stay
        // null.
        UserSession session = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
        Long userId = null;
        String deviceId = null;
        boolean signedIn = session.isSignedIn();
        if (signedIn == true) {
            User user = session.getUser(getActivity().getApplicationContext());
            if (user != null) {
                userId = user.getId();
                deviceId = user.getUserDevice().getDeviceId();
            }
        }

        // Country and language of the device go with each request.
        String userCountry = AndroidUtil.getUserCountry();
        String userLanguage = AndroidUtil.getUserLanguage(getActivity().getApplicationContext());

        Long categoryId = category.getId();
        Log.d(TAG, "*** userId = " + userId + ", deviceId = " + deviceId + ", category: id = " + category.getId() + ", code = " + category.getCode());

        Call<List<Site>> siteCall = null;

        // The adapter count includes the header and footer rows
        int offset = mAdapter.getItemCount() - 2;
        // For example, with one page of 20 sites plus header and footer the count is 22 and the
        // next request uses offset 20; an empty list gives offset 0.
        Log.d(TAG, "*** onLoadMoreRequested: before offset = " + offset);

        // Category id 0 requests the unfiltered site list; any other id filters by that category.
        if (categoryId == 0) {
            siteCall = siteSvcApi.getSiteList(userId, deviceId, userCountry, userLanguage, PAGE_LIMIT, offset);
        } else {
            siteCall = siteSvcApi.findByCategoryId(userId, deviceId, userCountry, userLanguage, categoryId, PAGE_LIMIT, offset);
        }
        if (siteCall == null) {
            return;
        }

        // Snapshot of the clear counter. If loadList() runs while this request is in flight, say 3
        // becomes 4, the reply carries 3 and is thrown away.
        final int clearCount = mClearCount;
        siteCall.enqueue(new Callback<List<Site>>() {
            @Override
            public void onResponse(Response<List<Site>> response) {
                if (response.isSuccess()) {
                    List<Site> sites = response.body();
                    // A reply that arrives after the fragment is detached, or the list cleared
                    // again (two reloads at once would show each site twice), is dropped.
                    if (getActivity() == null || clearCount != mClearCount) {
                        return;
                    }

                    mAdapter.addItemList(sites);

                    int cnt = mAdapter.getItemCount();
                    Log.d(TAG, "*** onLoadMoreRequested: result size = " + sites.size() + ", after item count = " + cnt);

                    // A short page ends the list: 13 sites below the limit of 20 stop further
                    // requests, while exactly 20 keeps the loading row for another page.
                    if (sites.size() < PAGE_LIMIT) {
                        mEndlessAdapter.onDataReady(false);
                    } else {
                        mEndlessAdapter.onDataReady(true);
                    }

                    mSwipeRefreshLayout.setRefreshing(false);

                    // The category is stored only once its page has arrived.
                    mCategory = category;

                } else {
                    int code = response.code();
                    String errorSummary = code + " - " + response.message();
                    // The body is read only for the log; an IOException while reading it leaves it
                    // null.
                    String errorBody = null;
                    try {
                        errorBody = response.errorBody().string();
                        Log.e(TAG, "*** RetrofitError: " + errorSummary + ": " + errorBody);
                    } catch (IOException e) {
                    }

                    // When the base class shows a retry dialog it owns the outcome, and its
                    // buttons come back through onRetryDialogPositiveClick or
                    // onRetryDialogNegativeClick with the tag "loadList".
                    if (showRetryDialog(code, response.message(), errorBody, "loadList", category)) {
                        return;
                    }

                    mSwipeRefreshLayout.setRefreshing(false);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Unable to fetch the site list.", Toast.LENGTH_SHORT).show();
                    }
                }

                // Cleared after every reply that is handled, so a later scroll-driven load shows
                // the loading row again.
                mIsPullToRefresh = false;
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);

                // Same retry route as an error reply; when no dialog is shown, a toast reports the
                // failure.
                if (showRetryDialog(t, "loadList", category)) {
                    return;
                }

                // The loading row and spinner are stopped only when nothing is listed; with sites
                // already shown the endless state is left as it was.
                if (mAdapter.getBasicItemCount() == 0) {
                    mEndlessAdapter.onDataReady(false);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the site list.", Toast.LENGTH_SHORT).show();
                }

                mIsPullToRefresh = false;
            }
        });
    }

    /**
     * Sends a subscribe or unsubscribe for one site and, when the reply arrives, sets the site's
     * flag to the outcome and refreshes the rows. isFirstSignIn reloads the list after a
     * subscription made right after sign-in.
     */
    private void subscribeSiteChannel(final Site site, final boolean subscribe, final boolean isFirstSignIn) {
        UserChannelSvcApi subscriptionSvcApi = getSubscriptionServiceEndpoint(getActivity().getApplicationContext());

        User user = UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession().getUser(getActivity().getApplicationContext());
        if (user == null) {
            return;
        }

        // The user's id serves both as the path user and as the owner in the UserChannel body.
        long siteUserId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();

        long siteId = site.getId();
        final UserChannel userChannel = new UserChannel();
        userChannel.setUserId(siteUserId);
        userChannel.setChannelId(siteId);
        userChannel.setChannelType(1);
        userChannel.setUsername(user.getUsername());

        // A null client means no signed-in session; the request is skipped and the toggle keeps
        // whatever state the row gave it.
        if (subscriptionSvcApi == null) {
            return;
        }

        Call<String> subscriptionCall = null;
        // Subscribing posts the UserChannel body, while unsubscribing is addressed by user id,
        // device id and site id.
        if (subscribe) {
            subscriptionCall = subscriptionSvcApi.subscribeChannel(siteUserId, userChannel);
        } else {
            subscriptionCall = subscriptionSvcApi.unsubscribeChannel(siteUserId, deviceId, siteId);
        }

        subscriptionCall.enqueue(new Callback<String>() {
                                     @Override
                                     public void onResponse(Response<String> response) {
                                         if (response.isSuccess()) {
                                             if (subscribe == true) {
                                                 site.setUserSubscribed(true);
                                                 mAdapter.notifyDataSetChanged();

                                                 // After a sign-in the list is fetched again with the
                                                 // new user id and device id.
                                                 if (isFirstSignIn) {
                                                     loadList();
                                                 }

                                                 // The same broadcast follows a successful subscribe
                                                 // or unsubscribe, telling receivers of this action
                                                 // that the user's channels changed.
                                                 Intent sendIntent = new Intent("com.torvodor.reader.ACTION_ADD_TO_MY_CHANNEL_SITE");
                                                 if (getActivity() != null) {
                                                     getActivity().sendBroadcast(sendIntent);
                                                 }

                                                 if (getActivity() != null) {
                                                     Toast.makeText(getActivity(), R.string.msg_success_subscribe, Toast.LENGTH_SHORT).show();
                                                 }

                                             } else {
                                                 site.setUserSubscribed(false);
                                                 mAdapter.notifyDataSetChanged();

                                                 Intent sendIntent = new Intent("com.torvodor.reader.ACTION_ADD_TO_MY_CHANNEL_SITE");
                                                 if (getActivity() != null) {
                                                     getActivity().sendBroadcast(sendIntent);
                                                 }

                                                 if (getActivity() != null) {
                                                     Toast.makeText(getActivity(), R.string.msg_success_unsubscribe, Toast.LENGTH_SHORT).show();
                                                 }
                                             }
                                         } else {
                                             // Both strings start empty so the log line still
                                             // prints if reading the error body throws.
                                             String errorSummary = "";
                                             String errorBody = "";
                                             try {
                                                 errorSummary = response.code() + " - " + response.message();
                                                 errorBody = response.errorBody().string();
                                             } catch (IOException e) {
                                             }
                                             Log.e(TAG, "*** RetrofitError: " + errorSummary + ": " + errorBody);
                                             // A failed change restores the previous state: a
                                             // failed subscribe leaves the site unsubscribed, a
                                             // failed unsubscribe leaves it subscribed.
                                             if (subscribe == true) {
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
                                         Log.e(TAG, "*** RetrofitError: onFailure - " + t.getMessage(), t);
                                         // Network failures roll back the flag the same way as
                                         // error replies.
                                         if (subscribe == true) {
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
        );
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the sign-in request started from the subscribe toggle or from the "login" retry
        // dialog. Both start it through the activity, so the result reaches this method only if
        // that activity passes it on.
        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (data == null) {
                return;
            }

            // The row position comes back from the sign-in screen; -1 marks a missing extra.
            int position = data.getIntExtra("position", -1);
            Log.d(TAG, "*** onActivityResult: position = " + position);

                Site site = mAdapter.getItem(position);
                if (site != null) {
                    // 100 is returned by the sign-in screen after a successful sign-in
                    if (resultCode == AuthActivity.RESULT_SIGNED_IN) {
                        // The site's current flag decides the direction: a site already marked
                        // subscribed is unsubscribed, any other is subscribed, with isFirstSignIn
                        // set so the list reloads.
                        if (site.isUserSubscribed()) {
                            subscribeSiteChannel(site, false, true);
                        } else {
                            subscribeSiteChannel(site, true, true);
                        }

                    } else {
                        // Sign-in did not succeed, so the toggle that started it is switched back
                        // off.
                        site.setUserSubscribed(false);
                        mAdapter.notifyDataSetChanged();
                    }
                }
        }
    }

    /**
     * Retry dialog for a subscription attempted while offline. retryType "save" resends the change
     * and "login" opens sign-in, compared without regard to case.
     */
    private void showSubscribeRetryDialog(final String retryType, final int position, final Site site, final boolean checked) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Set the dialog title
        dialogBuilder.setTitle(R.string.dialog_title_retry)
                .setMessage(R.string.dialog_message_connection_refused_retry);

        // Set the negative/no button click listener
        dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling undoes the toggle: a requested subscribe is set back to false, a
                // requested unsubscribe back to true.
                if (checked) {
                    site.setUserSubscribed(false);
                } else {
                    site.setUserSubscribed(true);
                }
                mAdapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });

        // Set the positive/yes button click listener
        dialogBuilder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Still offline on retry: the same dialog is built and shown again, so the user
                // can keep retrying or cancel.
                if (AndroidUtil.isNetworkOnline(getActivity())) {
                    if (retryType.equalsIgnoreCase("save")) {
                        subscribeSiteChannel(site, checked, false);
                    } else if (retryType.equalsIgnoreCase("login")) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), AuthActivity.class);
                        intent.putExtra("position", position);
                        getActivity().startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
                    }
                } else {
                    showSubscribeRetryDialog(retryType, position, site, checked);
                }
            }
        });

        // Create the alert dialog
        AlertDialog dialog = dialogBuilder.create();

        // Show the dialog
        dialog.show();
    }

    /**
     * Confirmation before unsubscribing; the toggle already shows unsubscribed while the dialog is
     * open.
     */
    private void showUnsubscribeConfirmDialog(final Site site) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Set the dialog message
        dialogBuilder.setMessage(R.string.dialog_message_confirm_unsubscribe);

        // Set the negative/no button click listener
        dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel puts the toggle back to subscribed, since the row already changed it.
                site.setUserSubscribed(true);
                mAdapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });

        // Set the positive/yes button click listener
        dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // OK sends the unsubscribe; the reply or failure sets the flag to the result.
                subscribeSiteChannel(site, false, false);
            }
        });

        // Create the alert dialog
        AlertDialog dialog = dialogBuilder.create();

        // Show the dialog
        dialog.show();
    }


    /**
     * Retry on a failed list load restarts from the first page, not only the failed page, and
     * clears what was shown.
     */
    @Override
    public void onRetryDialogPositiveClick(String requestTag, Serializable... args) {
        if (requestTag.equalsIgnoreCase("loadList")) {
            loadList();
        }
    }

    @Override
    public void onRetryDialogNegativeClick(String requestTag, Serializable... args) {
        // Giving up stops the swipe spinner, and with an empty list also stops the loading row so
        // it does not spin forever.
        if (requestTag.equalsIgnoreCase("loadList")) {
            mSwipeRefreshLayout.setRefreshing(false);
            if (mAdapter.getBasicItemCount() == 0) {
                mEndlessAdapter.onDataReady(false);
            }
        }
    }


    @Override
    public void onHeaderPageClicked(int position, Map<String, Object> params) {
        String type = (String) params.get("type");
        if (type == null) {
            return;
        }
    }

    @Override
    public void onHeaderPageSelected(int position) {

    }

    /**
     * Builds the header pager. The banner list URL comes from the "conf" preferences under
     * "banner"; a missing or blank URL shows the category's default image at once.
     */
    private void loadHeader(final String categoryId, final String defaultImageUrl) {
        Context appContext = getActivity().getApplicationContext();
        String BANNER_URL = AndroidUtil.getSharedPreferenceString(appContext, "conf", "banner", null);
        Log.d(TAG, "*** " + "bannerUrl = " + BANNER_URL);

        if (BANNER_URL == null || BANNER_URL.trim().equals("")) {
            mAdapter.setPagerHeader(defaultImageUrl);
            return;
        }

        final String bannerUrl = BANNER_URL;

        CallableTask.invoke(
            new Callable<List<Banner>>() {
                @Override
                public List<Banner> call() throws Exception {
                    try {
                        // Parse the banner list json
                        Type bannerListType = new TypeToken<List<Banner>>() {}.getType();
                        return new Gson().fromJson(AndroidUtil.readUrl(bannerUrl), bannerListType);
                    } catch (IOException e) {
                        // Rethrowing sends read failures to the error callback, which falls back
                        // to the default image.
                        throw e;
                    }
                }
            },
            new TaskCallback<List<Banner>>() {
                @Override
                public void success(List<Banner> banners) {
                    displayHeader(categoryId, banners, defaultImageUrl);
                }

                @Override
                public void error(Exception e) {
                    // display default header
                    Log.e(TAG, e.getMessage(), e);
                    mAdapter.setPagerHeader(defaultImageUrl);
                }
            }
        );

    }

    /**
     * Keeps only the banners that BannerControlUtil allows for this category and opens the pager
     * on the one it marks as selected.
     */
    private void displayHeader(String categoryId, List<Banner> banners, String defaultImageUrl) {
        try {
            // currentIndex counts only active banners. For example, with A unavailable, B
            // available and C available and selected, the active list is B, C and the pager opens
            // at 1. When several are selected the last one wins, and with none it opens at 0.
            int currentIndex = 0;
            int index = 0;
            List<Banner> activeBanners = new ArrayList<>();
            for (Banner banner : banners) {
                // A detached fragment adds no banners, so the default image is used.
                if (getActivity() != null) {
                    if (BannerControlUtil.available(getActivity().getApplicationContext(), categoryId, banner)) {
                        activeBanners.add(banner);
                        Log.d(TAG, "displayHeader: page id = " + banner.getId() + ", name = " + banner.getName());

                        if (BannerControlUtil.isSelectedPage(categoryId, banner)) {
                            currentIndex = index;
                        }
                        index++;
                    }
                }
            }

            if (activeBanners.size() > 0) {
                mAdapter.setPagerHeader(activeBanners, currentIndex);
            } else {
                mAdapter.setPagerHeader(defaultImageUrl);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            mAdapter.setPagerHeader(defaultImageUrl);
        }
    }
}
