/*
 * Shows a merchant's recent transactions and today's and month-to-date sales totals. onCreate
 * builds a Retrofit service from the merchant's API URL and starts two calls: the last seven days
 * of transactions and a report for the current month. Both answers come back through the event
 * bus, where the request URL picks the handler. In-progress and done flags, plus the fetched list,
 * go into the saved state, so a recreated fragment neither repeats a call nor loses data. Row taps
 * go to the hosting activity through TransactionListCallbacks.
 */
package com.evvobex.swipehqc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.squareup.otto.Subscribe;
import com.evvobex.adapter.TransactionsAdapter;
import com.evvobex.common.BusProvider;
import com.evvobex.common.Utils;
import com.evvobex.connection.ISwipeAPI;
import com.evvobex.connection.SwipeAPICallFailed;
import com.evvobex.connection.SwipeAPICallSucceeded;
import com.evvobex.connection.SwipeResponse;
import com.evvobex.connection.SwipeResponseBusCallback;
import com.evvobex.model.CompletedTransactionPOJO;
import com.evvobex.model.Merchant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;

public class TransactionsFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

    /**
     * Show the currency-prefixed sales totals that setTransactionReportData computes.
     */
    private TextView transTodayTxt;
    private TextView transMtdTxt;
    private View mLoadingView;
    private ListView transLatestLst;
    private ISwipeAPI mService;
    private Merchant merchant;

    private TransactionsAdapter mAdapter;
    /**
     * True from the moment fetchTransactions is sent until a success or failure event for it
     * arrives; it also drives the loading spinner.
     */
    private boolean mTxnsAPICallInProgress;
    private boolean mReportAPICallInProgress;
    /**
     * Set once any report response arrives, so a recreated fragment does not request the report
     * again.
     */
    private boolean mReportAPICallSucceeded = false;
    private static final String KEY_REPORT_API_CALL_SUCCEEDED = "reportApiCallSucceeded";
    private static final String KEY_FETCHED_TRANSACTIONS = "fetchedTransactions";

    /**
     * Orders transactions newest first by comparing tx_date as integers in reverse, e.g. values 9
     * and 5 sort as 9 then 5; every tx_date must parse as an int or sorting throws.
     */
    private static Comparator<CompletedTransactionPOJO> transactionComparator = new Comparator<CompletedTransactionPOJO>() {

        @Override
        public int compare(CompletedTransactionPOJO t1, CompletedTransactionPOJO t2) {
            return Integer.parseInt(t2.tx_date) - Integer.parseInt(t1.tx_date);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The merchant comes from the application object, so onCreate needs an attached activity
        // whose application is MyApplication.
        MyApplication app = (MyApplication)getActivity().getApplicationContext();
        merchant = app.getMerchant();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(merchant.getApiUrl())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setLog(new AndroidLog("RETROFIT"))
                .build();
        mService = restAdapter.create(ISwipeAPI.class);
        // Subscribed from create to destroy, so a response that arrives while the screen is away
        // still reaches this fragment.
        BusProvider.getInstance().register(this);

        boolean alreadyFetchedTransactions = false;
        if (savedInstanceState != null) {
            // These two keys match the ones written in onSaveInstanceState; an absent key means no
            // call was pending.
            if(savedInstanceState.containsKey("apiCall1InProgress")) mTxnsAPICallInProgress = savedInstanceState.getBoolean("apiCall1InProgress");
            else mTxnsAPICallInProgress = false;

            if(savedInstanceState.containsKey("apiCall2InProgress")) mReportAPICallInProgress = savedInstanceState.getBoolean("apiCall2InProgress");
            else mReportAPICallInProgress = false;


            // A saved list is reused so recreation does not fetch the transactions again.
            if(savedInstanceState.containsKey(KEY_FETCHED_TRANSACTIONS)) {
                List<CompletedTransactionPOJO> transactions =
                        (List<CompletedTransactionPOJO>)savedInstanceState.getSerializable
                                (KEY_FETCHED_TRANSACTIONS);
                mAdapter = new TransactionsAdapter(getActivity(), transactions);
                alreadyFetchedTransactions = true;
            }

            mReportAPICallSucceeded = savedInstanceState.getBoolean
                    (KEY_REPORT_API_CALL_SUCCEEDED, false);
        }

        // Fetch only when nothing is pending and nothing was restored; a call still in flight will
        // deliver through the bus instead.
        if(!mTxnsAPICallInProgress && !alreadyFetchedTransactions) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar rolls back across month and year ends, so the start date is always exactly
            // seven calendar days before now.
            cal.add(Calendar.DATE, -7);
            Date oneWeekBeforeDate = cal.getTime();
            String startDate = sdf.format(oneWeekBeforeDate);

            // Copied into a new map so the search filter below does not land in the map the
            // merchant returns.
            HashMap<String, String> params = new HashMap<String, String>(merchant.getStandardAPIParams());
            String merchantAdminID = merchant.getMerchantAdminID();
            if(merchantAdminID != null) {
                params.put("search_by[1]", "merchantadmin_id");
                params.put("keyword[1]", merchantAdminID);
            }
            mService.fetchTransactions(params, startDate, SwipeResponseBusCallback.getInstance());
            mTxnsAPICallInProgress = true;
        }

        // The report is skipped once a response has been seen, even if that response reported an
        // error.
        if(!mReportAPICallInProgress && !mReportAPICallSucceeded) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.US);
            Date date = new Date();
            // Formatting only year and month and appending -01 gives the first day of this month,
            // so the report spans month start to today.
            String startdate = sdf.format(date) + "-01";
            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            String enddate = sdf.format(cal.getTime()); //yyyy-MM-dd
            mService.transactionReport(merchant.getStandardAPIParams(), startdate, enddate, SwipeResponseBusCallback.getInstance());
            mReportAPICallInProgress = true;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.transactions, container, false);

        ActionBar actionBar = ((SherlockFragmentActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.transactionsactivity_title);

        transTodayTxt = (TextView)v.findViewById(R.id.transTodayTxt);
        transMtdTxt = (TextView)v.findViewById(R.id.transMtdTxt);
        transLatestLst = (ListView)v.findViewById(android.R.id.list);
        mLoadingView = v.findViewById(R.id.progressView);

        // Reflects only the transactions call; the report call has no spinner.
        showLoadingSpinner(mTxnsAPICallInProgress);
        transLatestLst.setOnItemClickListener(this);
        // The header is added before setAdapter, which older platform versions require; as a
        // non-selectable row at position 0 it shifts every transaction position up by one, which
        // onItemClick undoes.
        transLatestLst.addHeaderView(getHeaderView(), null, false);

        Utils.enableFastScrollForCompatibleAndroidVersions(transLatestLst);

        // A list restored in onCreate is shown at once; otherwise the adapter is set when the
        // fetch succeeds.
        if(mAdapter != null)   transLatestLst.setAdapter(mAdapter);
        return v;
    }

    @SuppressWarnings("unchecked")
    @Subscribe
    public void onSwipeAPICallSucceeded(SwipeAPICallSucceeded event) {
        String requestUrl = event.response.getUrl();
        Utils.Log(this, "request URL = " + requestUrl);
        // Both calls share one bus, so the URL path decides which response this is; any other URL
        // is ignored.
        if(requestUrl.contains("/fetchTransactions.php")) {          //handle txns fetch api call
            showLoadingSpinner(false);
            mTxnsAPICallInProgress = false;

            SwipeResponse<Map<String, CompletedTransactionPOJO>> swipeResponse = event.swipeResponse;
            Utils.Log(this, "swipeResponse = " + swipeResponse);
            Utils.Log(this, "swipeResponse.data = " + swipeResponse.data);
            if (swipeResponse.response_code == 200 && swipeResponse.data != null) {
                // The response map's values become the list, and the sort puts the newest first.
                List<CompletedTransactionPOJO> transactions = new ArrayList<CompletedTransactionPOJO>(swipeResponse.data.values());
                Collections.sort(transactions, transactionComparator);
                
                //do animation and show transaction list
                AnimationSet set = new AnimationSet(true);

                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(50);
                set.addAnimation(animation);

                // Each row slides down from one row-height above its place while fading in over 50
                // ms.
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                        0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                animation.setDuration(50);
                set.addAnimation(animation);

                // A delay of 0.5 starts each row halfway through the previous row's animation.
                LayoutAnimationController controller =
                        new LayoutAnimationController(set, 0.5f);
                transLatestLst.setLayoutAnimation(controller);
                mAdapter = new TransactionsAdapter(getActivity(), transactions);
                transLatestLst.setAdapter(mAdapter);
            } else {
                showErrorMessage(swipeResponse.message);
            }
        }
        else if(requestUrl.contains("/transactionReport.php")) { //handle transaction report call
            mReportAPICallInProgress = false;
            // Marked done before checking the result, so an error response is not retried by
            // onCreate.
            mReportAPICallSucceeded = true;
            SwipeResponse<Map<String, Object>> swipeResponse = event.swipeResponse;
            if (swipeResponse.response_code == 200 && swipeResponse.data != null) {
                Map<String, Object> data = swipeResponse.data;
                setTransactionReportData(data);
            } else {
                showErrorMessage(swipeResponse.message);
            }
        }
    }

    private void showErrorMessage(String message) {
        Utils.ToastMakeText(getActivity(), message);
    }

    @Subscribe
    public void onSwipeAPICallFailed(SwipeAPICallFailed event) {
        // Every failed call on the bus reaches this subscriber, so only this screen's two are handled.
        String requestUrl = event.error.getUrl();
        if(requestUrl.contains("/fetchTransactions.php")) {
            mTxnsAPICallInProgress = false;
            showLoadingSpinner(false);
        } else if(requestUrl.contains("/transactionReport.php")) {
            mReportAPICallInProgress = false;
        } else {
            return;
        }
        // Reached only for the two known calls, because the else branch returns before the toast.
        Utils.ToastMakeText(getActivity(), event.toString());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("apiCall1InProgress", mTxnsAPICallInProgress);
        outState.putBoolean("apiCall2InProgress", mReportAPICallInProgress);
        outState.putBoolean(KEY_REPORT_API_CALL_SUCCEEDED, mReportAPICallSucceeded);
        // The list is stored as Serializable for onCreate to restore; the cast assumes the
        // adapter's data is a serializable List.
        if(mAdapter != null && mAdapter.getData() != null) {
            outState.putSerializable(KEY_FETCHED_TRANSACTIONS, (Serializable)(mAdapter.getData()));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bus is registered from onCreate to onDestroy, so responses posted while the screen
        // is paused or stopped still clear the in-progress flags.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume of this screen.
        SwipeAppSecurity.isDelayedLock = false;
    }

    private void showLoadingSpinner(boolean flag) {
        mLoadingView.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("unchecked")
    private void setTransactionReportData(Map<String, Object> data) {
        // Expects data.salesData to map yyyy-MM-dd day strings to maps holding a Double
        // totalSalesValue.
        String currencySym = merchant.getDefaultCurrencyObject().getSymbol();

        if (!data.containsKey("salesData")) {
            Utils.Log(this, "Error: report data missing expected key salesData");
        } else {
            Map<String, Object> salesData = (Map<String, Object>) data.get("salesData");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Today's key is formatted the same way as the keys in salesData and uses the device's
            // default time zone.
            String todaysDate = sdf.format(new Date());

            if (!salesData.containsKey(todaysDate)) {
                Utils.Log(this, "Error: salesData missing today's date " + todaysDate);
            } else {
                Map<String, Object> todaysSalesData = (Map<String, Object>) salesData.get(todaysDate);

                // An empty map for today leaves the today text as it was; a failing cast or
                // missing value is only printed.
                if (todaysSalesData.size() > 0) {
                    try {
                        BigDecimal salesValue = new BigDecimal((Double) todaysSalesData.get
                                ("totalSalesValue"));
                        transTodayTxt.setText(currencySym + Utils.currencyFormat(salesValue));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //calculate total mtd sales
                Double totalSalesValue = 0d;
                // The month-to-date total sums every day in salesData. A day without
                // totalSalesValue (an empty day) adds nothing; any other value must be a Double.
                for (String day : salesData.keySet()) {
                    Map<String, Object> daySales = (Map<String, Object>) salesData.get(day);
                    Double salesValueForDay = (Double) daySales.get("totalSalesValue");
                    // For example, days holding 10.5 and 4.5 plus one empty day give a
                    // month-to-date total of 15.0.
                    if (salesValueForDay != null) totalSalesValue += salesValueForDay;
                }
                transMtdTxt.setText(currencySym + Utils.currencyFormat(new BigDecimal(totalSalesValue)));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_standard, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                SettingsActivity.supportOptionClicked(getActivity(), merchant);
                break;
            case R.id.action_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
        }
        // Returns true for every item, so no menu selection reaches the activity's own handler.
        return true;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement TransactionListCallbacks; attaching to any other activity fails
        // immediately.
        if (!(activity instanceof TransactionListCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (TransactionListCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The no-op replaces the activity so a late click after detaching calls nothing.
        mCallbacks = sDummyCallbacks;
    }

    private View getHeaderView() {
        return getActivity().getLayoutInflater().inflate(
                R.layout.item_transaction_header, null, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mAdapter != null) {
            // The header takes position 0, so the first transaction row at position 1 maps to
            // adapter item 0.
            CompletedTransactionPOJO txn = (CompletedTransactionPOJO)mAdapter.getItem(position - 1);
            mCallbacks.onItemSelected(txn);
        }
    }

    public interface TransactionListCallbacks {
        public void onItemSelected(CompletedTransactionPOJO transaction);
    }

    /**
     * Starts as the no-op instance, which is a static field and so is already set when any
     * instance is created.
     */
    private TransactionListCallbacks mCallbacks = sDummyCallbacks;

    /**
     * Ignores every selection; used whenever no activity is attached.
     */
    private static TransactionListCallbacks sDummyCallbacks = new TransactionListCallbacks() {
        @Override
        public void onItemSelected(CompletedTransactionPOJO transaction) {
        }
    };
}
