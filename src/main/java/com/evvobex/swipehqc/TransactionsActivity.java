/*
 * Shows the transactions of the last seven days, newest first, together with today's and
 * month-to-date sales totals. Two SwipeAPIFragment instances without views do the fetching, one
 * for the transaction list and one for the sales report. Each is looked up by tag or created and
 * added, then started unless it already holds fetched data, in which case that data is applied at
 * once. Results arrive through the SwipeAPIFragmentListener callbacks, and onSuccess routes them
 * by tag to setTransactionData or setTransactionReportData. Tapping a row converts it to a
 * CompletedTransaction and opens TransactionDetailsActivity for a result.
 */
package com.evvobex.swipehqc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.telrevik.swipehqc.R;
import com.evvobex.adapter.TransactionsAdapter;
import com.evvobex.common.ActivityConstants;
import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIFragment;
import com.evvobex.model.CompletedTransaction;
import com.evvobex.model.CompletedTransactionPOJO;
import com.evvobex.model.Merchant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsActivity extends SwipeSecureFragmentActivityBase implements
		AdapterView.OnItemClickListener, SwipeAPIFragment.SwipeAPIFragmentListener {

	private TextView transTodayTxt, transMtdTxt;
	
	private ListView transLatestLst;
	
	private Merchant merchant;
	
	private View mLoadingView;
	
	/**
	 * Orders by tx_date descending: with o1 at "100" and o2 at "200" it returns 100, so o2 sorts
	 * first. Both dates must parse as int.
	 */
	private static Comparator<CompletedTransactionPOJO> TRANSACTION_COMPARATOR  = 
	new Comparator<CompletedTransactionPOJO>(){
		
		@Override
		public int compare(CompletedTransactionPOJO o1,
				CompletedTransactionPOJO o2) {

			return (Integer.parseInt(o2.tx_date)) - (Integer.parseInt(o1.tx_date));
		}
	};
	
	/**
	 * Stays null until transaction data arrives, so onItemClick ignores taps before that.
	 */
	private TransactionsAdapter adapter;

	/**
	 * Used both to find the fragment in the fragment manager and to match the tag given to
	 * onSuccess and onComplete.
	 */
	public static final String TXNS_FRAGMENT_TAG = "txnstask";
	private SwipeAPIFragment mTxnsTaskFragment;
	
	public static final String REPORT_FRAGMENT_TAG = "reporttask";
	private SwipeAPIFragment mReportTaskFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		MyApplication app = (MyApplication) getApplicationContext();
		this.merchant = app.getMerchant();

		this.setContentView(R.layout.transactions);

		// Slide-in animation, paired with the push-out animation in onStop and finish.
		this.overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.transactionsactivity_title);
		Utils.setLogoAsActionBarIcon(this, actionBar);
				
		transTodayTxt = (TextView) findViewById(R.id.transTodayTxt);
		transMtdTxt = (TextView) findViewById(R.id.transMtdTxt);
		transLatestLst = (ListView) findViewById(android.R.id.list);
		mLoadingView = findViewById(R.id.progressView);
		
		transLatestLst.setOnItemClickListener(this);

		// The header is added as not selectable, and it shifts every adapter position by one;
		// onItemClick corrects for that.
		transLatestLst.addHeaderView(getHeaderView(), null, false);
		Utils.enableFastScrollForCompatibleAndroidVersions(transLatestLst);
		
		// The list and header must be set up first, because either setup can apply already-fetched
		// data to the views at once.
		setupTransactionsTaskFragment();
		setupReportTaskFragment();
	}

	private void setupTransactionsTaskFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// The fragment manager restores added fragments when the activity is recreated, so a fetch
		// started earlier is found here by its tag.
		mTxnsTaskFragment = (SwipeAPIFragment) fm.findFragmentByTag(TXNS_FRAGMENT_TAG);
		Utils.Log(this, "txn task fragment fetched from fragment manager = "+mTxnsTaskFragment);

		// The fragment hasn't been created. Most probably, the very first
		// method call is onCreate. Create SwipeFragment to handle fetch.

		if (mTxnsTaskFragment == null) {
			Utils.Log(this, "couldn't get previous taskfragment from FM, creating a new one");

			// First, check if internet connection is available, if not show error toast
			if (Utils.isInternetConnectionAvailable(this) == false) 
			{
				Utils.ToastMakeText(this, R.string.nointernetconnection);
				// Returns before creating a fragment, so nothing is fetched and the loading view
				// keeps its layout visibility.
				return;
			}
			
			// Create new fragment
			mTxnsTaskFragment = initTransactionsTaskFragment(merchant);
			// Added without a container, so it has no UI of its own.
			fm.beginTransaction().add(mTxnsTaskFragment, TXNS_FRAGMENT_TAG).commit();
		}

		// No fetched data means the task still has to run; otherwise the earlier result fills the
		// list with no new request.
		if (mTxnsTaskFragment.getFetchedData() == null) {
			Utils.Log(this,
					"pre-initialized fragment exists, calling start...");
			mTxnsTaskFragment.start();
		} else {
			Utils.Log(this,
					"task fragment had already finished, calling setTransactionData...");
			setTransactionData(mTxnsTaskFragment.getFetchedData());
		}
		
		// The spinner follows the task's running state; onComplete hides it once the transactions
		// task ends.
		showLoadingSpinner(mTxnsTaskFragment.isRunning());
		
	}
		
	/**
	 * Only a minimum date of seven days before today is sent; on the 10th of a month it is the
	 * 3rd. enddate appears only in the log.
	 */
	private static SwipeAPIFragment initTransactionsTaskFragment(Merchant merchant) {
		// Build the query for the transactions of the last seven days
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date date = new Date();

		String enddate = sdf.format(date);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, -7);
		
		String startdate = sdf.format(cal.getTime());
		
		Utils.Log(TransactionsActivity.class, "startdate = " + startdate + ", enddate = " + enddate);
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("search_by[0]", "mindate");
		params.put("keyword[0]", startdate);

		// search_by[i] and keyword[i] form pairs, and the merchant-admin filter takes index 1 only
		// when the merchant has an admin ID.
		if (merchant.getMerchantAdminID() != null) {
			params.put("search_by[1]", "merchantadmin_id");
			params.put("keyword[1]", merchant.getMerchantAdminID());
		}

		SwipeAPIFragment taskFragment = new SwipeAPIFragment();
		
		String API = "/fetchTransactions.php";
		
		Bundle bundle = new Bundle();
		// The endpoint path, the merchant and the query parameters all travel to the task fragment
		// in this one bundle.
		bundle.putString("com.evvobex.extra.API", API);
		bundle.putSerializable("com.evvobex.extra.MERCHANT", merchant);
		bundle.putSerializable("com.evvobex.extra.API_PARAMS", params);
		
		taskFragment.setAPIArguments(bundle);
		
		return taskFragment;
	}
	
	/**
	 * Follows the same find-or-create pattern as the transactions task, but without a toast and
	 * without the loading spinner.
	 */
	private void setupReportTaskFragment() {
		
		FragmentManager fm = getSupportFragmentManager();
		mReportTaskFragment = (SwipeAPIFragment) fm.findFragmentByTag(REPORT_FRAGMENT_TAG);

		// If the report data is available, set it. If not, fetch it

		// The fragment hasn't been created. Most probably, the very first
		// method call is onCreate. Create Task Fragment to handle fetch.

		if (mReportTaskFragment == null) {

			// First, check if internet connection is available
			if (Utils.isInternetConnectionAvailable(this) == false) 
			return;
			
			// Create new fragment
			mReportTaskFragment = initReportTaskFragment(merchant);
			fm.beginTransaction().add(mReportTaskFragment, REPORT_FRAGMENT_TAG).commit();
		}

		if (mReportTaskFragment.getFetchedData() == null) {
			mReportTaskFragment.start();
		} else {
			setTransactionReportData(mReportTaskFragment.getFetchedData());
		}
	}
	
	private static SwipeAPIFragment initReportTaskFragment(Merchant merchant) {
		
		// Month to date: from the first of this month until today
		Date date = new Date();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.US);
		
		// The month start is built by appending "-01" to year-month; on the 15th it covers the 1st
		// through the 15th inclusive.
		String startdate = sdf.format(date)+"-01";
		
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTime(date);
		
		String enddate = sdf2.format(endCalendar.getTime());

		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("start_date", startdate);
		params.put("end_date", enddate);

		SwipeAPIFragment taskFragment = new SwipeAPIFragment();

		String API = "/transactionReport.php";
		
		Bundle bundle = new Bundle();
		bundle.putString("com.evvobex.extra.API", API);
		bundle.putSerializable("com.evvobex.extra.MERCHANT", merchant);
		bundle.putSerializable("com.evvobex.extra.API_PARAMS", params);
		
		taskFragment.setAPIArguments(bundle);
		
		return taskFragment;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		SwipeAppSecurity.isDelayedLock = false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);

		this.overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	}
	
	private void showLoadingSpinner(boolean flag) {
		mLoadingView.setVisibility(flag == true ? View.VISIBLE : View.GONE);
	}

	/**
	 * Lists the fetched transactions, newest first. data holds one transaction object per key.
	 */
	private void setTransactionData(JSONObject data) {
		// JSONObject key order is not fixed, so the list order comes only from the sort below.
		List<CompletedTransactionPOJO> transactions = new ArrayList<CompletedTransactionPOJO>();
		Iterator<?> keys = data.keys();
		while (keys.hasNext()) {
			transactions.add(new Gson().fromJson(data.optJSONObject((String) keys.next()).toString(), CompletedTransactionPOJO.class));
		}
		Collections.sort(transactions, TRANSACTION_COMPARATOR);
		// A new adapter replaces any earlier one, so a second result replaces the list rather than
		// adding to it.
		adapter = new TransactionsAdapter(this, transactions);
		transLatestLst.setAdapter(adapter);
	}

	private void setTransactionReportData(JSONObject data) {
		
		// Summed over every day in salesData to give the month-to-date figure.
		float totalSalesValue = 0;

		try {

			// Get merchant default currency
			String defaultCurrencySymbol = merchant.getDefaultCurrencyObject().getSymbol();
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

			// A missing salesData key or unparseable text throws JSONException, which the outer
			// catch logs, leaving both totals as they were.
			JSONObject salesData = new JSONObject(data.getString("salesData"));
			
			// Today's entry is keyed by yyyy-MM-dd; if it is missing, today stays an empty object
			// and the today view is not updated.
			JSONObject today = new JSONObject();
			String todayTime = sdf.format(new Date());
			try { 
				today = new JSONObject(salesData.getString(todayTime)); 
			} catch (Exception e) {

			}
							
			Utils.Log(this, "today time string = " + todayTime + ", json = "
					+ today.toString(4));

			if (today.length() > 0) {
				float salesvalue = 0;
				// A missing or non-numeric total shows as zero.
				try { salesvalue = Float.parseFloat(today.getString("totalSalesValue")); } 
				catch (Exception e) {}
								
				transTodayTxt.setText(defaultCurrencySymbol + Utils.currencyFormat(salesvalue));
			}
			
			// Get all days
			Iterator<?> keys = salesData.keys();
			while (keys.hasNext()) {

				String key = (String) keys.next();

				// A day value that is not an object throws JSONException, and the outer catch then
				// skips setting the month-to-date view.
				JSONObject jsonObject = salesData.getJSONObject(key);
				
				// A day whose total is missing or non-numeric is skipped; days of 12.50 and 7.50
				// sum to 20.00.
				try {
					totalSalesValue += Float.parseFloat(jsonObject
							.getString("totalSalesValue"));
				} catch (Exception e) {
				}
			}
			// Put the month-to-date total into its view
			transMtdTxt.setText(defaultCurrencySymbol +
					Utils.currencyFormat(totalSalesValue));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  
	  MenuInflater inflater = getSupportMenuInflater();
	  inflater.inflate(R.menu.menu_standard, menu);
	  
	  return true;
	  
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
				case android.R.id.home:
						// finish is overridden below to add the exit animation.
						finish();
						break;
				case R.id.action_help:
							Utils.launchHelp(this);
							break;
				case R.id.action_settings:
						startActivity(new Intent(this, SettingsActivity.class));
						break;
		}

		return true;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		// Passes the pop-off-stack result on to this activity's caller and finishes, so the result
		// travels back through each activity that started the next.
		case ActivityConstants.RESULT_POP_OFF_STACK:
			this.setResult(ActivityConstants.RESULT_POP_OFF_STACK);
			this.finish();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void finish() {
		super.finish();

		this.overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	}
	
	private View getHeaderView() {
		return getLayoutInflater().inflate(R.layout.item_transaction_header, null, false);
	}
	
	
	/* 
	 * Callback for clicking on rows
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (adapter != null) {
			// Subtracts one because the header view takes list position 0.
			CompletedTransactionPOJO item = (CompletedTransactionPOJO) adapter.getItem(position - 1); // take into account the header view count
			// The details screen takes the typed form, which carries the location as a LatLng.
			CompletedTransaction txn = new Gson().fromJson(new Gson().toJson(item), CompletedTransaction.class);
			txn.setLocation(item.getLocationLatLng());
			// onActivityResult acts only on the result code, so request code 1 is not checked
			// there.
			startActivityForResult(new Intent(this, TransactionDetailsActivity.class).putExtra("com.telrevik.extra.TRANSACTION", txn), 1);
		}
	}

	@Override
	public void onComplete(String tag) {
		Utils.Log(this, "onCompleted(), tag = " + tag+ ", mTxnsTaskFragment = "+mTxnsTaskFragment);

		// Only the transactions task controls the spinner; the report task's completion leaves it
		// alone.
		if (tag != null && tag.equals(TXNS_FRAGMENT_TAG)) {
			
			showLoadingSpinner(false);
		}
	}

	@Override
	public void onError(String tag, int responseCode, String errorMessage) {
		// Errors are only logged; the views keep whatever they already showed.
		Utils.Log(this, "onError(), tag = " + tag + ", error = " + errorMessage);
	}

	@Override
	public void onSuccess(String tag, JSONObject data) {
		// Routes by tag; a tag that matches neither task is ignored.
		if (TXNS_FRAGMENT_TAG.equals(tag)) {
			setTransactionData(data);
		} else if (REPORT_FRAGMENT_TAG.equals(tag)) {
			setTransactionReportData(data);
		}
	}
}
