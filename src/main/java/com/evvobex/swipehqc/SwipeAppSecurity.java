package com.evvobex.swipehqc;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.evvobex.model.Merchant;

import java.util.List;

/**
 * This class contains constants and configurable security policy values for the app.
 *
 */
public class SwipeAppSecurity {
    // the current relevant state of the app
    public static String appState = new String();

    // possible values for appState
    public static final String APP_STATE_LOGGEDOUT = "LOGGEDOUT";
    /**
     * Before any state is set, appState is empty and matches none of these values.
     */
    public static final String APP_STATE_PIN_VALIDATED = "PINVALID";
    public static final String APP_STATE_PIN_INVALIDATED = "PININVALID";
    public static final String APP_STATE_DELAYED_LOCK = "DELAYEDLOCK";

    // set to true to lock the app some amount of time after it is
    // sent to the background; set to false to lock when the app
    // is switched to another app.
    public static boolean isDelayedLock;

    // if this many milliseconds has passed since the app has appeared in the background,
    // lock the app.
    public static final long APP_LOCK_DELAY = 2 * 60 * 1000L;

    private static String TAG = "SWIPE_SECURITY_DEBUG";

    /**
     * Wall-clock milliseconds when the delayed lock started. It only matters while appState is
     * DELAYEDLOCK.
     */
    public static long appSentToBgAt;

    /**
     * Called from each secure base's onStop. Does nothing if the app is still in front, already
     * logged out, or a transaction is in progress.
     */
    public static void secureApp(Context context) {
        Log.i(TAG, String.format("in secureApp(), appState = %s, isProcessingTransaction = %s",
            appState,
            BaseActivity.isProcessingTransaction()));
        if (isApplicationSentToBackground(context)
            && !appState.equals(APP_STATE_LOGGEDOUT)
            && !BaseActivity.isProcessingTransaction()
            ) {

            // An immediate lock clears the credentials now. A delayed lock only records the time,
            // and checkSecurity later compares it against APP_LOCK_DELAY (120000 ms).
            if (!isDelayedLock) {
                deleteCredentials(context);
                Log.i(TAG, "logging out");
                appState = APP_STATE_PIN_INVALIDATED;
            } else {
                Log.i(TAG, "delayed lock");
                appSentToBgAt = System.currentTimeMillis();
                appState = APP_STATE_DELAYED_LOCK;
            }
        }
    }

    /**
     * The context must be the MyApplication instance, because an activity context fails this cast.
     */
    public static void deleteCredentials(Context context) {
        MyApplication app = (MyApplication) context;
        Merchant merchant = app.getMerchant();
        merchant.setApikey(null);
        merchant.setMerchantId(null);
    }

    // the app counts as backgrounded when the top task belongs to another package
    private static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is fetched, which is all the package comparison needs.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                Log.i(TAG, "app at back");
                return true;
            }
        }
        Log.i(TAG, "app at front");
        return false;
    }
}
