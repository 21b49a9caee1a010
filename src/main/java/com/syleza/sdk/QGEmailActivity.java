package com.syleza.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks for GET_ACCOUNTS, logs the device's account emails as profile fields, queues notification
 * work and then closes itself.
 */
public class QGEmailActivity extends Activity {
    private int getResourceId(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getResourceId("activity_qgemail", "layout"));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult under request code 654321, and the
            // activity stays open until then.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    654321);
        } else {
            logAccountEmails();
            NotificationJobIntentService.enqueueWork(this, NotificationJobIntentService.JOB_ID);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 654321: {
                // An empty grantResults array means the request was cancelled. On cancel or denial
                // nothing is logged and no work is queued; the activity closes either way.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    logAccountEmails();
                    NotificationJobIntentService.enqueueWork(this, NotificationJobIntentService.JOB_ID);
                }
                finish();
                break;
            }
        }
    }

    private void logAccountEmails() {
        String[] accountEmails = AccountUtils.getAccountEmails(this);
        if (accountEmails == null || accountEmails.length == 0) {
            return;
        }

        QG.getInstance(this).logProfile("qgEmail", accountEmails[0]);

        // The first email goes under "qgEmail", and each later distinct one under "qgEmail" plus
        // its array index. Keys can therefore skip numbers: for [a, a, b], b is logged as
        // "qgEmail2".
        Set<String> logged = new HashSet<>();
        logged.add(accountEmails[0]);

        for (int i=1; i< accountEmails.length; i++) {
            if (logged.add(accountEmails[i])) {
                QG.getInstance(this).logProfile("qgEmail" + i, accountEmails[i]);
            }
        }
    }
}
