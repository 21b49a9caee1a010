/*
 * Counts down a campaign's delay on the thread that created it and then shows the campaign through
 * its task's InAppManager; ticks do nothing.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.os.CountDownTimer;

class CampaignTimer extends CountDownTimer {
    final CampaignDisplayTask displayTask;


    CampaignTimer(CampaignDisplayTask task, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.displayTask = task;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // The campaign is shown only if a foreground activity can still be reached and its class
        // isn't hidden; otherwise it is dropped.
        if (displayTask.manager.currentActivity == null) return;
        Activity activity = displayTask.manager.currentActivity.get();
        if (activity != null && displayTask.manager.isInAppAllowed(activity)) {
            displayTask.manager.showCampaign(activity, displayTask.campaign, true);
        }
    }
}
