package com.syleza.sdk;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Test helper: Robolectric's JobScheduler drops the work that JobIntentService enqueues; this one
 * keeps it, so that a test hands it to the service as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWorkShadow extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    static final List<Intent> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        work.add(item.getIntent());
        return super.enqueue(job, item);
    }

    /** Runs the queued work of the given action (all of it for null) on the service, then forgets it. */
    static void run(Context context, String action) {
        NotificationJobIntentService service = Robolectric.buildService(NotificationJobIntentService.class).create().get();
        for (Intent intent : new ArrayList<>(work)) {
            if (action == null || action.equals(intent.getAction())) {
                work.remove(intent);
                service.onHandleWork(intent);
            }
        }
    }
}
