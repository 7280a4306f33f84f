package com.evvobex.swipehqc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.actionbarsherlock.app.SherlockActivity;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Merchant;
import com.evvobex.model.Transaction;

import java.util.Locale;

/**
 * Basic activity type for all swipe activities to inherit from.
 * Does the following:
 * 1. Centralizes security features.
 * 2. Initialize the activity's theme appropriately.
 */
public class SwipeSecureActivityBase extends SherlockActivity implements IActivityCommon {

    /**
     * Must run after super.onCreate and before setContentView, so views inflate with the merchant
     * theme and the chosen locale.
     */
    public static void initThemeAndLocale(Activity activity) {
        MyApplication app = (MyApplication) activity.getApplicationContext();
        Merchant merchant = app.getMerchant();
        merchant.setTheme(activity);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A null preference means no override, and the device default locale is used.
        String lang = prefs.getString("pref_language_override", null);
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        if (lang != null) {
            conf.locale = new Locale(lang);
        } else {
            // Locale.getDefault() is (naturally) the device locale, but when we later actually
            // use the resources, they are using the last locale to whom we called res.updateConfiguration().
            // So, we have to call updateConfiguration() even when we don't have a custom locale.
            conf.locale = Locale.getDefault();
        }
        // Changes the shared Resources configuration, which later string lookups read.
        res.updateConfiguration(conf, dm);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initThemeAndLocale(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeChecks(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        SwipeAppSecurity.secureApp(this.getApplicationContext());
    }

    /**
     * Reusable method that Activities should call in their onResume().
     * This exists so it's easy to call from both SwipeSecureActivityBase and
     * SwipeSecureFragmentActivityBase, which cannot share a common base class due
     * to the ActionbarSherlock API being what it is.
     */
    public static void onResumeChecks(final IActivityCommon activity) {
        // These screens are where the user enters credentials or a PIN. Checking them would make
        // lockApp relaunch PinValidatorActivity from within itself.
        if (!(activity instanceof SetupActivity)
                && !(activity instanceof PinValidatorActivity)
                && !(activity instanceof LoginActivity)) {
            checkSecurity(activity);
        }

        final MyApplication app = (MyApplication) activity.getApplication();

        if (!app.havePendingTransactionUri()) {
            Utils.Log(activity, "No pending transaction");
        }
        Utils.Log(activity, "appState = " + SwipeAppSecurity.appState);
        // A pending transaction URI is acted on only once the PIN is validated. Until then it
        // stays stored for a later resume.
        if (SwipeAppSecurity.appState.equals(SwipeAppSecurity.APP_STATE_PIN_VALIDATED)
                && app.havePendingTransactionUri()) {

            Utils.Log(activity, "Have pending transaction and PIN is validated, launch transaction activity...");
            if (!(activity instanceof Activity)) {
                Utils.Log(activity, "Error: couldn't start transaction activity as this is not a subclass of android.app.Activity");
            } else {
                final Activity castedActivity = (Activity) activity;
                Transaction pendingTransaction;
                try {
                    pendingTransaction = NewTransactionIntentHandler.buildTransactionFromUri
                            (castedActivity,
                                    Uri.parse(app.getPendingTransactionUri()));
                    // Cleared on both success and failure, so the same URI is not handled again on
                    // the next resume.
                    app.clearPendingTransactionUri();
                } catch (NewTransactionIntentHandler.InvalidSwipeUriException e) {

                    Utils.ToastMakeText(castedActivity, e.getMessage());
                    app.clearPendingTransactionUri();
                    return;
                }

                // A new transaction during one in progress asks first. Choosing no drops the
                // pending one, since its URI is already cleared.
                if (BaseActivity.isProcessingTransaction()) {
                    final Transaction finalPendingTransaction = pendingTransaction;
                    new AlertDialog.Builder(castedActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(castedActivity.getString(R.string.cancel_current_transaction_for_pending_transaction,
                                    Utils.currencyFormat(pendingTransaction.getAmount()),
                                    pendingTransaction.getCurrency()
                            ))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    launchTransactionProcess(castedActivity, finalPendingTransaction);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    launchTransactionProcess(castedActivity, pendingTransaction);
                }
            }
        }
    }

    /**
     * Finishes the calling activity so back navigation does not return to it.
     */
    private static void launchTransactionProcess(Activity activity, Transaction transaction) {
        MyApplication app = (MyApplication) activity.getApplication();

        NewTransactionActivity.launchNextActivity(activity, transaction);
        app.clearPendingTransactionUri();

        activity.finish();
     }

    /**
     * NOTE: this should be _only_ called from within the context of a method that
     * will be called from an Activity since it may launch an Intent.
     *
     * If the merchant has set up a PIN, locks the app when the credentials are missing,
     * the PIN has been invalidated, or the delayed lock period has expired.
     *
     * @param activity activity whose application context holds the merchant
     */
    public static void checkSecurity(IActivityCommon activity) {
        // if user has not set up a PIN yet, give up
        if (merchantHasSetupPIN(activity.getApplicationContext())) {
            // Reached only when encrypted credentials are stored.
            MyApplication app = (MyApplication) activity.getApplicationContext();
            Merchant merchant = app.getMerchant();

            // if user hasn't gotten around to getting API login credentials yet, then the app is
            // logged out
            if (merchant.getApikey() == null || merchant.getMerchantId() == null) {
                // Missing ID or key, as left by deleteCredentials, always locks.
                lockApp(activity);
            } else {
                if (SwipeAppSecurity.appState.equals(SwipeAppSecurity.APP_STATE_PIN_INVALIDATED)) {
                    lockApp(activity);
                } else if (SwipeAppSecurity.appState.equals(SwipeAppSecurity.APP_STATE_DELAYED_LOCK)) {
                    // Example: backgrounded at t and resumed at t + 150000 ms exceeds the 120000
                    // ms delay and locks. Resumed at t + 60000 ms, the app unlocks instead.
                    if (((System.currentTimeMillis() - SwipeAppSecurity.appSentToBgAt)
                            > SwipeAppSecurity.APP_LOCK_DELAY)) {
                        SwipeAppSecurity.deleteCredentials(activity.getApplicationContext());
                        lockApp(activity);
                    }  else {
                        // Clearing isDelayedLock makes the next trip to the background lock at
                        // once, unless it is set true again.
                        SwipeAppSecurity.isDelayedLock = false;
                        SwipeAppSecurity.appState = SwipeAppSecurity.APP_STATE_PIN_VALIDATED;
                    }
                }
            }
        }
    }

    /**
     * @param context context used to look up the stored encrypted credentials
     * @return true if merchant has set up a PIN; false otherwise
     */
    public static boolean merchantHasSetupPIN(Context context) {
        // Stored encrypted credentials show that a PIN exists, and SetupActivity writes them.
        return PinValidatorActivity.fetchEncryptedCredentials(context) != null;
    }

    /**
     * Do whatever is necessary to lock the app.  Launches into the PIN validation UI.
     * @param activity Activity from which this method is called
     */
    public static void lockApp(IActivityCommon activity) {
        Intent intent = new Intent(activity.getApplicationContext(),
                PinValidatorActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK. Together they empty the task, so
        // back cannot reach the locked screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // The caller is finished as well.
        activity.finish();
    }
}
