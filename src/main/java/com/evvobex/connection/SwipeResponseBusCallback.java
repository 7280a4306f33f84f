package com.evvobex.connection;

import com.evvobex.common.BusProvider;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A callback that simply passes all swipe api calls on with the event bus.
 */
public class SwipeResponseBusCallback implements Callback {

    /**
     * One instance serves every call, since it keeps no state.
     */
    private static SwipeResponseBusCallback mInstance;

    private SwipeResponseBusCallback() {

    }

    public static SwipeResponseBusCallback getInstance() {
        if (mInstance == null) {
            mInstance = new SwipeResponseBusCallback();
        }
        return mInstance;
    }

    /**
     * The body is cast to SwipeResponse, so any other body type throws ClassCastException here.
     */
    @Override
    public void success(Object swipeResponse, Response response) {
        // message bus all successful calls, generic and simplified
        SwipeAPICallSucceeded event = new SwipeAPICallSucceeded((SwipeResponse) swipeResponse, response);
        BusProvider.getInstance().post(event);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // Failures go on the same bus as SwipeAPICallFailed events.
        SwipeAPICallFailed event = new SwipeAPICallFailed(retrofitError);
        BusProvider.getInstance().post(event);
    }

}
