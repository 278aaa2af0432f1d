/*
 * Starts MyJobService with an execute intent tagged "sync" and start id 5. It then checks the
 * captured logs to show that the job ran and reported "job finished" with its tag, and that the
 * service stopped itself with that same start id.
 */
package com.torvodor.reader.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.firebase.jobdispatcher.JobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyJobServiceTest {

    @Test
    public void runsAJobAndReportsItFinished() {
        Intent intent = new Intent(JobService.ACTION_EXECUTE).putExtra("tag", "sync");
        // startCommand(0, 5) passes flags 0 and start id 5, and the last assertion compares
        // against that 5.
        MyJobService service = Robolectric.buildService(MyJobService.class, intent)
                .create().startCommand(0, 5).get();

        assertTrue(ShadowLog.getLogsForTag("MyJobService").stream()
                .anyMatch(log -> log.msg.equals("Performing long running task in scheduled job")));
        assertTrue(ShadowLog.getLogsForTag("JobService").stream()
                .anyMatch(log -> log.msg.equals("job finished: sync")));
        assertEquals(5, shadowOf(service).getStopSelfId());
    }
}
