package com.evvobex.swipehqc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.telrevik.swipehqc.R;
import com.evvobex.common.LatLng;
import com.evvobex.common.Utils;
import com.evvobex.model.Merchant;
import com.evvobex.model.Transaction;
import com.evvobex.service.LocationService;

/**
 * Fragment counterpart of BaseActivity with the same helpers. It uses the host activity as its
 * context, so the methods that call getActivity need the fragment attached.
 */
public class BaseFragment extends SherlockFragment {

    private Merchant mMerchant;

    /**
     * Static, so a fix seen by one fragment stays available to the next before it binds.
     */
    private static Location mCachedLocation;

    private LocationService mLocationService;
    private boolean mBoundToLocationService = false;

    /**
     * Defines callbacks for service binding.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Binding is asynchronous. Until this runs, getBestAvailableLocation returns only the
        // cached fix.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to LocationService, cast the IBinder and get the LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mLocationService = binder.getService();
            mBoundToLocationService = true;
            Utils.Log("LOCATION_TESTING", BaseFragment.this.toString() + " now bound to location service. getBestAvailableLocation() = " + mLocationService.getBestAvailableLocation());
        }

        // Called when the connection is lost, not on unbind. Clearing the fields allows binding
        // again.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mLocationService = null;
            mBoundToLocationService = false;
            Utils.Log("LOCATION_TESTING", BaseFragment.this.toString() + " now unbound from location service");
        }
    };

    /**
     * Needs an attached fragment. Kept after the first non-null lookup, and a null is looked up
     * again on the next call.
     */
    protected Merchant getMerchant() {
        if (mMerchant == null) {
            MyApplication app = ((MyApplication) getActivity().getApplicationContext());
            mMerchant = app.getMerchant();
        }
        return mMerchant;
    }

    /**
     * Mark whether a transaction flow is currently in progress.
     *
     * @param processingTransaction whether a transaction is in progress
     */
    public static void setProcessingTransaction(boolean processingTransaction) {
        // One flag for activities and fragments: the fragments set BaseActivity's.
        BaseActivity.setProcessingTransaction(processingTransaction);
    }

    /**
     * Check if transaction flow is in progress
     *
     * @return if a transaction flow is currently in progress
     */
    public static boolean isProcessingTransaction() {
        return BaseActivity.isProcessingTransaction();
    }

    @Override
    public void onStart() {
        super.onStart();
        startLocationUpdatesIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopLocationUpdatesIfNeeded();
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
        if (locationTaggingEnabled(getActivity())) {
            transaction.setLocation(LatLng.fromLocation(getBestAvailableLocation()));
        } else {
            transaction.setLocation(null);
        }
    }

    /**
     * Prefers the service's latest fix and otherwise returns the last cached one. It may return
     * null.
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

    private void startLocationUpdatesIfNeeded() {
        boolean locationTaggingEnabled = locationTaggingEnabled(getActivity());

        // bind to location service
        if (isProcessingTransaction() && locationTaggingEnabled && !mBoundToLocationService) {
            Utils.Log("LOCATION_TESTING", "binding to location service now...");
            Intent intent = new Intent(getActivity(), LocationService.class);
            // The binding belongs to the host activity's context, not to the fragment.
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void stopLocationUpdatesIfNeeded() {
        // Unbind from the background location service
        if (mBoundToLocationService) {
            Utils.Log("LOCATION_TESTING", "unbinding from location service now...");

            // get the last value cached by location service
            if (mLocationService != null) {
                // Snapshot taken before unbinding, so the fix survives once the service reference
                // is cleared.
                Location currentLocation = mLocationService.getBestAvailableLocation();
                if (currentLocation != null) {
                    // if not null, set mCachedLocation to this value for use by future calls if location service is not bound
                    mCachedLocation = currentLocation;
                }
            }

            // Must unbind through the same activity context that bound. Clear the fields here
            // because no disconnect callback follows.
            getActivity().unbindService(mConnection);
            mLocationService = null;
            mBoundToLocationService = false;
        }
    }
}
