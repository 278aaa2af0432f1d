/*
 * Runs as a Firebase JobDispatcher job whose work is a single debug log line; returning false from
 * both callbacks reports the job as finished and asks for no rescheduling.
 */
package com.torvodor.reader.firebase;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {
    private static final String TAG = "MyJobService";

    @Override
    public boolean onStartJob(JobParameters job) {
        Log.d(TAG, "Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
