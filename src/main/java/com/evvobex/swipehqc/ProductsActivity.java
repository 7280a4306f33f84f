/*
 * Shows the merchant's products as a searchable list, with a cart summary bar, on a full-screen
 * screen. onCreate takes the merchant and cart from the application object. Each onResume builds
 * the list from the shared ProductManager's products, registers a listener that rebuilds it on
 * every change, and asks the manager to refresh; onPause removes that listener. Tapping a product
 * opens ProductDetailActivity with its id, and the search box filters the current adapter. The
 * cart-bar helpers and the console-link builder are static and public, so they need no instance of
 * this activity.
 */
package com.evvobex.swipehqc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.analytics.tracking.android.EasyTracker;
import com.telrevik.swipehqc.R;
import com.evvobex.adapter.ProductAdapter;
import com.evvobex.common.ActivityConstants;
import com.evvobex.common.Utils;
import com.evvobex.model.Cart;
import com.evvobex.model.Currency;
import com.evvobex.model.IProductsRefreshedListener;
import com.evvobex.model.Merchant;
import com.evvobex.model.Product;
import com.evvobex.model.ProductManager;

import java.math.BigDecimal;
import java.util.List;

public class ProductsActivity extends SwipeSecureFragmentActivityBase implements AdapterView.OnItemClickListener {

