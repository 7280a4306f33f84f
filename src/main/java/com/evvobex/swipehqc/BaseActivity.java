package com.evvobex.swipehqc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.actionbarsherlock.app.ActionBar;
import com.google.analytics.tracking.android.EasyTracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.telrevik.swipehqc.R;
import com.evvobex.common.LatLng;
import com.evvobex.common.Utils;
import com.evvobex.model.Cart;
import com.evvobex.model.Merchant;
import com.evvobex.model.Transaction;
import com.evvobex.service.LocationService;

/**
 * Base for transaction-flow screens. It caches the merchant and cart from MyApplication and
 * provides view animation helpers. It binds to LocationService only while started, a transaction
 * is in progress and location tagging is on.
 */
public class BaseActivity extends SwipeSecureFragmentActivityBase {

    /**
     * Static, so every activity of this type sees the same flag. Set it before the next screen
     * starts, because onStart reads it to decide whether to bind.
     */
    private static boolean isProcessingTransaction = false;

    private Merchant mMerchant;
    private Cart mCart;

    /**
     * Static, so a fix seen by one activity stays available to the next one before that activity
     * has bound to the service.
     */
    private static Location mCachedLocation;

    private LocationService mLocationService;
    private boolean mBoundToLocationService = false;

    /**
     * Defines callbacks for service binding.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Binding is asynchronous. Until this runs, mLocationService is null and
        // getBestAvailableLocation falls back to mCachedLocation.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to LocationService, cast the IBinder and get the LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mLocationService = binder.getService();
            mBoundToLocationService = true;
            Utils.Log("LOCATION_TESTING", BaseActivity.this.toString() + " now bound to location service. getBestAvailableLocation() = " + mLocationService.getBestAvailableLocation());
        }

        // Android calls this when the connection is lost, not on unbindService. Clearing the
        // fields lets a later onStart bind again.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mLocationService = null;
            mBoundToLocationService = false;
            Utils.Log("LOCATION_TESTING", BaseActivity.this.toString() + " now unbound from location service");
        }
    };

    /**
     * Applies the shared entry transition, a full-screen window and the action bar setup. The
     * title comes from Utils.getActivityTitle.
     */
    protected void initUI() {
        // default activity animation
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);

        // remove that pesky notifications bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // we show a home button and the activity title
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(Utils.getActivityTitle(this));

        // set the themed home button icon, if the theme defines one
        Drawable icon = Utils.drawableFromAttr(this, R.attr.themed_ic_launcher_drawable);
        if (icon != null) {
            actionBar.setIcon(icon);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        // Runs on every onStart, so the transaction flag and the preference are checked each time
        // the screen becomes visible.
        startLocationUpdatesIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
        // Takes a last location snapshot before unbinding, so a later screen can still tag a
        // transaction with it.
        stopLocationUpdatesIfNeeded();
    }

    /**
     * Kept after the first non-null lookup. A null from the application is looked up again on the
     * next call.
     */
    protected Merchant getMerchant() {
        if (mMerchant == null) {
            MyApplication app = ((MyApplication) getApplicationContext());
            mMerchant = app.getMerchant();
        }
        return mMerchant;
    }

    protected Cart getCart() {
        if (mCart == null) {
            MyApplication app = ((MyApplication) getApplicationContext());
            mCart = app.getCart();
        }
        return mCart;
    }

