/*
 * Shows one product from the local database inside a fragment, using the same layout as the detail
 * activity, and lets the user add or remove units in the cart held by MyApplication. onCreate
 * takes the merchant and cart from the application and turns on options-menu callbacks.
 * onCreateView binds the views, wires the buttons and calls populateFields, which loads the
 * product by the id in the fragment arguments and fills in the name, minimum quantity,
 * description, stock, image and price. When the product has no price in the merchant's default
 * currency, the system default price is shown under a sliding warning banner, and the add and
 * minus buttons are disabled. The host activity must implement
 * ProductsFragment.LaunchCartCallback: onAttach checks this and stores the activity as the
 * callback that onCreateView hands to the cart bar, and onDetach swaps in a no-op.
 */
package com.evvobex.swipehqc;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Cart;
import com.evvobex.model.Currency;
import com.evvobex.model.Merchant;
import com.evvobex.model.Product;
import com.evvobex.sqlite.DatasourceManager;

import java.math.BigDecimal;

public class ProductDetailsFragment extends SherlockFragment
{
	private Product mProduct;
	private TextView mProductPriceHeaderText;
	private ImageView mProductImage;
	private ImageButton mAddButton, mMinusButton;
	private View mWarningLayout;
	private TextView mWarningText;
	private TextView mAmountInCartText;
	private TextView mStockRemainingText;
	private View mCartBar;

	private Cart mCart;
	private Merchant merchant;
      
   /**
    * A shared no-op callback used while no activity is attached, so mCartCallbacks always holds a
    * usable object; its onCheckoutClicked does nothing.
    */
   private static ProductsFragment.LaunchCartCallback sDummyCartCallbacks = new ProductsFragment.LaunchCartCallback()
   {
      @Override
      public void onCheckoutClicked()
      {
      	
      }
   };
      
   /**
    * Starts as the no-op, becomes the host activity in onAttach, and reverts to the no-op in
    * onDetach.
    */
   private ProductsFragment.LaunchCartCallback mCartCallbacks = sDummyCartCallbacks;

