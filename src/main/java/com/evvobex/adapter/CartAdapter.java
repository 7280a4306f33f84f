/*
 * Shows each product line of a Cart as a ListView row with the product name and quantity, that
 * product's total price in the merchant's default currency, plus and minus buttons, and a
 * thumbnail fetched through the application's Volley ImageLoader. The row count and row data are
 * read from the same Cart object the caller passed in, so button taps change that shared cart and
 * then redraw the list. Rows are recycled, and their widgets are cached in a ViewHolder tag.
 */
package com.evvobex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Cart;
import com.evvobex.model.Merchant;
import com.evvobex.model.Product;
import com.evvobex.swipehqc.MyApplication;

/**
 * Populate the cart contents into a ListView.
 */
public class CartAdapter extends BaseAdapter {

	/**
	 * Must be an Activity, because getView casts it to Activity to get a layout inflater.
	 */
	private Context mContext;
	private Cart mCart;
	private Merchant mMerchant;

	public CartAdapter(Context context, Cart cart, Merchant merchant) {
		mContext = context;
		mCart = cart;
		mMerchant = merchant;
	}

	@Override
	public int getCount() {
		return mCart.size();
	}

	@Override
	public Object getItem(int position) {
		return mCart.getProductInCartAtIndex(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Get the view to render this row
		if (convertView == null) {
			// Inflated only when there is no recycled row; a recycled row reuses the holder stored
			// in its tag below.
			convertView = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.item_product_in_cart, parent, false);

			// initialize the holder
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.productInCartText);
			holder.price = (TextView) convertView.findViewById(R.id.productPriceText);
			holder.addButton = (ImageButton) convertView.findViewById(R.id.addButton);
			holder.minusButton = (ImageButton) convertView.findViewById(R.id.minusButton);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.productImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set the data into the view.
		final Cart.ProductInCart productInCart = (Cart.ProductInCart) getItem(position);
		// The product is captured as final so the click listeners below act on this row's current
		// product.
		final Product product = productInCart.getProduct();

		// set the title
		holder.title.setText(product.getProd_name() + " x" + productInCart.getQuantity());

		// set the price
		holder.price.setText(mMerchant.getDefaultCurrencyObject().getSymbol()
				+ Utils.currencyFormat(mCart.getTotalCostForProduct(product.getProduct_id(),
						mMerchant.getDefaultCurrencyObject(), mMerchant)));

		// image buttons
		holder.addButton.setOnClickListener(new View.OnClickListener() {
			// The listeners are replaced on every bind, so a recycled row never adds to the
			// product it showed before.
			@Override
			public void onClick(View v) {
				mCart.addProduct(product);
				notifyDataSetChanged();
			}
		});
		holder.minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal goes by product id; the count and rows are then re-read from the cart on
				// redraw.
				mCart.removeProduct(product.getProduct_id());
				notifyDataSetChanged();
			}
		});

		//Cancel any pending image request
		if (holder.imageRequest != null) {
			// A recycled row may still have a request running for its previous product; cancelling
			// it keeps that late image out of this row.
			holder.imageRequest.cancelRequest();
		}

		// set the thumbnail image
		holder.thumbnail.setImageResource(R.drawable.ic_image_placeholder);
		String url = product.getProd_image();
		// Only URLs with an image extension are requested; otherwise the placeholder set above
		// stays.
		if (Utils.hasImageExtension(url)) {
			MyApplication app = (MyApplication) mContext.getApplicationContext();
			// The container is kept so the next bind of this row can cancel it.
			holder.imageRequest = app.getImageLoader().get(url,
					ImageLoader.getImageListener(holder.thumbnail, R.drawable.ic_image_placeholder,
							R.drawable.ic_image_placeholder));
		}

		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView price;
		ImageView thumbnail;
		ImageButton addButton;
		ImageButton minusButton;
		ImageLoader.ImageContainer imageRequest;
	}
}