    private ListView mProductsListView;
    /**
     * Replaced by a new instance on every resume; onPause removes the one held here, so each
     * registration lasts only while the activity is resumed.
     */
    protected IProductsRefreshedListener refreshListener;
	private Merchant merchant;
	private ProductAdapter mAdapter;
	private Cart mCart;
	private View mCartBar;
	private View mEmptyView;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initUI calls setContentView, so the first layout pass is already full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The cast requires the application class to be MyApplication, otherwise a
        // ClassCastException is thrown here.
        final MyApplication app = (MyApplication)getApplicationContext();
        merchant = app.getMerchant();
        // Merchant and cart are the application-wide instances, so items added on other screens
        // show up in the cart bar on the next resume.
        mCart = app.getCart();
        initUI();
    }

	private void initUI() {
        setContentView(R.layout.products);
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.productsactivity_title);
        Utils.setLogoAsActionBarIcon(this, actionBar);

        mProductsListView = (ListView) findViewById(android.R.id.list);
        mProductsListView.setOnItemClickListener(this);
        mProductsListView.setTextFilterEnabled(true);
        
        mCartBar = findViewById(R.id.cartBar);
        // Wires only the checkout button; its visibility and totals are set later by
        // updateCartTotals.
        setUpCartBar(mCartBar, this);
        mEmptyView = findViewById(R.id.emptyView);
        // Starts hidden; buildView fades it in or out once it knows whether there are products.
        mEmptyView.setVisibility(View.GONE);
        
        TextView emptyViewText = (TextView)findViewById(R.id.emptyViewSubtitle);
        // The console link is passed as a format argument to the subtitle string, Html.fromHtml
        // turns the anchor into a clickable span, and the LinkMovementMethod set below makes taps
        // on it open the link.
        emptyViewText.setText(Html.fromHtml(getString(
        		R.string.productsactivity_empty_subtitle, buildMerchantConsoleProductsLink(this, merchant))));
        emptyViewText.setMovementMethod(LinkMovementMethod.getInstance());
        
        Utils.enableFastScrollForCompatibleAndroidVersions(mProductsListView);
        
        // Entry animation; finish and onStop apply the matching push-out.
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);
        
    	// Keeps the soft keyboard closed on entry, even though the search view can take focus.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * The fixed admin path and query are appended directly to the console base URL, so a base
	 * ending in a slash gives two slashes in a row.
	 */
	public static String buildMerchantConsoleProductsLink(Context context, Merchant merchant) {
		final String url = merchant.getMerchantConsoleUrl() + "/admin/main/index.php?"
				+ "module=merchant-tools&action=products";
		return "<a href=\""+url+"\">"+context.getString(R.string.merchant_console)+"</a>";
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics start here is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	}

	@Override
    public void onResume() {
    	super.onResume();
        Utils.Log(getClass().getSimpleName() , "onResume");
        // The cart bar is updated without animation, so on resume it simply appears or disappears
        // to match the cart.
        loadProducts();
        updateCartTotals(this, mCartBar, mCart, merchant, false);
	}

    @Override
	protected void onPause() {
		super.onPause();
		Utils.Log(getClass().getSimpleName() , "onPause");
		// Without this removal the shared ProductManager would keep calling buildView on a paused
		// activity.
		if (refreshListener != null) {
            Utils.Log(getClass().getSimpleName() , "removed Listener");
            final ProductManager productManager = ProductManager.getSharedInstance(this);
            productManager.removeListener(refreshListener);
        }
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child returning RESULT_POP_OFF_STACK makes this activity finish with the same code, so
		// its own caller receives it too and a chain of screens started for a result closes
		// together.
		switch(resultCode) {
            case ActivityConstants.RESULT_POP_OFF_STACK: {
                setResult(ActivityConstants.RESULT_POP_OFF_STACK);
                finish();
                break;
            }
            default: break;
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.menu_standard, menu);
    	
        // Both submit and every keystroke filter the adapter. The null check is needed because the
        // menu can be built before buildView has created an adapter, which happens only once the
        // currency is known and there are products.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.productsactivity_search_hint));
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String productName) {
				if (mAdapter != null) {
					mAdapter.getFilter().filter(productName);
				}
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String productName) {
				if (mAdapter != null) {
					mAdapter.getFilter().filter(productName);
				}
				return true;
			}
		};
		searchView.setOnQueryTextListener(listener);
        // Collapsing the action view shows a search icon that expands into the search field.
        menu.add("Search")
                .setIcon(R.drawable.ic_action_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The string resource id doubles as the menu item id, and onOptionsItemSelected matches on
        // it.
        menu.add(0, R.string.action_refresh, 0, getString(R.string.action_refresh));
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:  // Respond to the action bar's Up/Home button
	        	finish();
	        	break;
            case R.string.action_refresh: refresh(); break;
            case R.id.action_help: Utils.launchHelp(this); break;
            case R.id.action_settings:{
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            }
        }
        
        // Reports every item as handled, even ids no case matches.
        return true;
    }
    
	protected void refresh() {
		Utils.ToastMakeText(this, R.string.productsactivity_refreshing);
		final ProductManager p = ProductManager.getSharedInstance(this);
		// Results come back through refreshListener: changed rebuilds the list, and error shows a
		// toast.
		p.hardRefresh();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// mAdapter is set by buildView before the list can show rows, so a click always finds it.
		final Product item = mAdapter.getItem(position);
		Intent intent = new Intent(this, ProductDetailActivity.class);
		intent.putExtra("com.telrevik.extra.PRODUCT_ID", item.getProduct_id());
		startActivity(intent);
	}
	
	/**
	 * buildView runs first so cached products appear at once; the listener is registered before
	 * refresh so no change notification from that refresh is missed.
	 */
	private void loadProducts() {
		Utils.Log(getClass().getSimpleName(), "loadProducts");
		buildView();

        refreshListener = new IProductsRefreshedListener() {

            @Override
            public void error() {
            	Utils.ToastMakeText(ProductsActivity.this, R.string.productsactivity_error_loading_products);
            }

            @Override
            public void complete() {
                // nothing
            }

            @Override
            public void changed() {
                buildView();
            }
        };
        final ProductManager productManager = ProductManager.getSharedInstance(this);
        productManager.addListener(refreshListener);
        productManager.refresh();
	}

    protected void buildView() {
        final ProductManager productManager = ProductManager.getSharedInstance(this);
        String defaultCurrencyCode = merchant.getDefaultCurrency();
        String sysDefaultCurrencyCode = merchant.getSystemDefaultCurrency();
        // matches("") is true only for the empty string, so null and empty codes both take the
        // error branch.
        if (sysDefaultCurrencyCode != null && !sysDefaultCurrencyCode.matches("")) {
            // The system default currency and the merchant's preferred currency are both handed to
            // the adapter to price each row.
            Currency defaultCurrency = Currency.getCurrency(sysDefaultCurrencyCode);
            Currency preferredCurrency = Currency.getCurrency(defaultCurrencyCode);
            final List<Product> products = productManager.getAll();
            if (products.size() == 0) {
            	// With no products the empty view fades in, and the list keeps whatever adapter it
            	// already had.
            	showEmptyView(true);
            } else {
            	showEmptyView(false);
                // A fresh adapter is built on every call, so filter text typed before a rebuild is
                // not applied to the new adapter.
                mAdapter = new ProductAdapter(this, R.layout.item_product, products, defaultCurrency, preferredCurrency);
                mProductsListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        } else {
        	String errorMsg = "Error: can't load products as default currency not yet fetched";
        	Utils.Log(ProductsActivity.class.getSimpleName(), errorMsg);
        	Utils.ToastMakeText(this, errorMsg);
        }
    }
    
    public static void setUpCartBar(View cartBar, Activity activity) {
    	final Button checkoutButton = (Button)cartBar.findViewById(R.id.checkoutButton);
    	final Activity a = activity;
    	checkoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				a.startActivity(new Intent(a, CartActivity.class));
			}
		});
    }
    
    public static void updateCartTotals(Context ctx, View cartBar, Cart cart, Merchant merchant) {
    	updateCartTotals(ctx, cartBar, cart, merchant, true);
    }
    
    /**
     * An empty cart hides the bar, either by sliding it out or by setting it GONE. Otherwise the
     * bar is shown if hidden and its texts are filled: the item count from sumProducts, and the
     * total as the currency symbol, a space, then the formatted total.
     */
    public static void updateCartTotals(Context ctx, View cartBar, Cart cart, Merchant merchant, boolean animateCartBar) {
    	if (cart.isEmpty()) {
    		if (animateCartBar) {
    			BaseActivity.pushOutToBottom(ctx, cartBar);
    		} else {
    			cartBar.setVisibility(View.GONE);
    		}
    	} else {
    		if (cartBar.getVisibility() != View.VISIBLE) {
    			if (animateCartBar) {
    				BaseActivity.pullInFromBottom(ctx, cartBar);
    			} else {
    				cartBar.setVisibility(View.VISIBLE);
    			}
    		}
			TextView numberOfItemsText = (TextView)cartBar.findViewById(R.id.numItemsText);
    		TextView totalChargeText = (TextView)cartBar.findViewById(R.id.cartTotalText);
    		numberOfItemsText.setText(String.valueOf(cart.sumProducts()));
    		// The total is priced in the merchant's default currency, the same currency whose
    		// symbol is shown.
    		Currency cartCurrency = merchant.getDefaultCurrencyObject();
    		BigDecimal totalCost = cart.getTotalCost(cartCurrency, merchant);
    		Utils.Log("ProductsActivity", "totalCost = " + totalCost);
    		String symbol = cartCurrency.getSymbol();
    		totalChargeText.setText((symbol + " " + Utils.currencyFormat(totalCost)));
    	}
    }
    
    /**
     * Both fades last 500 ms.
     */
    private void showEmptyView(boolean visible) {
    	if (visible) {
    		BaseActivity.fadeInView(mEmptyView, 500);
    	} else {
    		BaseActivity.fadeOutView(mEmptyView, 500);
    	}
    }
}
