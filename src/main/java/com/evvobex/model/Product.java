/*
 * Holds one product's catalogue data behind plain getters and setters, plus a currencies string
 * that is a JSON array of objects mapping a currency code to a price text. getAvailableCurrencies
 * builds a sorted set of the codes the product can be sold in, starting from the merchant's system
 * default currency. getPriceInCurrency looks up the price for one code and uses the sale price for
 * the default currency. hasPriceForCurrency is true exactly when that lookup gives a non-null
 * price. Parse errors in the currencies string are printed, and the result built so far is kept.
 */
package com.evvobex.model;

import android.content.Context;

import com.evvobex.common.Utils;
import com.evvobex.swipehqc.MyApplication;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable {

	private static final long serialVersionUID = 2430783787804936035L;
	public static final String TAG = Product.class.getSimpleName();
	private String prod_category;
	private String prod_categoryname;
	private String prod_description;
	private String prod_detail;
	private String prod_feature;
	private int prod_quantity;
	private BigDecimal prod_rrp;
	private BigDecimal prod_sale_price;
	private String prod_image;
	private String prod_name;
	private String product_id;
	private String prod_attribute;
	private String prod_mcid;
	private String prod_status;
	private String prod_shipping;
	private String default_currency;
	private String currencies;
	private int prod_minimum_purchase = 1;
	private boolean prod_stock_enabled = false;
	/**
	 * -1 by default, so isInStock stays false until a stock count above zero is set.
	 */
	private int prod_stock = -1;

	// tax codes
	private String taxSettings;
	
	@Override
	public String toString() {
		return this.prod_name;
	}

	public String getProd_category() {
		return prod_category;
	}

	public String getDefault_currency() {
		return default_currency;
	}

	public void setDefault_currency(String default_currency) {
		this.default_currency = default_currency;
	}

	public String getCurrencies() {
		return currencies;
	}

	public void setCurrencies(String currencies) {
		this.currencies = currencies;
	}

	

	public int getProd_minimum_purchase() {
		return prod_minimum_purchase;
	}

	public void setProd_minimum_purchase(int prod_minimum_purchase) {
		this.prod_minimum_purchase = prod_minimum_purchase;
	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getProd_name() {
		return prod_name;
	}

	public void setProd_name(String prod_name) {
		this.prod_name = prod_name;
	}

	public String getProd_mcid() {
		return prod_mcid;
	}

	public void setProd_mcid(String prod_mcid) {
		this.prod_mcid = prod_mcid;
	}

	public void setProd_category(String prod_category) {
		this.prod_category = prod_category;
	}

	public String getProd_categoryname() {
		return prod_categoryname;
	}

	public void setProd_categoryname(String prod_categoryname) {
		this.prod_categoryname = prod_categoryname;
	}

	public String getProd_description() {
		return prod_description;
	}

	public void setProd_description(String prod_description) {
		this.prod_description = prod_description;
	}

	public String getProd_detail() {
		return prod_detail;
	}

	public void setProd_details(String prod_detail) {
		this.prod_detail = prod_detail;
	}

	public String getProd_feature() {
		return prod_feature;
	}

	public void setProd_feature(String prod_feature) {
		this.prod_feature = prod_feature;
	}

	public int getProd_quantity() {
		return prod_quantity;
	}

	public void setProd_quantity(int prod_quantity) {
		this.prod_quantity = prod_quantity;
	}

	public BigDecimal getProd_rrp() {
		return prod_rrp;
	}

	public void setProd_rrp(BigDecimal prod_rrp) {
		this.prod_rrp = prod_rrp;
	}

	public BigDecimal getProd_sale_price() {
		return prod_sale_price;
	}

	public void setProd_sale_price(BigDecimal prod_sale_price) {
		this.prod_sale_price = prod_sale_price;
	}

	public String getProd_shipping() {
		return prod_shipping;
	}

	public void setProd_shipping(String prod_shipping) {
		this.prod_shipping = prod_shipping;
	}

	public String getProd_image() {
		return this.prod_image;
	}

	public void setProd_image(String prod_image) {
		this.prod_image = prod_image;
	}

	public String getProd_attribute() {
		return prod_attribute;
	}

	public void setProd_attribute(String prod_attribute) {
		this.prod_attribute = prod_attribute;
	}

	public String getProd_status() {
		return prod_status;
	}

	public void setProd_status(String prod_status) {
		this.prod_status = prod_status;
	}

	public boolean getProd_stock_enabled() {
		return prod_stock_enabled;
	}

	public void setProd_stock_enabled(boolean prod_stock_enabled) {
		this.prod_stock_enabled = prod_stock_enabled;
	}

	public int getProd_stock() {
		return prod_stock;
	}
	
	/**
	 * Needs both stock tracking on and a positive count; a product without tracking reads as out
	 * of stock even when its count is above zero.
	 */
	public boolean isInStock() {
		return this.getProd_stock_enabled() && this.getProd_stock() > 0;
	}

	public void setProd_stock(int prod_stock) {
		this.prod_stock = prod_stock;
	}

	public void setTaxSettings(String taxSettings){
		this.taxSettings = taxSettings;
	}
	
	public String getTaxSettings(){
		return this.taxSettings;
	}
	
	/**
	 * Casts the application context to MyApplication and uses the merchant it currently holds.
	 */
	public TreeSet<String> getAvailableCurrencies(Context context) {
		MyApplication application = (MyApplication) context.getApplicationContext();
		Merchant merchant = application.getMerchant();
		return getAvailableCurrencies(merchant);
	}
	
	
	/**
	 * The merchant's system default currency is always added, lowercased with the US locale, even
	 * when the product lists no price for it. The TreeSet sorts the codes and drops duplicates.
	 */
	public TreeSet<String> getAvailableCurrencies(Merchant merchant) {
		String defaultCurrency = merchant.getSystemDefaultCurrency().toLowerCase(Locale.US);
		TreeSet<String> currencyCodes = new TreeSet<String>();
		currencyCodes.add(defaultCurrency);
		
		String currencies = getCurrencies();
		if (currencies != null) {
			try {
				JSONArray array1 = new JSONArray(currencies);
				for (int i = 0; i < array1.length(); i++) {
					JSONObject ob1 = (JSONObject) array1.get(i);
					
					// Only the first key of each entry is considered
					Iterator<String> iter = ob1.keys();
					if (iter.hasNext()) {
						String key = iter.next();
						
						// Price for this currency
						if (!ob1.getString(key).equals("")) {
							try {
								Float.parseFloat(ob1.getString(key).replace(",", ""));
								currencyCodes.add(key);
							} catch (NumberFormatException e) {
								// not a valid price, skip this currency
							}
						}
					}
				}
			} catch (JSONException e) {
				// A malformed array stops parsing, but the codes gathered so far, including at
				// least the default, are still returned.
				e.printStackTrace();
			}	
		}
		Utils.Log(this, "currencyCodes = " + currencyCodes );
		return currencyCodes;
	}
	
	/**
	 * Codes are compared ignoring case. The default currency returns the sale price directly, and
	 * any other code is looked up in the currencies JSON. The first entry with a matching key and
	 * a non-empty price wins, with commas stripped: "USD" against {"usd":"1,200.50"} gives
	 * 1200.50.
	 */
	public BigDecimal getPriceInCurrency(String currencyCode, String defaultCurrencyCode){
		BigDecimal price = null;
		if (currencyCode.equalsIgnoreCase(defaultCurrencyCode)) {
			price = this.getProd_sale_price();
		} else {
			if (this.getCurrencies() != null) {
				try {
					JSONArray array1 = new JSONArray(
							this.getCurrencies());
					for (int i = 0; i < array1.length(); i++) {
						JSONObject ob1 = (JSONObject) array1.get(i);

						Iterator<String> iter = ob1.keys();
						// Unlike getAvailableCurrencies, every key of each entry is checked here,
						// and a matching key with an empty price lets the scan go on.
						while (iter.hasNext()) {
							String key = iter.next();
							if (key.equalsIgnoreCase(currencyCode)) {
								if (!ob1.getString(key).equals("")) {
									price = new BigDecimal(
											ob1.getString(key).replace(",",""));
									return price;
								} 
							} 
						}
					}
				} catch (Exception e) {
					// Any failure, such as a price that BigDecimal cannot parse, ends the lookup,
					// and the method returns null.
					e.printStackTrace();
				}
			}
		}
		return price;
	}
	
	
	/**
	 * Always true for the default currency whenever a sale price is set, since no JSON lookup is
	 * made for it.
	 */
	public boolean hasPriceForCurrency(String currencyCode, String defaultCurrencyCode){
		return (getPriceInCurrency(currencyCode, defaultCurrencyCode) != null);
	}
}
