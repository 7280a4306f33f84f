/*
 * Shows one product from the local database in a full-screen activity and lets the user add or
 * remove units of it in the cart held by MyApplication. onCreate takes the merchant and cart from
 * the application. initUI then inflates the layout, wires the buttons and calls populateFields,
 * which loads the product by the id in the intent extras and fills in the name, minimum quantity,
 * description, stock, image and price. The price is shown in the merchant's default currency when
 * the product has one. Otherwise the system default price is shown, a sliding warning banner
 * appears, and the add and minus buttons are disabled. Each add or minus click changes the cart,
 * passes it to ProductsActivity.updateCartTotals and redraws the in-cart count; onResume repeats
 * those two refreshes.
 */
package com.evvobex.swipehqc;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Cart;
import com.evvobex.model.Currency;
import com.evvobex.model.Merchant;
import com.evvobex.model.Product;
import com.evvobex.sqlite.DatasourceManager;

import java.math.BigDecimal;

public class ProductDetailActivity extends SwipeSecureFragmentActivityBase
{
	/**
	 * Null when the database lookup fails; updateAmountInCartText then counts zero in the cart,
	 * and populateFields disables the add button.
	 */
	private Product mProduct;
	private TextView mProductPriceHeaderText;
	private ImageView mProductImage;
	private ImageButton mAddButton, mMinusButton;
	private View mWarningLayout;
	private TextView mWarningText;
	private TextView mAmountInCartText;
	private TextView mStockRemainingText;
	private View mCartBar;

	/**
	 * Cart and merchant come from MyApplication, so this activity works on the same cart object
	 * that other screens obtain there rather than owning its own.
	 */
	private Cart mCart;
	private Merchant merchant;

	@Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Both must be set before initUI, because populateStaticFields reads the merchant's
      // currencies and updateAmountInCartText queries the cart.
      MyApplication app = (MyApplication) getApplicationContext();
      this.merchant = app.getMerchant();
      this.mCart = app.getCart();

