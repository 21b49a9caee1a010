/*
 * Runs on the main looper after InAppManager.handleCampaign posts it, and stores in the manager's
 * delayTimer a CampaignTimer that counts down delay milliseconds and then shows the campaign it
 * holds.
 */
package com.syleza.sdk;

import org.json.JSONObject;

class CampaignDisplayTask implements Runnable{
    final InAppManager manager;
    final int delay;
    final JSONObject campaign;

    CampaignDisplayTask(InAppManager manager, int delay, JSONObject campaign) {
        this.manager = manager;
        this.delay = delay;
        this.campaign = campaign;
    }

    @Override
    public void run() {
        // Show the campaign once the delay has elapsed.
        manager.delayTimer = new CampaignTimer(this, delay, 1000);
        manager.delayTimer.start();
    }
}