    /**
     * Asks first, because exit discards the cart.
     */
    protected void confirmExit() {
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.canceltransactions)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exit();
                }
            })
            .setNegativeButton(R.string.no, null)
            .show();
    }

    /**
     * The cart is cleared before leaving, so the menu starts with an empty cart. CLEAR_TOP removes
     * activities above an existing MenuActivity.
     */
    protected void exit() {
        // reset state, and exit the transaction flow
        getCart().clear();
        finish();

        Intent intent = new Intent(this, MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 0);
    }

    public static void startTransactionActivity(Activity currentActivity, Class<?> transactionActivity, Transaction transaction, boolean finishCurrent) {
        Intent intent = new Intent(currentActivity, transactionActivity);
        // The receiving activity must read the transaction under this same extra key.
        intent.putExtra("com.telrevik.extra.TRANSACTION", transaction);
        currentActivity.startActivity(intent);
        if (finishCurrent) {
            currentActivity.finish();
        }
    }

    /**
     * Defaults to finishing the current activity, so the flow does not stack screens.
     */
    public static void startTransactionActivity(Activity currentActivity, Class<?> transactionActivity, Transaction transaction) {
        startTransactionActivity(currentActivity, transactionActivity, transaction, true);
    }

    /**
     * Mark whether a transaction flow is currently in progress.
     *
     * @param processingTransaction whether a transaction is in progress
     */
    public static void setProcessingTransaction(boolean processingTransaction) {
        isProcessingTransaction = processingTransaction;
    }

    /**
     * Check if transaction flow is in progress
     *
     * @return if a transaction flow is currently in progress
     */
    public static boolean isProcessingTransaction() {
        return isProcessingTransaction;
    }

    /**
     * Fade in a view from invisible to visible via alpha animation (NineOldAndroids)
     * <p/>
     * If the view's current visibility is not View.VISIBLE then will make a call to view.setVisibility(View.VISIBLE);
     * Otherwise does nothing.
     *
     * @param view View object to fade in
     */
    public static void fadeInView(View view) {
        fadeInView(view, 200);
    }


    /**
     * Fade in a view from invisible to visible via alpha animation (NineOldAndroids)
     * <p/>
     * If the view's current visibility is not View.VISIBLE then will make a call to view.setVisibility(View.VISIBLE);
     * Otherwise does nothing.
     *
     * @param view     View object to fade in
     * @param duration how long to take, in milliseconds
     */
    public static void fadeInView(View view, long duration) {
        // A view that is already visible is left alone, so repeated calls do not restart the fade.
        if (view.getVisibility() != View.VISIBLE) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
            anim.setDuration(duration);
            // we do this before the animation starts
            view.setVisibility(View.VISIBLE);
            // Visibility is set before the start, otherwise the fade would run on a view that is
            // not drawn.
            anim.start();
        }
    }

    /**
     * Fade out a view from visible to invisible via alpha animation (NineOldAndroids)
     * <p/>
     * If the view's current visibility is not View.INVISIBLE or View.GONE then will animate
     * and then make a call to view.setVisibility(View.INVISIBLE);
     * Otherwise does nothing.
     *
     * @param view View to fade out
     */
    public static void fadeOutView(View view) {
        fadeOutView(view, 200);
    }

    /**
     * Fade out a view from visible to invisible via alpha animation (NineOldAndroids)
     * <p/>
     * If the view's current visibility is not View.INVISIBLE or View.GONE then will animate
     * and then make a call to view.setVisibility(View.INVISIBLE);
     * Otherwise does nothing.
     *
     * @param view     View to fade out
     * @param duration how long to take, in milliseconds
     */
    public static void fadeOutView(final View view, long duration) {
        // Ends INVISIBLE, not GONE, so the view keeps its space in the layout.
        if (view.getVisibility() != View.INVISIBLE && view.getVisibility() != View.GONE) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
            anim.setDuration(duration);

            Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {

                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // we do this after the animation is done
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator arg0) {

                }
            };
            anim.addListener(animListener);
            anim.start();
        }
    }

    /**
     * Animate the view downwards until it's no longer visible.
     *
     * @param context context used to load the animation
     * @param view    The view to animate
     */
    public static void pushOutToBottom(Context context, final View view) {

        // Ends GONE, so the layout reclaims the space once the slide finishes.
        if (view.getVisibility() == View.VISIBLE) {
            Animation pushOut = AnimationUtils.loadAnimation(context, R.anim.push_out_to_bottom);
            view.startAnimation(pushOut);
            pushOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    public static void pullInFromBottom(Context ctx, final View view) {
        // Made visible before the slide starts, so the animation is drawn.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            Animation pullIn = AnimationUtils.loadAnimation(ctx, R.anim.pull_in_from_bottom);
            view.startAnimation(pullIn);
        }
    }

    /**
     * Sets null when tagging is off, so a location set earlier is not kept.
     */
    public void setTransactionLocationIfApplicable(Transaction transaction) {
        if (locationTaggingEnabled(this)) {
            transaction.setLocation(LatLng.fromLocation(getBestAvailableLocation()));
        } else {
            transaction.setLocation(null);
        }
    }

    /**
     * Prefers the service's latest fix and otherwise returns the last one cached. Returns null if
     * no fix has been seen since the process started.
     */
    public Location getBestAvailableLocation() {

        // get the last value cached by location service
        if (mLocationService != null) {
            Location currentLocation = mLocationService.getBestAvailableLocation();
            if (currentLocation != null) {
                // if not null, set mCachedLocation to this value for use by future calls if location service is not bound
                mCachedLocation = currentLocation;
            }
        }

        return mCachedLocation;
    }

    /**
     * Off when the preference has never been set.
     */
    public static boolean locationTaggingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_location_tagging_enabled", false);
    }

    /**
     * Binds only when all three hold: a transaction in progress, tagging enabled, and no current
     * binding.
     */
    private void startLocationUpdatesIfNeeded() {
        boolean locationTaggingEnabled = locationTaggingEnabled(this);

        // bind to location service
        if (isProcessingTransaction() && locationTaggingEnabled && !mBoundToLocationService) {
            Utils.Log("LOCATION_TESTING", "binding to location service now...");
            Intent intent = new Intent(this, LocationService.class);
            // Bound from here on, though connected later: onStop unbinds even before onServiceConnected.
            mBoundToLocationService = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void stopLocationUpdatesIfNeeded() {
        // Unbind from the background location service
        if (mBoundToLocationService) {
            Utils.Log("LOCATION_TESTING", "unbinding from location service now...");

            // get the last value cached by location service
            if (mLocationService != null) {
                Location currentLocation = mLocationService.getBestAvailableLocation();
                if (currentLocation != null) {
                    // if not null, set mCachedLocation to this value for use by future calls if location service is not bound
                    mCachedLocation = currentLocation;
                }
            }

            // onServiceDisconnected is not called after unbindService, so the fields are cleared
            // here.
            unbindService(mConnection);
            mLocationService = null;
            mBoundToLocationService = false;
        }
    }
}
