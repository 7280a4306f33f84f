/*
 * Shows the invoice list as a fragment that fetches invoices itself through a Retrofit ISwipeAPI
 * and receives the reply as events on the shared Otto bus. onCreate builds the service, registers
 * on the bus and restores the in-progress flag and any saved invoices. It starts a fetch only when
 * the saved state holds neither of those. onCreateView then binds any existing adapter and shows
 * the spinner if a call is pending. The bus handlers act only on "/fetchInvoices.php" replies:
 * they clear the flag and show the sent, send and pending invoices, the empty view, or a toast.
 * Row taps reach the host activity through InvoiceListCallbacks, which onAttach requires the host
 * to implement.
 */
package com.evvobex.swipehqc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.telrevik.swipehqc.R;
import com.squareup.otto.Subscribe;
import com.evvobex.adapter.InvoiceAdapter;
import com.evvobex.common.BusProvider;
import com.evvobex.common.Utils;
import com.evvobex.connection.ISwipeAPI;
import com.evvobex.connection.SwipeAPICallFailed;
import com.evvobex.connection.SwipeAPICallSucceeded;
import com.evvobex.connection.SwipeResponse;
import com.evvobex.connection.SwipeResponseBusCallback;
import com.evvobex.model.InvoicePOJO;
import com.evvobex.model.Merchant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;

