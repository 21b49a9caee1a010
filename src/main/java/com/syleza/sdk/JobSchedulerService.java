package com.syleza.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The push booster's periodic job: logs an event and sends it, so the server hears from the
 * device.
 */
public class JobSchedulerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        QG qg = QG.getInstance(getApplicationContext());
        qg.logEvent("qg_push_booster");
        qg.flush();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
