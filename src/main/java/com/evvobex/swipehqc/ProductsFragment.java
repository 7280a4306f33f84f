/*
 * Fragment form of the product list, for hosts that implement both callback interfaces declared
 * here. Product taps and the checkout button are passed to the host instead of starting
 * activities, and help goes through SettingsActivity.supportOptionClicked. onCreate reads the
 * merchant and cart from the application object and turns on the options menu. onCreateView builds
 * the list and cart bar. onResume loads products and registers a change listener with the shared
 * ProductManager, and onPause removes it. onAttach refuses hosts that lack either interface, and
 * onDetach swaps both callbacks back to no-op versions.
 */
package com.evvobex.swipehqc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.telrevik.swipehqc.R;
import com.evvobex.adapter.ProductAdapter;
import com.evvobex.common.Utils;
import com.evvobex.model.Cart;
import com.evvobex.model.Currency;
import com.evvobex.model.IProductsRefreshedListener;
import com.evvobex.model.Merchant;
import com.evvobex.model.Product;
import com.evvobex.model.ProductManager;

import java.math.BigDecimal;
import java.util.List;

public class ProductsFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
	
    private ListView mProductsListView;
    /**
     * A new listener is made and registered on every resume; onPause removes the one held here.
     */
    protected IProductsRefreshedListener refreshListener;
	private Merchant merchant;
	private ProductAdapter mAdapter;
	private Cart mCart;
	private View mCartBar;
	
	private String default_currency;
	
	/**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface ProductsListCallbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id);
    }
    
    public interface LaunchCartCallback {
    	public void onCheckoutClicked();
    }

    /**
     * A dummy implementation of the {@link ProductsListCallbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static ProductsListCallbacks sDummyCallbacks = new ProductsListCallbacks() {
        @Override
        public void onItemSelected(String id) {
        }
    };
    
    /**
     * No-op cart callback, used while the fragment is detached so a checkout click does nothing.
     */
    private static LaunchCartCallback sDummyCartCallbacks = new LaunchCartCallback() {

		@Override
		public void onCheckoutClicked() {
			
		}
	};
    
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private ProductsListCallbacks mCallbacks = sDummyCallbacks;
    
    /**
     * Starts as the no-op version, is set to the host in onAttach, and is reset in onDetach.
     */
    private LaunchCartCallback mCartCallbacks = sDummyCartCallbacks;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
        
        // getActivity is non-null here because onCreate follows onAttach; the cast requires the
        // application class to be MyApplication.
        final MyApplication app = (MyApplication)getActivity().getApplicationContext();
        merchant = app.getMerchant();
        mCart = app.getCart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	View v = inflater.inflate(R.layout.products, container, false);
        
        // The cast requires the host to be a SherlockFragmentActivity, which gives it the support
        // action bar.
        final ActionBar actionBar = ((SherlockFragmentActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.productsactivity_title);

        mProductsListView = (ListView) v.findViewById(android.R.id.list);
        mProductsListView.setOnItemClickListener(this);
        mProductsListView.setTextFilterEnabled(true);
        // The ListView itself shows this view whenever the adapter has no rows, so buildView needs
        // no separate empty branch.
        mProductsListView.setEmptyView(v.findViewById(R.id.emptyView));
        mCartBar = v.findViewById(R.id.cartBar);
        // The click listener keeps the callback object passed at this point, not the field. Since
        // onCreateView runs after onAttach, that object is the host.
        setUpCartBar(mCartBar, mCartCallbacks);
        
        Utils.enableFastScrollForCompatibleAndroidVersions(mProductsListView);
        
        return v;
	}

	@Override
    public void onResume() {
    	super.onResume();
        Utils.Log(getClass().getSimpleName() , "onResume");
        loadProducts();
        // No animation on resume, so the bar just matches the cart's current state.
        updateCartTotals(getActivity(), mCartBar, mCart, merchant, false);
	}

    @Override
	public void onPause() {
		super.onPause();
		Utils.Log(getClass().getSimpleName() , "onPause");
		if (refreshListener != null) {
            Utils.Log(getClass().getSimpleName() , "removed Listener");
            // Removing the listener stops the shared manager from rebuilding this fragment's list
            // while it is paused.
            final ProductManager productManager = ProductManager.getSharedInstance(getActivity());
            productManager.removeListener(refreshListener);
        }
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both interfaces are required; a host that lacks either one fails at attach time rather
        // than on the first click.
        if ((!(activity instanceof ProductsListCallbacks)) || (!(activity instanceof LaunchCartCallback))) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (ProductsListCallbacks) activity;
        mCartCallbacks = (LaunchCartCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
        mCartCallbacks = sDummyCartCallbacks;
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.menu_standard, menu);
        // The search view uses the action bar's themed context so it matches the bar's styling.
        SearchView searchView = new SearchView(((SherlockFragmentActivity)getActivity()).getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.productsactivity_search_hint));
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String productName) {
				if (mAdapter != null) {
					// The null check covers searches made before buildView has created an adapter,
					// for example while the currency is still unknown.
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
        menu.add("Search")
                .setIcon(R.drawable.ic_action_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The string resource id is used as the item id, and the refresh case below matches on it.
        menu.add(0, R.string.action_refresh, 0, getString(R.string.action_refresh));
	}
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.string.action_refresh: refresh(); break;
            // Help receives the merchant, unlike the activity version, which calls
            // Utils.launchHelp.
            case R.id.action_help: { SettingsActivity.supportOptionClicked(getActivity(), merchant); break; }
            case R.id.action_settings:{
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            }
        }
        
        // Returns true for every item, including ids no case matches.
        return true;
    }
    
	protected void refresh() {
		Utils.ToastMakeText(getActivity(), R.string.productsactivity_refreshing);
		final ProductManager p = ProductManager.getSharedInstance(getActivity());
		// The outcome arrives through refreshListener: changed rebuilds the list, and error shows
		// a toast.
		p.hardRefresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Product item = mAdapter.getItem(position);
		// Only the product id goes to the host, which decides how to show the details.
		mCallbacks.onItemSelected(item.getProduct_id());
	}
	
	private void loadProducts() {
		Utils.Log(getClass().getSimpleName(), "loadProducts");
		// The list is built from cached products before registering and refreshing, so existing
		// data shows immediately and no change from this refresh is missed.
		buildView();

        refreshListener = new IProductsRefreshedListener() {

            @Override
            public void error() {
            	Utils.ToastMakeText(getActivity(), R.string.productsactivity_error_loading_products);
            }

            @Override
            public void complete() {
                // nothing
            }

            @Override
            public void changed() {
                // Every change notification rebuilds the whole adapter.
                buildView();
            }
        };
        final ProductManager productManager = ProductManager.getSharedInstance(getActivity());
        productManager.addListener(refreshListener);
        productManager.refresh();
	}

    protected void buildView() {
        final ProductManager productManager = ProductManager.getSharedInstance(getActivity());
        String defaultCurrencyCode = merchant.getDefaultCurrency();
        String sysDefaultCurrencyCode = merchant.getSystemDefaultCurrency();
        // The adapter is built only once the system default currency is known. An empty product
        // list still gets an adapter, and the list shows its empty view.
        if (sysDefaultCurrencyCode != null && !sysDefaultCurrencyCode.matches("")) {
            Currency defaultCurrency = Currency.getCurrency(sysDefaultCurrencyCode);
            Currency preferredCurrency = Currency.getCurrency(defaultCurrencyCode);
            final List<Product> products = productManager.getAll();
            // A new adapter replaces the previous one on every rebuild, so filter text from the
            // search box is not applied to it.
            mAdapter = new ProductAdapter(getActivity(), R.layout.item_product, products, defaultCurrency, preferredCurrency);
            mProductsListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        } else {
        	String errorMsg = "Error: can't load products as default currency not yet fetched";
        	Utils.Log(ProductsFragment.class.getSimpleName(), errorMsg);
        	// Without a system default currency the list keeps its previous adapter, and the toast
        	// shows this fixed message.
        	Utils.ToastMakeText(getActivity(), errorMsg);
        }
    }
    
    /**
     * Takes the callback instead of an Activity, so the checkout button works in any host that
     * implements LaunchCartCallback.
     */
    public static void setUpCartBar(View cartBar, LaunchCartCallback callback) {
    	final Button checkoutButton = (Button)cartBar.findViewById(R.id.checkoutButton);
    	final LaunchCartCallback c = callback;
    	checkoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				c.onCheckoutClicked();
			}
		});
    }
    
    public static void updateCartTotals(Context ctx, View cartBar, Cart cart, Merchant merchant) {
    	// This overload always animates the cart bar's show and hide.
    	updateCartTotals(ctx, cartBar, cart, merchant, true);
    }
    
    /**
     * An empty cart slides the bar out or sets it GONE. Otherwise the bar is shown if hidden, the
     * count comes from sumProducts, and the total text is the symbol, a space, then the formatted
     * total of the cart priced in the merchant's default currency.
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
    		Currency cartCurrency = merchant.getDefaultCurrencyObject();
    		BigDecimal totalCost = cart.getTotalCost(cartCurrency, merchant);
    		// Logs under the activity's tag, so output from both screens appears under one name.
    		Utils.Log("ProductsActivity", "totalCost = " + totalCost);
    		String symbol = cartCurrency.getSymbol();
    		totalChargeText.setText((symbol + " " + Utils.currencyFormat(totalCost)));
    	}
    }
}
