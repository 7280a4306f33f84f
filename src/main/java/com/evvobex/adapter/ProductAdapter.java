package com.evvobex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Currency;
import com.evvobex.model.Product;
import com.evvobex.swipehqc.MyApplication;

import java.math.BigDecimal;
import java.util.List;

/**
 * Populate products into a list or a grid.
 */
public class ProductAdapter extends ArrayAdapter<Product> {

	private Context mContext;
	private int mLayoutResourceId;
	private Currency mSystemDefaultCurrency;		//currency used in the merchants' prices
	private Currency mPreferredCurrency; 	//preferred currency to display prices in

	/**
	 * systemDefaultCurrency must be non-null because its code and symbol are always read.
	 * preferredCurrency may be null, which means the stored sale price is shown.
	 */
	public ProductAdapter(Context context, int rowViewResourceId, List<Product> products,
			Currency systemDefaultCurrency, Currency preferredCurrency) {
		super(context, rowViewResourceId, products);

		mContext = context;
		mLayoutResourceId = rowViewResourceId;
		mSystemDefaultCurrency = systemDefaultCurrency;
		mPreferredCurrency = preferredCurrency;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Get the view to render this row
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			convertView = inflater.inflate(mLayoutResourceId, parent, false);

			// initialize the holder
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.catalogueProdnameTxt);
			holder.price = (TextView) convertView.findViewById(R.id.catalogueProdpriceTxt);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.productImage);
			holder.warning = (ImageView) convertView.findViewById(R.id.warningIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set the data into the view.
		final Product product = getItem(position);

		//set the title
		holder.name.setText(product.getProd_name());

		//hide the warning icon by default
		holder.warning.setVisibility(View.GONE);

		//render the price, make sure to check for a preferred currency and if a conversion is
		//available between the currencies. Display a warning icon if the conversion was not performed
		BigDecimal price = null;
		Currency currency = null;
		// Conversion is tried only when a preferred currency is set and its code differs from the
		// default code.
		if (mPreferredCurrency != null
				&& !mPreferredCurrency.getCode().equals(mSystemDefaultCurrency.getCode())) {
			currency = mPreferredCurrency;
			price = product.getPriceInCurrency(mPreferredCurrency.getCode(),
					mSystemDefaultCurrency.getCode());
			// A null price means no conversion was available. The warning stays visible and the
			// default price is shown instead.
			if (price == null) {
				holder.warning.setVisibility(View.VISIBLE);
			}
		}
		// This falls back to the stored sale price in the default currency in three cases: no
		// preference is set, the preference equals the default, or conversion failed.
		if (mPreferredCurrency == null || price == null) { //default currency
			currency = mSystemDefaultCurrency;
			price = product.getProd_sale_price();
		}
		// Example: symbol "$", price 12.5 and code "NZD" render as "$12.50 NZD". %.2f rounds to
		// two places and uses the default locale's decimal separator.
		holder.price.setText(String.format("%s%.2f %s", currency.getSymbol(), price, currency.getCode()));

		//Cancel any pending image request
		if (holder.imageRequest != null) {
			// A recycled row may still be loading the previous product's image. Cancelling it
			// stops that image from replacing this one.
			holder.imageRequest.cancelRequest();
		}

		// set the thumbnail image
		holder.thumbnail.setImageResource(R.drawable.ic_image_placeholder);
		String url = product.getProd_image();
		if (Utils.hasImageExtension(url)) {
			MyApplication app = (MyApplication) mContext.getApplicationContext();
			// Images fade in over 500 ms unless they are served straight from the cache.
			holder.imageRequest = app.getImageLoader().get(
					url,
					getFadeInImageListener(mContext, 500, holder.thumbnail,
							R.drawable.ic_image_placeholder, R.drawable.ic_image_placeholder));
		}

		return convertView;
	}

	/**
	 * Returns an ImageListener that will animate the image between the defaultImageResId and the
	 * response bitmap.
	 *
	 * @param context			Context to be used
 	 * @param fadeInTimeMillis	Time the animation to be performed
	 * @param view				ImageView to set the image onto
	 * @param defaultImageResId	Default image resource Id to set during load
	 * @param errorImageResId	Image resource Id to set when loading fails
	 * @return					The ImageListener
	 */
	public static ImageLoader.ImageListener getFadeInImageListener(final Context context,
													   final int fadeInTimeMillis, final ImageView view,
													   final int defaultImageResId, final int errorImageResId) {
		return new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A zero resource id means no error image, so the view keeps what it already
				// shows.
				if (errorImageResId != 0) {
					view.setImageResource(errorImageResId);
				}
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// On a cache miss, Volley first reports the request with a null bitmap. That call
				// shows the default image until loading finishes.
				if (response.getBitmap() != null) {
					if (isImmediate) { // no fade in time when global
                        // cache hit
						view.setImageBitmap(response.getBitmap());
					} else {
						// The fade starts from the placeholder, so it begins from what the view
						// showed while loading.
						TransitionDrawable transitionDrawable = new TransitionDrawable(
								new Drawable[] {
										context.getResources().getDrawable(defaultImageResId),
										new BitmapDrawable(context.getResources(), response
												.getBitmap()) });
						view.setImageDrawable(transitionDrawable);
						transitionDrawable.startTransition(fadeInTimeMillis);
					}
				} else if (defaultImageResId != 0) {
					view.setImageResource(defaultImageResId);
				}
			}
		};
	}

	/**
	 * Holds the widgets of a row for faster retrieval.
	 */
	static class ViewHolder {
		TextView name;
		TextView price;
		ImageView thumbnail;
		ImageView warning;
		ImageLoader.ImageContainer imageRequest;
	}
}
