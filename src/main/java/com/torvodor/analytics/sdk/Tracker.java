package com.torvodor.analytics.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.torvodor.analytics.sdk.ecommerce.EcommerceItem;
import com.torvodor.analytics.sdk.tools.Checksum;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Builds hits for one site and sends them to the tracker URL. Each hit is the query string of an
 * HTTP GET: idsite, rec=1, _id (visitor id), uid (user id, once set), cdt (time of the hit, ms),
 * then url and action_name for a screen view (with ec_sku, ec_name, ec_category, ec_brand and
 * ec_link for its item), or e_c, e_a and e_n (category, action, label) for an event.
 * Hits are queued and sent on a background thread by dispatch(), which also runs by itself when a
 * hit is tracked and the dispatch interval has passed since the last dispatch.
 */
public class Tracker {
    private static final String TAG = "Tracker";

    private static final String PREF_NAME = "torvodor.analytics";
    private static final String PREF_KEY_DOWNLOADED = "downloaded.version.";
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * What trackAppDownload adds to the hit to tell builds apart.
     */
    public enum ExtraIdentifier {
        /** MD5 checksum of the installed APK. */
        APK_CHECKSUM
    }

    private final URL mTrackerUrl;

    private final int mSiteId;

    private final TorvodorAnalytics mAnalytics;

    private final List<String> mQueue = new ArrayList<String>();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TorvodorTracker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile String mUserId;

    private volatile String mVisitorId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    /** Milliseconds; a negative interval leaves dispatching to dispatch() alone. */
    private volatile long mDispatchInterval = 120000;

    private volatile long mLastDispatch = System.currentTimeMillis();

    Tracker(String trackerUrl, int siteId, TorvodorAnalytics analytics) throws MalformedURLException {
        mTrackerUrl = new URL(trackerUrl);
        mSiteId = siteId;
        mAnalytics = analytics;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setVisitorId(String visitorId) {
        mVisitorId = visitorId;
    }

    public void setDispatchInterval(long dispatchInterval) {
        mDispatchInterval = dispatchInterval;
    }

    public void trackScreenView(EcommerceItem item, String path, String title) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("url", "http://" + mAnalytics.getContext().getPackageName() + path);
        hit.put("action_name", title);
        if (item != null) {
            hit.put("ec_sku", item.getSku());
            hit.put("ec_name", item.getName());
            hit.put("ec_category", item.getCategory());
            hit.put("ec_brand", item.getBrand());
            hit.put("ec_link", item.getLink());
        }
        track(hit);
    }

    public void trackEvent(String category, String action, String label) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("e_c", category);
        hit.put("e_a", action);
        hit.put("e_n", label);
        track(hit);
    }

    /**
     * Tracks the download of the installed version once: an "Application"/"downloaded" event whose
     * label is "<package>:<versionCode>", followed by "/<checksum>" for APK_CHECKSUM when the APK
     * can be read.
     */
    public void trackAppDownload(Context context, ExtraIdentifier extra) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int versionCode;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return;
        }
        String key = PREF_KEY_DOWNLOADED + versionCode;
        if (prefs.getBoolean(key, false)) {
            return;
        }

        String label = context.getPackageName() + ":" + versionCode;
        if (extra == ExtraIdentifier.APK_CHECKSUM) {
            try {
                String checksum = Checksum.getMD5Checksum(new File(context.getPackageCodePath()));
                if (checksum != null) {
                    label += "/" + checksum;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        trackEvent("Application", "downloaded", label);
        prefs.edit().putBoolean(key, true).apply();
    }

    /**
     * Sends the queued hits on the background thread. In dry run they stay queued and are only
     * logged. Hits that could not be sent go back to the queue.
     */
    public void dispatch() {
        mLastDispatch = System.currentTimeMillis();
        final List<String> hits;
        synchronized (mQueue) {
            if (mAnalytics.isDryRun()) {
                if (mAnalytics.isDebug()) {
                    Log.d(TAG, "*** dry run, kept " + mQueue.size() + " hits: " + mQueue);
                }
                return;
            }
            hits = new ArrayList<String>(mQueue);
            mQueue.clear();
        }
        if (hits.isEmpty()) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < hits.size(); i++) {
                    try {
                        send(hits.get(i));
                    } catch (IOException e) {
                        Log.e(TAG, "*** dispatch failed, requeued " + (hits.size() - i) + " hits", e);
                        synchronized (mQueue) {
                            mQueue.addAll(0, hits.subList(i, hits.size()));
                        }
                        return;
                    }
                }
            }
        });
    }

    private void track(Map<String, String> hit) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("idsite", String.valueOf(mSiteId));
        params.put("rec", "1");
        params.put("_id", mVisitorId);
        params.put("uid", mUserId);
        params.put("cdt", String.valueOf(System.currentTimeMillis()));
        params.putAll(hit);

        String query = toQuery(params);
        if (mAnalytics.isDebug()) {
            Log.d(TAG, "*** hit: " + query);
        }
        synchronized (mQueue) {
            mQueue.add(query);
        }
        if (mDispatchInterval >= 0 && System.currentTimeMillis() - mLastDispatch >= mDispatchInterval) {
            dispatch();
        }
    }

    /**
     * Null values are left out.
     */
    private static String toQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    private void send(String query) throws IOException {
        String separator = mTrackerUrl.getQuery() == null ? "?" : "&";
        HttpURLConnection connection = (HttpURLConnection) new URL(mTrackerUrl + separator + query).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int status = connection.getResponseCode();
            if (mAnalytics.isDebug()) {
                Log.d(TAG, "*** sent hit, HTTP " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}
