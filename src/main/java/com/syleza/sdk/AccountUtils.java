package com.syleza.sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

/**
 * The app id that initializeSdk saved, and the e-mail names of the device's accounts.
 */
class AccountUtils {

    /**
     * @return the app id, or null before the SDK was initialized
     */
    static String getAccountId(Context context) {
        String appId = SdkUtils.getStringPref(context, "appId", "");
        return appId.isEmpty() ? null : appId;
    }

    /**
     * Needs GET_ACCOUNTS; without it the system gives no accounts.
     */
    static String[] getAccountEmails(Context context) {
        List<String> emails = new ArrayList<>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emails.add(account.name);
            }
        }
        return emails.toArray(new String[0]);
    }
}
