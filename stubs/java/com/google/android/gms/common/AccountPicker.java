/*
 * Stand-in for Google Play services on the device (com.google.android.gms), which the Drive screens
 * reach through google-api-client-android. The Play-services runtime and Google sign-in cannot be had
 * here, so this is a plain replacement with only the members the app and that library call.
 * The Google account picker becomes the system account chooser (AccountManager), which answers with
 * the same KEY_ACCOUNT_NAME extra.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
                descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures, addAccountOptions);
    }
}