	@Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      Utils.Log(getClass().getSimpleName(), "onCreate");
      // getActivity is non-null here because onAttach has already run. Merchant and cart must be
      // set before onCreateView, which reads both.
      MyApplication app = (MyApplication) getActivity().getApplicationContext();
      this.merchant = app.getMerchant();
      this.mCart = app.getCart();
      // Add menu options to the ActionBar.
      setHasOptionsMenu(true);
   }
	
	@Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      Utils.Log(getClass().getSimpleName(), "onCreateView");
   	// attachToRoot is false because the fragment manager adds the returned view to the container
   	// itself. Lookups go through v, since the fragment's views are not yet part of the activity.
   	View v = inflater.inflate(R.layout.productdetail, container, false);
   	ActionBar actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
   	actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);

      mProductPriceHeaderText = (TextView) v.findViewById(R.id.singlePriceHeaderText);
      mProductImage = (ImageView) v.findViewById(R.id.productdetailProdImageImg);
      mAddButton = (ImageButton) v.findViewById(R.id.addButton);
      mMinusButton = (ImageButton) v.findViewById(R.id.minusButton);
      mWarningLayout = v.findViewById(R.id.warningLayout);
      mWarningText = (TextView) v.findViewById(R.id.warningText);
      ImageButton warningCloseButton = (ImageButton) v.findViewById(R.id.hideWarningButton);
      mAmountInCartText = (TextView) v.findViewById(R.id.amountInCartText);
      mStockRemainingText = (TextView) v.findViewById(R.id.stockRemainingText);
      mCartBar = v.findViewById(R.id.cartBar);
      
      // onAttach runs before onCreateView, so the callback passed here is the host activity rather
      // than the no-op.
      ProductsFragment.setUpCartBar(mCartBar, mCartCallbacks);
      
      // Links in the HTML warning respond to taps only with this movement method set.
      mWarningText.setMovementMethod(LinkMovementMethod.getInstance());
      
      /*
       * Click listeners.
       */
      mAddButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            addButtonClicked();
         }
      });
      
      mMinusButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            minusButtonClicked();
         }
      });
      
      warningCloseButton.setOnClickListener(new View.OnClickListener()
      {
			@Override
			public void onClick(View v)
			{
				hideCurrencyUnavailableWarning();
			}
      });
      
      // The inflated view is passed in because getView() returns null until onCreateView returns.
      // populateFields must run before updateAmountInCartText, which reads mProduct and counts
      // zero when it is null.
      populateFields(v);
      updateAmountInCartText();
   	return v;
   }
	
	/**
	 * Reachable only while the add button is enabled, which populateFields and
	 * populateStaticFields turn off when there is no product or no default-currency price.
	 */
	protected void addButtonClicked()
	{
		// Add one to cart, show num in cart text.
		this.mCart.addProduct(mProduct);
		ProductsActivity.updateCartTotals(getActivity(), mCartBar, mCart, merchant);
		updateAmountInCartText();
	}
	
	private void minusButtonClicked()
	{
		// Remove one from cart, show num in cart text or hide if 0.
		this.mCart.removeProduct(mProduct);
		ProductsActivity.updateCartTotals(getActivity(), mCartBar, mCart, merchant);
		updateAmountInCartText();
	}
	
	/**
	 * Minus is enabled only while at least one unit is in the cart. For example, 2 units shows the
	 * in-cart string with 2, while 0 fades the text out and disables minus.
	 */
	private void updateAmountInCartText()
	{
		int quantityInCart = mProduct == null ? 0 : this.mCart.getQuantityOfProduct(mProduct.getProduct_id());
		
		if(quantityInCart > 0)
		{
			this.mAmountInCartText.setText(getString(R.string.productdetailactivity_number_in_cart, quantityInCart));
			BaseActivity.fadeInView(mAmountInCartText);
			this.mMinusButton.setEnabled(true);
		} else {
			BaseActivity.fadeOutView(mAmountInCartText);
			this.mMinusButton.setEnabled(false);
		}
	}
	
	private void populateFields(View view)
	{
		// Load the product named in the fragment arguments from the database.
		mProduct = getProduct();
		if(mProduct == null)
		{
			Utils.ToastMakeText(getActivity(), R.string.productdetailactivity_error_fetching_product_details_from_database);
			// With no product there is nothing to add to the cart.
			mAddButton.setEnabled(false);
		} else {
			populateStaticFields(view, mProduct);
		}
	}
	
	private void populateStaticFields(View v, Product product)
	{
		// Set the product name as the title of the activity.
		((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(Utils.upperCaseFirstChar(product.getProd_name()));

		TextView minQuantityText = (TextView) v.findViewById(R.id.minimumQuantityText);
		// A minimum of 3 appends "3" to the label; a minimum of 0 or 1 hides the view.
		if (product.getProd_minimum_purchase() > 1)
		{
			minQuantityText.setVisibility(View.VISIBLE);
			minQuantityText.setText(getString(R.string.productdetailactivity_minimum_quantity) 
					+ String.valueOf(product.getProd_minimum_purchase()));
		} else {
			minQuantityText.setVisibility(View.GONE);
		}
		
		((TextView) v.findViewById(R.id.descriptionText)).setText(product.getProd_description());
		
		// Stock text is shown only when stock tracking is on; a stock of 0 or less then shows the
		// out-of-stock string.
		if(product.getProd_stock_enabled()) {
			this.mStockRemainingText.setVisibility(View.VISIBLE);
         int stock = product.getProd_stock();
         if (stock > 0) {
         	this.mStockRemainingText.setText(getString(R.string.productdetailactivity_stock_remaining, stock));
         } else {
         	mStockRemainingText.setText(getString(R.string.productdetailactivity_no_stock_remaining));
         }
		} else {
			this.mStockRemainingText.setVisibility(View.GONE);
		}
		
		// The placeholder goes in first, and the loader uses it for both loading and errors, so a
		// failed download leaves it showing.
		mProductImage.setImageResource(R.drawable.ic_image_placeholder_large);
		// Load the product image over the placeholder, if it has one.
		String url = product.getProd_image();
		// URLs without an image extension skip the request and keep the placeholder.
		if (Utils.hasImageExtension(url))
		{
			MyApplication app = (MyApplication) getActivity().getApplicationContext();
			app.getImageLoader().get(url, ImageLoader.getImageListener(mProductImage,
					 R.drawable.ic_image_placeholder_large, R.drawable.ic_image_placeholder_large));
		}
		
      // If the product lacks a price in the merchant's default currency, the else branch shows the
      // system default price, opens the warning naming the default currency code, and disables
      // both buttons.
      String defaultCurrency = this.merchant.getDefaultCurrency();
      String systemDefaultCurrency = merchant.getSystemDefaultCurrency();
      // Now check if the product has a price in the default currency first, and use that if possible.
      if(mProduct.hasPriceForCurrency(defaultCurrency, systemDefaultCurrency))
      {
      	// Update prices in UI.
      	Currency currencyObj = merchant.getDefaultCurrencyObject();
      	updatePricesInUI(currencyObj, mProduct.getPriceInCurrency(defaultCurrency, systemDefaultCurrency));
      } else {
      	// Show stored prices of system default currency.
      	Currency currencyObj = merchant.getSystemDefaultCurrencyObject();
      	updatePricesInUI(currencyObj, mProduct.getPriceInCurrency(systemDefaultCurrency, systemDefaultCurrency));
      	// Show the merchant that they need to add the default currency price for this product.
      	showCurrencyUnavailableWarning(merchant.getDefaultCurrencyObject());
      	// Disabling both buttons blocks cart changes for this product while it has no
      	// default-currency price.
      	mAddButton.setEnabled(false);
            mMinusButton.setEnabled(false);
      }
	}

	private void updatePricesInUI(Currency currency, BigDecimal amount)
	{
		Utils.Log(this, String.format("in updatePricesInUI(), got currency %s and amount %s", currency, amount));
		// The header reads symbol, formatted amount and currency code, separated by single spaces.
		String amountStr = currency.getSymbol() + " " + Utils.currencyFormat(amount) + " " + currency.getCode();
		// Set the main price header text.
		mProductPriceHeaderText.setText(amountStr);
	}
	
	@Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Up pops the fragment back stack instead of finishing the host activity. Every item returns
      // true, so the event is treated as consumed either way.
      switch (item.getItemId())
      {
         case android.R.id.home:
            // Go back to the previous fragment.
            getActivity().getSupportFragmentManager().popBackStack();
         break;
         default:
         break;
      }

      return true;
   }
	
	@Override
	public void onResume()
	{
		super.onResume();
		Utils.Log(getClass().getSimpleName(), "onResume");
		// The cart belongs to the application and may have changed while this fragment was paused,
		// so the cart bar and count are refreshed on every resume.
		ProductsActivity.updateCartTotals(getActivity(), mCartBar, mCart, merchant, false);
		updateAmountInCartText();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Utils.Log(getClass().getSimpleName(), "onPause");
	}
	
	@Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      // Activities containing this fragment must implement its callbacks.
      if (!(activity instanceof ProductsFragment.LaunchCartCallback))
      {
         throw new IllegalStateException("Activity must implement fragment's callbacks.");
      }
      mCartCallbacks = (ProductsFragment.LaunchCartCallback) activity;
   }
      
   @Override
   public void onDetach()
   {
      super.onDetach();
      // Reset the active callbacks interface to the dummy implementation.
      mCartCallbacks = sDummyCartCallbacks;
   }
   
   private void showCurrencyUnavailableWarning(Currency unavailbleCurrency)
	{
		// The banner is made visible before animating. It slides from one own height above to its
		// place over 300 ms, slowing toward the end.
		mWarningLayout.setVisibility(View.VISIBLE);
      // The format string takes the missing currency code first and the merchant console link
      // second.
      mWarningText.setText(Html.fromHtml(String.format(
      		getString(R.string.productdetailactivity_currency_warning_banner), unavailbleCurrency.getCode(),
      		ProductsActivity.buildMerchantConsoleProductsLink(getActivity(), merchant))));
      Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
      		Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0);
      animation.setDuration(300);
      animation.setInterpolator(new DecelerateInterpolator());
      mWarningLayout.startAnimation(animation);
	}
	
	private void hideCurrencyUnavailableWarning()
	{
		// A banner that is already gone is not animated again.
		if(mWarningLayout.getVisibility() != View.GONE)
		{
			// The view animation does not move the layout, so the banner becomes GONE only when
			// the slide-up ends, which also frees its space.
			Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
         		Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f);
         animation.setDuration(300);
         animation.setInterpolator(new DecelerateInterpolator());
         animation.setAnimationListener(new Animation.AnimationListener()
         {
				@Override
				public void onAnimationStart(Animation animation)
				{
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					mWarningLayout.setVisibility(View.GONE);
				}
         });
         mWarningLayout.startAnimation(animation);
		}
	}
	
	/**
	 * Loads the product whose id the host put in the fragment arguments under
	 * "com.telrevik.extra.PRODUCT_ID". A null result is reported by populateFields with a
	 * toast.
	 */
	private Product getProduct()
	{
		Product product = null;
		DatasourceManager datasourceManager = new DatasourceManager(getActivity());
		// The datasource is opened just for this lookup and closed before returning. The host must
		// have put the id into the fragment arguments under this key.
		datasourceManager.open();
		String product_id = getArguments().getString("com.telrevik.extra.PRODUCT_ID");
		product = datasourceManager.populateProduct(product_id);
		datasourceManager.close();
		return product;
	}
}