      initUI();
   }
	
	private void initUI() {
		// The layout must be inflated before the findViewById calls below, otherwise each lookup
		// returns null.
		setContentView(R.layout.productdetail);
      // Pulls this screen in from the left while the previous one holds still; onPause and onStop
      // set the reverse pair for leaving.
      overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);

      // Fullscreen mode.
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      Utils.setLogoAsActionBarIcon(this, actionBar);
      
      mProductPriceHeaderText = (TextView) findViewById(R.id.singlePriceHeaderText);
      mProductImage = (ImageView) findViewById(R.id.productdetailProdImageImg);
      mAddButton = (ImageButton) findViewById(R.id.addButton);
      mMinusButton = (ImageButton) findViewById(R.id.minusButton);
      mWarningLayout = findViewById(R.id.warningLayout);
      mWarningText = (TextView) findViewById(R.id.warningText);
      ImageButton warningCloseButton = (ImageButton) findViewById(R.id.hideWarningButton);
      mAmountInCartText = (TextView) findViewById(R.id.amountInCartText);
      mStockRemainingText = (TextView) findViewById(R.id.stockRemainingText);
      mCartBar = findViewById(R.id.cartBar);
      
      ProductsActivity.setUpCartBar(mCartBar, this);
      
      // Links in the HTML warning built by showCurrencyUnavailableWarning respond to taps only
      // with this movement method set; without it they render but do nothing.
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
      
      // populateFields must run first because updateAmountInCartText reads mProduct; with a null
      // product the count is zero, the text fades out and minus is disabled.
      populateFields();
      updateAmountInCartText();
	}
	
	/**
	 * Reachable only while the add button is enabled, which populateFields and
	 * populateStaticFields turn off when there is no product or no default-currency price.
	 */
	protected void addButtonClicked()
	{
		// Add one to cart, show num in cart text.
		this.mCart.addProduct(mProduct);
		ProductsActivity.updateCartTotals(this, mCartBar, mCart, merchant);
		updateAmountInCartText();
	}
	
	private void minusButtonClicked()
	{
		// Remove one from cart, show num in cart text or hide if 0.
		this.mCart.removeProduct(mProduct);
		ProductsActivity.updateCartTotals(this, mCartBar, mCart, merchant);
		updateAmountInCartText();
	}
	
	/**
	 * Shows the count and enables minus only while at least one unit is in the cart. For example,
	 * 2 in the cart formats the in-cart string with 2; at 0 the text fades out and minus is
	 * disabled, so it cannot be pressed at zero.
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
	
	private void populateFields()
	{
		// Load the product named in the intent extras from the database.
		mProduct = getProduct();
		if(mProduct == null)
		{
			Utils.ToastMakeText(this, R.string.productdetailactivity_error_fetching_product_details_from_database);
			// With no product there is nothing to add to the cart.
			mAddButton.setEnabled(false);
		} else {
			populateStaticFields(mProduct);
		}
	}
	
	private void populateStaticFields(Product product)
	{
		// Set the product name as the title of the activity.
		getSupportActionBar().setTitle(Utils.upperCaseFirstChar(product.getProd_name()));

		TextView minQuantityText = (TextView) findViewById(R.id.minimumQuantityText);
		// Only a minimum above one is shown; a minimum of 3 appends "3" to the label, while 0 or 1
		// hides the view.
		if (product.getProd_minimum_purchase() > 1)
		{
			minQuantityText.setVisibility(View.VISIBLE);
			minQuantityText.setText(getString(R.string.productdetailactivity_minimum_quantity) 
					+ String.valueOf(product.getProd_minimum_purchase()));
		} else {
			minQuantityText.setVisibility(View.GONE);
		}
		
		((TextView) findViewById(R.id.descriptionText)).setText(product.getProd_description());
		
		// Stock text appears only when stock tracking is on for the product; a stock of 0 or less
		// then shows the out-of-stock string instead of a count.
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
		
		// The placeholder goes in first, and the loader's listener uses the same drawable for
		// loading and for errors, so a failed download leaves the placeholder showing.
		mProductImage.setImageResource(R.drawable.ic_image_placeholder_large);
		// Load the product image over the placeholder, if it has one.
		String url = product.getProd_image();
		// URLs without an image extension skip the request and keep the placeholder.
		if (Utils.hasImageExtension(url))
		{
			MyApplication app = (MyApplication) getApplicationContext();
			app.getImageLoader().get(url, ImageLoader.getImageListener(mProductImage,
					 R.drawable.ic_image_placeholder_large, R.drawable.ic_image_placeholder_large));
		}
		
      // For example, take a product priced only in the system default currency when the merchant's
      // default is a different code. The else branch shows the system default price, opens the
      // warning naming the default currency, and disables both buttons.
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
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getSupportMenuInflater().inflate(R.menu.menu_standard, menu);
      return true;
   }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item returns true, including unhandled ones, so the event is treated as consumed
		// either way.
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Kill this activity and go back to ProductsActivity.
				finish();
			break;

			case R.id.action_settings:
				Intent settings = new Intent(this, SettingsActivity.class);
		      startActivity(settings);
			break;
			case R.id.action_help:
				Utils.launchHelp(this);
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
		// The cart belongs to the application and may have changed while this screen was paused,
		// so the cart bar and count are refreshed on each resume.
		ProductsActivity.updateCartTotals(this, mCartBar, mCart, merchant, false);
		updateAmountInCartText();
	}
	
	private void showCurrencyUnavailableWarning(Currency unavailbleCurrency)
	{
		// The banner is made visible before animating. It starts one full own height above its
		// place (-1 relative to self) and settles at 0 over 300 ms, slowing toward the end.
		mWarningLayout.setVisibility(View.VISIBLE);
      // The format string takes the missing currency code first and the merchant console link
      // second; Html.fromHtml turns the result into styled text with a tappable link.
      mWarningText.setText(Html.fromHtml(String.format(
      		getString(R.string.productdetailactivity_currency_warning_banner), unavailbleCurrency.getCode(),
      		ProductsActivity.buildMerchantConsoleProductsLink(this, merchant))));
      Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
      		Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0);
      animation.setDuration(300);
      animation.setInterpolator(new DecelerateInterpolator());
      mWarningLayout.startAnimation(animation);
	}
	
	private void hideCurrencyUnavailableWarning()
	{
		// A banner that is already gone is not animated again, so repeated taps on close do
		// nothing.
		if(mWarningLayout.getVisibility() != View.GONE)
		{
			// Slides from its place to one own height above. A view animation does not move the
			// layout, so the banner is set to GONE only when the animation ends; that also frees
			// its space.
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
	 * Loads the product whose id arrives in the intent extras under
	 * "com.telrevik.extra.PRODUCT_ID". A null result is reported by populateFields with a
	 * toast.
	 */
	private Product getProduct()
	{
		Product product = null;
		DatasourceManager datasourceManager = new DatasourceManager(this);
		// The datasource is opened just for this lookup and closed before the product is returned.
		datasourceManager.open();
		String product_id = getIntent().getExtras().getString("com.telrevik.extra.PRODUCT_ID");
		product = datasourceManager.populateProduct(product_id);
		datasourceManager.close();
		return product;
	}
	
	@Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      Utils.Log(getClass().toString(), "onConfigurationChanged");
   }
	
	@Override
   protected void onDestroy()
   {
      super.onDestroy();
      Utils.Log(getClass().toString(), "onDestroy");
   }
	
   @Override
   protected void onPause()
   {
   	// Sets the exit animation that pushes this screen out to the left; onStop sets the same pair
   	// again.
   	overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
   	super.onPause();
   }
   
   @Override
   public void onStart() {
   	super.onStart();
      // Paired with activityStop in onStop, so analytics sees when this screen becomes visible and
      // when it stops.
      EasyTracker.getInstance(this).activityStart(this);
   }
   
   @Override
   public void onStop() {
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
      overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
   }
}
