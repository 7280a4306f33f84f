/*
 * Shows the merchant's open invoices in a searchable list, fetched by a retained SwipeAPIFragment
 * tagged "task" that calls "/fetchInvoices.php" and reports back through the listener methods at
 * the bottom. onCreate finds or creates that fragment. Depending on whether it is running, not yet
 * started or already holding data, onCreate then shows the spinner, starts it, or renders its data
 * at once. setInvoiceData turns the JSON reply into InvoicePOJOs with Gson, keeps the sent, send
 * and pending ones, and gives them to an InvoiceAdapter that the search view filters. Tapping a
 * row opens InvoiceDetailActivity, and a RESULT_POP_OFF_STACK reply from it closes this screen
 * too.
 */
package com.evvobex.swipehqc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.telrevik.swipehqc.R;
import com.evvobex.adapter.InvoiceAdapter;
import com.evvobex.common.ActivityConstants;
import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIFragment;
import com.evvobex.model.InvoicePOJO;
import com.evvobex.model.Merchant;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoicesActivity extends
		SwipeSecureFragmentActivityBase implements SwipeAPIFragment.SwipeAPIFragmentListener,
		AdapterView.OnItemClickListener {

	/**
	 * onError treats a response code equal to this as an empty invoice list rather than as an
	 * error.
	 */
	public static final int RESPONSE_CODE_NO_RESULTS = 404;

	private SwipeAPIFragment mTaskFragment;
	private ProgressBar mLoadingSpinner;
    private ListView mInvoicesListView;
    /**
     * Read from the application in onCreate. It is passed to the API fragment and supplies the
     * console URL for the empty-view link.
     */
    private Merchant merchant;
    /**
     * Null until setInvoiceData first runs, so both search callbacks check it before filtering.
     */
    private InvoiceAdapter mAdapter;
    private View mEmptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyApplication app = (MyApplication) getApplicationContext();
		merchant = app.getMerchant();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.invoices);
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.invoicesactivity_title);
		Utils.setLogoAsActionBarIcon(this, actionBar);

        // Setup list.
        mInvoicesListView = (ListView) findViewById(android.R.id.list);
		mInvoicesListView.setOnItemClickListener(this);
		mInvoicesListView.setTextFilterEnabled(true);//enables search with keyboard typing
		Utils.enableFastScrollForCompatibleAndroidVersions(mInvoicesListView);

        mEmptyView = findViewById(R.id.emptyView);
        mEmptyView.setVisibility(View.GONE);
        TextView emptyViewText = (TextView) findViewById(R.id.emptyViewSubtitle);
        emptyViewText.setText(Html.fromHtml(getString(R.string.invoicesactivity_empty_subtitle, buildMerchantConsoleTextLink())));
        emptyViewText.setMovementMethod(LinkMovementMethod.getInstance());

		mLoadingSpinner = (ProgressBar) findViewById(R.id.progressBar);

		// Invoices API call
		FragmentManager fm = getSupportFragmentManager();
		// A fragment with this tag survives a configuration change, so looking it up first avoids
		// starting a second fetch.
		mTaskFragment = (SwipeAPIFragment) fm.findFragmentByTag("task");

		// if the mTaskFragment is non-null, then it is currently being
		// retained across a configuration change.
		if (mTaskFragment == null) {
			Utils.Log(this, "couldn't get previous taskfragment from FM, creating a new one");

			// Returning here leaves mTaskFragment null and skips the status check below, so no
			// fetch starts and the spinner keeps whatever visibility the layout gives it.
			if(!Utils.isInternetConnectionAvailable(this)) {
				Utils.ToastMakeText(this, R.string.nointernetconnection);
				return;
			}

			mTaskFragment = new SwipeAPIFragment();

			Bundle bundle = new Bundle();
			bundle.putSerializable("com.evvobex.extra.MERCHANT", merchant);
			bundle.putSerializable("com.evvobex.extra.API", "/fetchInvoices.php");
			mTaskFragment.setAPIArguments(bundle);

			// The fragment is added without a view and only carries the call. Its tag must match
			// the lookup above, or the retained instance cannot be found again.
			fm.beginTransaction().add(mTaskFragment, "task").commit();
		}

		// There are three cases. A call still in flight only needs the spinner. A fragment with no
		// data, such as one just created above, is started. A finished fragment's earlier result
		// is rendered directly.
		if(mTaskFragment.isRunning()) {
			Utils.Log(this, "task fragment already running...");
			showLoadingAnimation();
		}else if(mTaskFragment.getFetchedData() == null) {
			Utils.Log(this, "pre-initialized fragment exists, calling start...");
			mTaskFragment.start();
			showLoadingAnimation();
		} else { // The fragment was previously created and exists.  Manually notify the activity
			Utils.Log(this, "task fragment had already finished, calling setInvoices...");
			setInvoiceData(mTaskFragment.getFetchedData());
			hideLoadingAnimation();
		}
	}

    private String buildMerchantConsoleTextLink() {
        // The fixed admin path is appended to the merchant's console URL and wrapped in an anchor
        // whose text is the merchant_console string. Html.fromHtml and LinkMovementMethod in
        // onCreate turn it into a tappable link.
        String url = merchant.getMerchantConsoleUrl() + "/admin/main/index.php?module=merchant-tools&action=invoices";
        return "<a href=\"" + url + "\">" + getString(R.string.merchant_console) + "</a>";
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_standard, menu);

        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.invoicesactivity_search_hint));
        // Submitting and typing both filter the adapter by the query text, so the list narrows as
        // the user types. A query entered before any data arrives is ignored.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String customerName) {
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(customerName);
                }
                return true;
            }
            @Override
            public boolean onQueryTextChange(String customerName) {
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(customerName);
                }
                return true;
            }
        });


        // The search item is added in code after the standard menu is inflated. Collapsing its
        // action view brings back the plain icon.
        menu.add("Search").setIcon(R.drawable.ic_action_search).setActionView(searchView)
           .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, handled or not, is reported as consumed by returning true.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

        case R.id.action_help:
            Utils.launchHelp(this);
            break;

        case R.id.action_settings:
            Intent launchSettings = new Intent(this, SettingsActivity.class);
            startActivity(launchSettings);
            break;

		default:
			break;
		}
		return true;
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the exit slides out, the reverse of the pull-in used in
		// onCreate.
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Report the activity start to analytics.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	}

	private void showLoadingAnimation() {
		if(mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.VISIBLE);
	}

	private void hideLoadingAnimation() {
		if(mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the result code is checked. The request code, which onItemClick sets to 1, is
		// ignored.
		switch (resultCode) {
		case ActivityConstants.RESULT_POP_OFF_STACK:
			// Pass result code 1 back to the caller and close.
			setResult(ActivityConstants.RESULT_POP_OFF_STACK);

			finish();
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, InvoiceDetailActivity.class);
        intent.putExtra("com.telrevik.extra.INVOICE", mAdapter.getItem(position));
        // The activity is started for a result so that a RESULT_POP_OFF_STACK reply can close this
        // list too, through onActivityResult.
        startActivityForResult(intent, 1);
    }

	private void setInvoiceData(JSONObject data) {
		ArrayList<InvoicePOJO> invoices = new ArrayList<InvoicePOJO>();
		// Invoices are read under the keys "0" to length-1, probed in turn. A key that is missing,
		// or an invoice without inv_status, throws and is skipped. For example, keys "0", "1" and
		// "total" give a length of 3, so "0" and "1" are read, "2" throws, and "total" is never
		// read.
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject jsonInvoices = data.getJSONObject(String.valueOf(i));
				if (jsonInvoices.getString("inv_status").equals("sent") || jsonInvoices.getString("inv_status").equals("send") || jsonInvoices.getString("inv_status").equals("pending")) {
					invoices.add(new Gson().fromJson(jsonInvoices.toString(), InvoicePOJO.class));
				}
			}catch(JSONException e) {
			}
		}
		// A new adapter replaces any earlier one, so later search queries filter this list.
		mAdapter = new InvoiceAdapter(this, R.layout.item_invoice, invoices);
		mInvoicesListView.setAdapter(mAdapter);
		// Only an empty result reveals the empty view that onCreate hid.
		if (invoices.isEmpty()) showEmptyView(true);
	}

    private void showEmptyView(boolean visible) {
        if(visible) {
            BaseActivity.fadeInView(mEmptyView, 500L);
        } else {
            BaseActivity.fadeOutView(mEmptyView, 500L);
        }
    }

    //SwipeAPIFragmentListener methods

	@Override
	public void onError(String tag, int responseCode, String errorMessage) {
		// A 404 counts as no invoices, so the empty view with its console link is shown instead of
		// a toast.
		if(responseCode == RESPONSE_CODE_NO_RESULTS) {
			showEmptyView(true);
		} else {
			Utils.ToastMakeText(this, errorMessage);
		}
	}

	@Override
	public void onComplete(String tag) {
		// The spinner is hidden here rather than in onSuccess or onError.
		hideLoadingAnimation();
	}

	@Override
	public void onSuccess(String tag, JSONObject data) {
		Utils.Log(this, "onSuccess called with " + data);
		setInvoiceData(data);
	}

}
