/*
 * JobScheduler counterpart of LocalPushService: it reuses showNotification, passing no custom
 * sound, so the default sound plays.
 */
package com.zalvovan.push;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

/**
 * Runs the local push jobs scheduled with JobScheduler: shows the message the job carries as
 * notification notificationId, whose tap opens the game with the job's extras.
 */
public class LocalPushJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        LocalPushService.showNotification(this, params.getExtras().getInt("notificationId"), params.getExtras().getString("message"),
                null, new Bundle(params.getExtras()));
        // Returning false tells JobScheduler the work finished synchronously, so the job is done
        // when this method returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
