// Stand-in for Firebase JobDispatcher's JobParameters (com.firebase.jobdispatcher), which no
// registry serves: the job a JobService is asked to run, named by its tag.
package com.firebase.jobdispatcher;

public final class JobParameters {

    private final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