public class InvoicesFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	/**
	 * Bundle key for the adapter's invoice list. If it is present on restore, the invoices count
	 * as already fetched.
	 */
	private static final String KEY_FETCHED_INVOICES = "fetchedInvoices";

	public static final int RESPONSE_CODE_NO_RESULTS = 404;

    private Merchant merchant;
    private InvoiceAdapter mAdapter;
    private View mEmptyView;
    private ListView mInvoicesListView;

    private ProgressBar mLoadingSpinner;

    /**
     * True from the moment a fetch is sent until a matching success or failure event arrives. It
     * is saved under "apiCall1InProgress" so a recreated fragment neither repeats the call nor
     * loses the spinner.
     */
    private boolean mAPICallInProgress = false;

    private ISwipeAPI mService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		MyApplication app = (MyApplication) getActivity().getApplicationContext();
        merchant = app.getMerchant();

		// The FULL log level logs whole requests and responses under the log tag RETROFIT.
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(merchant.getApiUrl())
		.setLogLevel(RestAdapter.LogLevel.FULL).setLog(new AndroidLog("RETROFIT")).build();
		mService = restAdapter.create(ISwipeAPI.class);
		// Subscribed from create to destroy, so a response that arrives while the screen is away
		// or being recreated still reaches a fragment and clears the restored flag.
		BusProvider.getInstance().register(this);

		boolean alreadyFetchedInvoices = false;
		if(savedInstanceState != null) {
			// A saved bundle without the flag counts as no call in progress.
			if(savedInstanceState.containsKey("apiCall1InProgress")) {
				mAPICallInProgress = savedInstanceState.getBoolean("apiCall1InProgress");
			}else {
				mAPICallInProgress = false;
			}
			if(savedInstanceState.containsKey(KEY_FETCHED_INVOICES)) {
				// This cast relies on onSaveInstanceState having stored the adapter's data under
				// this key.
				List<InvoicePOJO> invoices = (List<InvoicePOJO>) savedInstanceState.getSerializable(KEY_FETCHED_INVOICES);
				mAdapter = new InvoiceAdapter(getActivity(), R.layout.item_invoice, invoices);
				alreadyFetchedInvoices = true;
			}
		}

		// A fetch is sent on a fresh start, or when the saved state had neither a pending call nor
		// invoices. For example, a rotation in the middle of a call restores true and sends
		// nothing.
		if(!mAPICallInProgress && !alreadyFetchedInvoices) {
			// The merchant's standard parameters are copied into a new map before the call.
			HashMap<String, String> params = new HashMap<String, String>(merchant.getStandardAPIParams());
			// The shared bus callback posts the outcome as an event, which the @Subscribe methods
			// below handle.
			mService.fetchInvoices(params, SwipeResponseBusCallback.getInstance());
			mAPICallInProgress = true;
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.invoices, container, false);

        // setup the actionbar
		final ActionBar actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.invoicesactivity_title);

        // Setup list.
        mInvoicesListView = (ListView) v.findViewById(android.R.id.list);
		mInvoicesListView.setOnItemClickListener(this);
		mInvoicesListView.setTextFilterEnabled(true);//enables search with keyboard typing
		Utils.enableFastScrollForCompatibleAndroidVersions(mInvoicesListView);

		// An adapter kept from saved state or from an earlier reply is bound to the newly inflated
		// list view.
		if(mAdapter!=null) mInvoicesListView.setAdapter(mAdapter);

        mEmptyView = v.findViewById(R.id.emptyView);
        mEmptyView.setVisibility(View.GONE);
        TextView emptyViewText = (TextView) v.findViewById(R.id.emptyViewSubtitle);
        emptyViewText.setText(Html.fromHtml(getString(R.string.invoicesactivity_empty_subtitle, buildMerchantConsoleTextLink())));
        emptyViewText.setMovementMethod(LinkMovementMethod.getInstance());

        mLoadingSpinner = (ProgressBar) v.findViewById(R.id.progressBar);
        // The spinner is hidden by default and shown only while mAPICallInProgress is set.
        mLoadingSpinner.setVisibility(View.GONE);

		if(mAPICallInProgress) {
			showLoadingAnimation();
		}

        return v;
    }

    private String buildMerchantConsoleTextLink() {
        String url = merchant.getMerchantConsoleUrl() + "/admin/main/index.php?module=merchant-tools&action=invoices";
        return "<a href=\"" + url + "\">" + getString(R.string.merchant_console) + "</a>";
    }

    private void showEmptyView(boolean visible) {
        if(visible) {
            BaseActivity.fadeInView(mEmptyView, 500);
        } else {
            BaseActivity.fadeOutView(mEmptyView, 500);
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_standard, menu);

        // The search view is built from the action bar's themed context so that it matches the
        // bar.
        SearchView searchView = new SearchView(((SherlockFragmentActivity)getActivity()).getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.invoicesactivity_search_hint));
        // Both submitting and every keystroke filter the current adapter. Queries entered before
        // the first reply are dropped.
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

        menu.add("Search").setIcon(R.drawable.ic_action_search).setActionView(searchView)
           .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ones not handled here. Unlike the activity, home
		// is not handled.
		switch (item.getItemId()) {
        case R.id.action_help:
            SettingsActivity.supportOptionClicked(getActivity(), merchant);
            break;

        case R.id.action_settings:
            Intent launchSettings = new Intent(getActivity(), SettingsActivity.class);
            startActivity(launchSettings);
            break;
		}
		return true;
	}

	@Subscribe
	public void onSwipeAPICallSucceeded(SwipeAPICallSucceeded event) {
		// Replies to other API calls arrive on the same bus, so the URL decides whether this reply
		// belongs to the invoice list.
		if(event.response.getUrl().contains("/fetchInvoices.php")) {
			mAPICallInProgress = false;
			hideLoadingAnimation();

			SwipeResponse<Map<String, InvoicePOJO> > swipeResponse = event.swipeResponse;
			// A 200 with data renders the list. Any other reply shows the empty view on 404, or a
			// toast with the server's message otherwise.
			if(swipeResponse.response_code == 200 && swipeResponse.data != null) {
				// Rows follow the value order of the map, not its keys.
				List<InvoicePOJO> invoices = new ArrayList<InvoicePOJO>(swipeResponse.data.values());

				// Keep only the invoices that are currently in an actionable state
				List<InvoicePOJO> filteredInvoices = new ArrayList<InvoicePOJO>();
				for(InvoicePOJO invoice : invoices) {
					String status = invoice.inv_status;
					// The status must exactly equal one of these three strings, including case.
					if(status.equals("sent") || status.equals("send") || status.equals("pending")) {
						filteredInvoices.add(invoice);
					}
				}

				mAdapter = new InvoiceAdapter(getActivity(), R.layout.item_invoice, filteredInvoices);
				mInvoicesListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();

				AnimationSet set = new AnimationSet(true);

				Animation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(150);
				set.addAnimation(animation);

				// Each row fades in over 150 ms, and each starts half that duration, 75 ms, after
				// the row before it.
				LayoutAnimationController controller =
				    new LayoutAnimationController(set, 0.5f);
				mInvoicesListView.setLayoutAnimation(controller);
				// The empty view is shown only when the filter leaves no invoices, even if the
				// server returned some.
				if (filteredInvoices.isEmpty()) showEmptyView(true);

			}else {
				if(swipeResponse.response_code == RESPONSE_CODE_NO_RESULTS) {
					showEmptyView(true);
				} else {
					showErrorMessage(swipeResponse.message);
				}
			}
		}
	}

	@Subscribe
	public void onSwipeAPICallFailed(SwipeAPICallFailed event) {
		// As for success, only a failed "/fetchInvoices.php" call ends the invoice loading state.
		// The event's toString is shown as the message.
		if(event.error.getUrl().contains("/fetchInvoices.php")) {
			mAPICallInProgress = false;
			hideLoadingAnimation();
			showErrorMessage(event.toString());
		}
	}

	private void showErrorMessage(String message) {
		Utils.ToastMakeText(getActivity(), message);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The bus subscription lives from onCreate to onDestroy, so results posted while paused
		// are still delivered to this fragment.
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * A callback interface that all activities containing this fragment must implement. This mechanism allows activities to be notified of item selections.
	 */
	public interface InvoiceListCallbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(InvoicePOJO invoice);
	}

	/**
	 * A dummy implementation of the {@link InvoiceListCallbacks} interface that does nothing. Used only when this fragment is not attached to an activity.
	 */
	private static InvoiceListCallbacks sDummyCallbacks = new InvoiceListCallbacks() {
		@Override
		public void onItemSelected(InvoicePOJO invoice) {
		}
	};

	/**
	 * The fragment's current callback object, which is notified of list item clicks.
	 */
	private InvoiceListCallbacks mCallbacks = sDummyCallbacks;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof InvoiceListCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		// Stored so that onItemClick forwards selections to the host. onDetach swaps back to the
		// no-op callbacks.
		mCallbacks = (InvoiceListCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	/*
	 *  Saves the call state and the fetched invoices so the list
	 *  can be restored if the fragment is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The flag is saved even when false, so a restore reads an explicit value.
		outState.putBoolean("apiCall1InProgress", mAPICallInProgress);
		if(mAdapter != null && mAdapter.getData() != null) {
			// The adapter's data is stored only when an adapter exists. If no reply had arrived
			// and no call was pending, a recreated fragment fetches again.
			outState.putSerializable(KEY_FETCHED_INVOICES, (Serializable)mAdapter.getData());
		}
		super.onSaveInstanceState(outState);
	}

	private void showLoadingAnimation() {
		if(mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.VISIBLE);
	}

	private void hideLoadingAnimation() {
		if(mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.GONE);
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter supplies the invoice for the tapped row, and the host activity decides what
		// to show for it.
		InvoicePOJO invoice = mAdapter.getItem(position);
		mCallbacks.onItemSelected(invoice);
	}

}
