/*
 * Shows a merchant's recent transactions and their sales totals for today and the month so far.
 * Two SwipeAPIFragment tasks do the network work, one per tag: onCreate looks each up in the
 * fragment manager, creates and adds it only when it is absent and the device is online, then
 * starts it unless it already holds fetched data. The report task's data fills the totals through
 * setTransactionReportData, and onComplete hides the loading spinner when the transactions task
 * finishes.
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
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.telrevik.swipehqc.R;
import com.evvobex.adapter.TransactionsAdapter;
import com.evvobex.common.ActivityConstants;
import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIFragment;
import com.evvobex.model.CompletedTransaction;
import com.evvobex.model.Merchant;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsActivityLegacy extends SwipeSecureFragmentActivityBase implements AdapterView.OnItemClickListener, SwipeAPIFragment.SwipeAPIFragmentListener {
	
	/**
	 * Tags under which the two task fragments are registered, so a recreated activity finds the
	 * existing fragments instead of starting new fetches.
	 */
	public static final String TXNS_FRAGMENT_TAG = "txnstask";
	public static final String REPORT_FRAGMENT_TAG = "reporttask";
	
	private ListView transLatestLst;
	private TextView transTodayTxt;
	private TextView transMtdTxt;
	private TransactionsAdapter adapter;
	private Merchant merchant;

	private View mLoadingView;
	private SwipeAPIFragment mTxnsTaskFragment, mReportTaskFragment;
	
	/**
	 * Orders transactions newest first by subtracting the parsed tx_date values in reverse: lhs
	 * "10" and rhs "20" give 20 - 10 = 10, so lhs sorts after rhs.
	 */
	private static Comparator<CompletedTransaction> transactionComparator = new Comparator<CompletedTransaction>() {
		@Override
		public int compare(CompletedTransaction lhs, CompletedTransaction rhs) {
			return Integer.parseInt(rhs.getTx_date()) - Integer.parseInt(lhs.getTx_date());
		}
	}; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The full-screen flag is set before setContentView, while the window is still being
		// configured.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		MyApplication app = (MyApplication)getApplicationContext();
		merchant = app.getMerchant();
		
		setContentView(R.layout.transactions);
		overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.transactionsactivity_title);
		
		transTodayTxt = (TextView)findViewById(R.id.transTodayTxt);
		transMtdTxt = (TextView)findViewById(R.id.transMtdTxt);
		transLatestLst = (ListView)findViewById(android.R.id.list);
		mLoadingView = findViewById(R.id.progressView);
		transLatestLst.setOnItemClickListener(this);
		// The header is added as non-selectable, which shifts every data row down by one position;
		// onItemClick relies on this.
		transLatestLst.addHeaderView(getHeaderView(), null, false);
		Utils.enableFastScrollForCompatibleAndroidVersions(transLatestLst);
		
		setupTransactionsTaskFragment();
		
		setupReportTaskFragment();
	}
	
	
	private void setupTransactionsTaskFragment() {
		// Setup the API Fragment for the transactions list
		FragmentManager fm = getSupportFragmentManager();
		mTxnsTaskFragment = (SwipeAPIFragment) fm.findFragmentByTag(TXNS_FRAGMENT_TAG);
		Utils.Log(this, "txn task fragment fetched from fragment manager = " + mTxnsTaskFragment);
		
		if(mTxnsTaskFragment == null) {
			// Task Fragment doesn't exist, so create & start a new task
			Utils.Log(this, "couldn't get previous taskfragment from FM, creating a new one");
			// Without a connection no fragment is made: mTxnsTaskFragment stays null and the
			// spinner keeps its layout state, so the code below must not run.
			if(!Utils.isInternetConnectionAvailable(this)) {
				Utils.ToastMakeText(this, R.string.nointernetconnection);
				return;
			}
			mTxnsTaskFragment = initTransactionsTaskFragment(merchant);
			fm.beginTransaction().add(mTxnsTaskFragment, TXNS_FRAGMENT_TAG).commit();
		}
		
		// A fragment found by tag may already have finished; fetched data is the sign that start
		// must not be called again.
		if(mTxnsTaskFragment.getFetchedData() == null) {
			Utils.Log(this, "pre-initialized fragment exists, calling start...");
			mTxnsTaskFragment.start();
		} else {
			Utils.Log(this, "task fragment had already finished, calling setTransactionData...");
		}
		
		// isRunning decides the spinner, so a running task keeps it visible across recreation.
		showLoadingSpinner(mTxnsTaskFragment.isRunning());
	}
	
	private static SwipeAPIFragment initTransactionsTaskFragment(Merchant merchant) {
		// Set up the api-fetch-fragment for retrieving the transactions-list data
		SwipeAPIFragment taskFragment;

		// The start of the window is the current day minus seven days, so if today is the 10th,
		// keyword[0] is the 3rd.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// get current time + date
		Date date = new Date();
		String enddate = sdf.format(date);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// get start time + date 7 days ago
		cal.add(Calendar.DATE, -7);
		String startdate = sdf.format(cal.getTime());
		Utils.Log(TransactionsActivityLegacy.class, "startdate = " + startdate + ", enddate = " + enddate);
		
		// create api parameters for start date and merchant admin
		HashMap<String, String> params = new HashMap<String, String>();
		// Filters go in indexed pairs, search_by[n] naming the field and keyword[n] its value.
		params.put("search_by[0]", "mindate");
		params.put("keyword[0]", startdate);

		// The merchant-admin filter is added as pair 1 only when an admin ID exists; otherwise
		// only the minimum-date pair is sent.
		if(merchant.getMerchantAdminID() != null) {
			params.put("search_by[1]", "merchantadmin_id");
			params.put("keyword[1]", merchant.getMerchantAdminID());
		}
		
		taskFragment = new SwipeAPIFragment();
		Bundle bundle = new Bundle();
		// The API path, merchant and parameter map all travel in one Bundle that the fragment
		// reads when started.
		bundle.putString("com.evvobex.extra.API", "/fetchTransactions.php");
		bundle.putSerializable("com.evvobex.extra.MERCHANT", merchant);
		bundle.putSerializable("com.evvobex.extra.API_PARAMS", params);
		taskFragment.setAPIArguments(bundle);

		return taskFragment;
	}

	private void setupReportTaskFragment() {
		// Setup the ReportTaskFragment
		FragmentManager fm = getSupportFragmentManager();
		mReportTaskFragment = (SwipeAPIFragment) fm.findFragmentByTag(REPORT_FRAGMENT_TAG);
		
		if(mReportTaskFragment == null) {
			// Fragment doesn't exist, create a new one and start the api fetch
			if(!Utils.isInternetConnectionAvailable(this))	return;
			mReportTaskFragment = initReportTaskFragment(merchant);
			fm.beginTransaction().add(mReportTaskFragment, REPORT_FRAGMENT_TAG).commit();
		}
		
		if(mReportTaskFragment.getFetchedData() == null) {
			mReportTaskFragment.start();
		} else {
			// A fragment that already finished has its stored result applied directly, since no
			// new fetch will produce it.
			setTransactionReportData(mReportTaskFragment.getFetchedData());
		}
		
	}
	
	private static SwipeAPIFragment initReportTaskFragment(Merchant merchant) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		// Appending "-01" to the year and month gives the first day of the current month, so the
		// range runs from that day to today.
		String startdate = sdf.format(date)+"-01"; // First day of current month
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String enddate = sdf.format(cal.getTime());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("start_date", startdate);
		params.put("end_date", enddate);

		SwipeAPIFragment taskFragment = new SwipeAPIFragment();
		Bundle bundle = new Bundle();
		bundle.putString("com.evvobex.extra.API", "/transactionReport.php");
		bundle.putSerializable("com.evvobex.extra.MERCHANT", merchant);
		bundle.putSerializable("com.evvobex.extra.API_PARAMS", params);

		taskFragment.setAPIArguments(bundle);

		return taskFragment;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the delayed-lock flag each time the screen comes to the foreground.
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
	   overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	}
	
	private void showLoadingSpinner(boolean flag) {
		mLoadingView.setVisibility(flag ? View.VISIBLE : View.GONE);
	}
	
	private void setTransactionReportData(JSONObject data) {		
		try {
			String defaultCurrencySymbol = merchant.getDefaultCurrencyObject().getSymbol();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// salesData arrives as a JSON string, so it is parsed again into an object keyed by
			// day in yyyy-MM-dd form.
			JSONObject salesData = new JSONObject (data.getString("salesData"));
			JSONObject jsonObject = new JSONObject();
			String todayTime = sdf.format(new Date());
			try {
				// When today has no entry the exception is swallowed and jsonObject stays empty,
				// leaving the today text unchanged.
				jsonObject = new JSONObject(salesData.getString(todayTime));
			} catch (Exception ex) {
			}
			Utils.Log(this, "today time string = "+todayTime +", json = "+ jsonObject.toString(4));
			if (jsonObject.length() > 0) {
				float todaySales = 0;
				try {
					// A missing or non-numeric totalSalesValue leaves todaySales at 0, so the text
					// shows a zero amount.
					todaySales = Float.parseFloat(jsonObject.getString("totalSalesValue"));
				} catch (Exception ex) {
				}
				transTodayTxt.setText(defaultCurrencySymbol + Utils.currencyFormat(todaySales));
			}
			Iterator iterator = salesData.keys();
			float mtdSales = 0;
			// Month-to-date is the sum over every day key: entries "12.50" and "7.50" give 20.0. A
			// day whose value fails to parse adds nothing, but a day that is not a JSON object
			// throws to the outer catch and the month text is not set.
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				JSONObject daySales = salesData.getJSONObject(key);
				try {
					mtdSales += Float.parseFloat(daySales.getString("totalSalesValue"));
				} catch (Exception ex) {				
				}
			}
			transMtdTxt.setText(defaultCurrencySymbol + Utils.currencyFormat(mtdSales));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_standard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// The up button closes this screen, which also plays the slide-out animation set in
			// finish.
			case android.R.id.home:
				finish();
				break;
				
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
				
			case R.id.action_help:
				Utils.launchHelp(this);
				break;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(resultCode) {
		case RESULT_OK:
			break;
		// The pop-off-stack result is passed on to this activity's caller before finishing, so
		// each activity in the chain closes in turn.
		case ActivityConstants.RESULT_POP_OFF_STACK:
			setResult(ActivityConstants.RESULT_POP_OFF_STACK);
			finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Overriding here makes every close path, including the up button, use the same exit
		// animation.
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	}

	private View getHeaderView() {
		return getLayoutInflater().inflate(R.layout.item_transaction_header, null, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View v, int position,
			long id) {
		// Clicks before an adapter exists are ignored.
		if(adapter != null) {
			// position is offset by one because of the list header view
			CompletedTransaction txn = (CompletedTransaction) adapter.getItem(position - 1);
			Intent i = new Intent(this, TransactionDetailsActivity.class);
			i.putExtra("com.telrevik.extra.TRANSACTION", txn);
			// Request code 1 is used; onActivityResult acts on the result code only, not on this
			// value.
			startActivityForResult(i, 1);
		}
	}


	@Override
	public void onComplete(String tag) {
		Utils.Log(this, "onCompleted(), tag = " + tag + ", mTxnsTaskFragment = " + mTxnsTaskFragment);
		
		// Only the transactions task controls the spinner; completion of the report task leaves it
		// alone.
		if(tag != null && tag.equals(TransactionsActivityLegacy.TXNS_FRAGMENT_TAG)) {
			showLoadingSpinner(false);
		}
	}


	@Override
	public void onSuccess(String tag, JSONObject result) {
	}


	@Override
	public void onError(String tag, int status, String message) {
		Utils.Log(this, "onError(), tag = " + tag + ", error = " + message);
	}
}
