/*
 * Runs a single Swipe API call in a fragment with no UI and reports the result to the hosting
 * activity. callAPI finds or adds the fragment by tag, stores an argument bundle with the
 * merchant, the parameters, and either a relative API path or a full URI, then calls start().
 * start() turns the parameters into name-value pairs and calls SwipeAPIService. The inner handler
 * passes a success or an error on only while mRunning is true, and stores successful data in
 * mFetchedData. Because the instance is retained, the call and its result outlive activity
 * recreation, and onAttach points mListener at the new activity.
 */
package com.evvobex.connection;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evvobex.common.Utils;
import com.evvobex.model.Merchant;
import com.evvobex.swipehqc.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SwipeAPIFragment extends Fragment {
	// extras
	public static final String EXTRA_API = "com.evvobex.extra.API";
	/**
	 * Key for the Merchant passed to SwipeAPIService, used only on the relative-path route.
	 */
	public static final String EXTRA_MERCHANT = "com.evvobex.extra.MERCHANT";
	/**
	 * Key for the HashMap of query parameters; when it is absent, start() sends no parameters.
	 */
	public static final String EXTRA_API_PARAMS = "com.evvobex.extra.API_PARAMS";
	/**
	 * Key for a complete URI; when present, start() uses it instead of EXTRA_API.
	 */
	public static final String EXTRA_FULL_URI = "com.evvobex.extra.FULL_URI";

	public static final String TAG = SwipeAPIFragment.class.getSimpleName();
	
	/**
	 * Kept in a field rather than in Fragment arguments, so callAPI can replace it each time it
	 * reuses the fragment.
	 */
	private Bundle mAPIArguments;
	
	/**
	 * True from start() until the first success or error, or until cancel(); it gates both the
	 * callbacks and reuse.
	 */
	private boolean mRunning;
	/**
	 * Holds the last successful payload even after the call ends, so a recreated activity can read
	 * it through getFetchedData().
	 */
	private JSONObject mFetchedData;
	private SwipeAPIFragmentListener mListener;
	
	/**
	 * Every callback receives this fragment's tag, which callAPI sets to the API path or URI
	 * unless a separate tag is given.
	 */
	public interface SwipeAPIFragmentListener {
		public void onComplete(String tag);
		public void onSuccess(String tag, JSONObject data);
		public void onError(String tag, int code, String humanReadableMessage);
	}
	
	/**
	 * complete() is forwarded unconditionally, but success and error are forwarded at most once
	 * per start() and never after cancel().
	 */
	private SwipeAPIResponseListener mApiResponseHandler = new SwipeAPIResponseListener() {
		@Override
		public void complete() {
			mListener.onComplete(getTag());
		}

		@Override
		public void success(JSONObject data) {
			// Drops a result that arrives after cancel() or after an earlier error.
			if (mRunning) {
				mFetchedData = data;
				mRunning = false;
				mListener.onSuccess(getTag(), data);
			}
		}

		@Override
		public void error(int code, String humanReadableMessage) {
			if (mRunning){
				mRunning = false;
				mListener.onError(getTag(), code, humanReadableMessage);
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		Log.i(TAG, "onAttach(Activity)");
		super.onAttach(activity);
		if (!(activity instanceof SwipeAPIFragmentListener)) {
			throw new IllegalStateException("Activity must implement the SwipeAPIFragmentListener interface.");
		}
		mListener = (SwipeAPIFragmentListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate(Bundle)");
		super.onCreate(savedInstanceState);
		
		// Retains the instance across configuration changes so an in-flight call and mFetchedData
		// survive the activity being recreated.
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated(Bundle)");
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onStart() {
		Log.i(TAG, "onStart()");
		super.onStart();
		
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		Log.i(TAG, "onStop()");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
		
		// Clearing the flag makes the handler ignore any success or error that arrives after
		// destruction.
		cancel();
	}
	
	/**
	 * Precondition: setAPIArguments() must be called first. A second call while running returns
	 * without issuing another request.
	 */
	public void start() {
		if (mAPIArguments == null) {
			Utils.Log(this, "Error: start() called and API arguments are null");
			return;
		}
		if (mRunning) {
			return;
		} else {
			mRunning = true;
		}
		
		List<NameValuePair> params = new ArrayList<>();
		if (getAPIArguments().containsKey(EXTRA_API_PARAMS)) {
			@SuppressWarnings("unchecked")
			HashMap<String,String> paramsMap = (HashMap<String,String>)getAPIArguments().getSerializable(EXTRA_API_PARAMS);
			// Copies every map entry into the list; HashMap iteration gives no fixed parameter
			// order.
			for (String key : paramsMap.keySet()) {
				params.add(new BasicNameValuePair(key,paramsMap.get(key)));
			}
		}
		// A full URI takes priority even if EXTRA_API is also present.
		if (getAPIArguments().containsKey(EXTRA_FULL_URI)) {
			String uri = getAPIArguments().getString(EXTRA_FULL_URI);
			SwipeAPIService.call(uri, params, mApiResponseHandler);
		} else {
			Merchant merchant = (Merchant)getAPIArguments().getSerializable(EXTRA_MERCHANT);
			String api = getAPIArguments().getString(EXTRA_API);
			SwipeAPIService.call(merchant, api, params, mApiResponseHandler);
		}

	}
	
	public void setAPIArguments(Bundle arguments) {
		mAPIArguments = arguments;
	}
	
	public Bundle getAPIArguments() {
		return mAPIArguments;
	}
	
	/**
	 * Only clears the running flag, so the handler then discards the eventual success or error.
	 */
	public void cancel() {
		if (mRunning) {
			mRunning = false;
		}
	}
	
	public boolean isRunning() {
		return mRunning;
	}
	
	public JSONObject getFetchedData() {
		return mFetchedData;
	}
	
	/**
	 * Uses the relative path as both the tag and the API.
	 */
	public static boolean callAPI(SherlockFragmentActivity activity, String apiUrl, HashMap<String,String> params) {
		return callAPI(activity, apiUrl, apiUrl, params, false);
	}
	
	public static boolean callAPI(SherlockFragmentActivity activity, String apiUrlOrFullUrl, HashMap<String,String> params, boolean full) {
		return callAPI(activity, apiUrlOrFullUrl, apiUrlOrFullUrl, params, full);
	}

	/**
	 * Returns true only when start() was invoked. It returns false when a new fragment is needed
	 * but there is no connection, or when the fragment with this tag is still running. The
	 * merchant always comes from MyApplication.
	 */
	public static boolean callAPI(SherlockFragmentActivity activity, String tag, String apiUrlOrFullUrl, HashMap<String,String> params, boolean full) {
		boolean calledSuccessfully = false;
		MyApplication app = (MyApplication)activity.getApplicationContext();
		Merchant merchant = app.getMerchant();
		
		FragmentManager fm = activity.getSupportFragmentManager();
		SwipeAPIFragment apiTask = (SwipeAPIFragment)fm.findFragmentByTag(tag);
		if (apiTask == null) {
			// Connectivity is checked only when a new fragment must be created.
			if (!Utils.isInternetConnectionAvailable(activity)) {
				Utils.Log(activity, "Warning/stub: callAPI() was called with task fragment already running");
				return calledSuccessfully;
			}
			apiTask = new SwipeAPIFragment();
			SwipeAPIFragment.setArgumentsForAPIFragment(apiTask, apiUrlOrFullUrl, merchant, params, full);
			// Added by tag so that later callAPI and isRunning calls find the same instance.
			fm.beginTransaction().add(apiTask, tag).commit();
		} else {
			if (apiTask.isRunning()) {
				Utils.Log(activity, "Warning/stub: callAPI() was called with task fragment already running");
				return calledSuccessfully;
			}
			// A finished fragment is reused with fresh arguments and then restarted.
			SwipeAPIFragment.setArgumentsForAPIFragment(apiTask, apiUrlOrFullUrl, merchant, params, full);
		}
		// start() reads the field bundle rather than attachment state, so it runs right after
		// commit() queues the add.
		apiTask.start();
		calledSuccessfully = true;
		return calledSuccessfully;
	}

	public static boolean isRunning(SherlockFragmentActivity activity, String tag) {
		FragmentManager fm = activity.getSupportFragmentManager();
		SwipeAPIFragment apiTask = (SwipeAPIFragment)fm.findFragmentByTag(tag);
		// With no fragment under this tag, the answer is false.
		return (apiTask != null) ? apiTask.isRunning() : false;
	}
	
	public static void setArgumentsForAPIFragment(SwipeAPIFragment fragment, String apiUrl, Merchant merchant, HashMap<String,String> params) {
		setArgumentsForAPIFragment(fragment, apiUrl, merchant, params, false);
	}
	
	/**
	 * full chooses the bundle key for the URL, which in turn decides the branch taken in start().
	 * The merchant is stored in both cases but used only with a relative path.
	 */
	public static void setArgumentsForAPIFragment(SwipeAPIFragment fragment, String apiUrl, Merchant merchant, HashMap<String,String> params, boolean full) {
		Bundle args = new Bundle();
		args.putSerializable(SwipeAPIFragment.EXTRA_MERCHANT, merchant);
		args.putSerializable(SwipeAPIFragment.EXTRA_API_PARAMS, params);
		if (full) {
			args.putSerializable(SwipeAPIFragment.EXTRA_FULL_URI, apiUrl);
		} else {
			args.putSerializable(SwipeAPIFragment.EXTRA_API, apiUrl);
		}
		fragment.setAPIArguments(args);
	}
	

}
