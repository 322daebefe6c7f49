package com.zalvovan.push;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs the local push jobs scheduled with JobScheduler: shows the message the job carries as
 * notification notificationId.
 */
public class LocalPushJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        LocalPushService.showNotification(this, params.getExtras().getInt("notificationId"), params.getExtras().getString("message"));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
