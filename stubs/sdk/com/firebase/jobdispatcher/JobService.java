// Stand-in for Firebase JobDispatcher's JobService (com.firebase.jobdispatcher), which no registry
// serves. There is no scheduler here: a job arrives as a service start (an Intent with
// ACTION_EXECUTE and the job's tag in the "tag" extra), is handed to onStartJob, and once it is
// finished the service stops itself. A reschedule request is only logged.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends Service {
    private static final String TAG = "JobService";

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    /** Running jobs and the start id each came with. */
    private final Map<JobParameters, Integer> mRunningJobs = new HashMap<>();

    /**
     * Returns true while work for the job goes on; jobFinished must then be called when it ends.
     */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobParameters job = new JobParameters(intent != null ? intent.getStringExtra("tag") : null);
        synchronized (mRunningJobs) {
            mRunningJobs.put(job, startId);
        }
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Integer startId;
        synchronized (mRunningJobs) {
            startId = mRunningJobs.remove(job);
        }
        if (startId == null) {
            return;
        }
        Log.d(TAG, "job finished: " + job.getTag() + (needsReschedule ? ", reschedule asked" : ""));
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
