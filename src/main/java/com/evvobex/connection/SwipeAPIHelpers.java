/*
 * Builds the query parameters for the Swipe calculate-charge and create-transaction calls from a
 * Transaction, and copies response fields back into it. Each call comes in two flavours. One sends
 * a bare map through SwipeAPIFragment.callAPI, which takes the merchant from the application. The
 * other starts from merchant.getStandardAPIParams() and calls ISwipeAPI with the shared
 * SwipeResponseBusCallback. A cart transaction selects the cart endpoint and crt_ keys, while a
 * single charge uses td_ keys. The tax amount stored by parseCalculateChargeData is later sent by
 * the create calls as the tax amount.
 */
package com.evvobex.connection;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evvobex.common.Utils;
import com.evvobex.model.Merchant;
import com.evvobex.model.Transaction;
import com.evvobex.swipehqc.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SwipeAPIHelpers {

	/**
	 * Treats the transaction as a cart when getCartContents() is non-null. The create methods use
	 * isCartTransaction() instead.
	 */
	public static boolean callCalculateChargeAPI(SherlockFragmentActivity activity, String tag, Transaction transaction) {
		boolean suppliedTaxRegion = transaction.getTaxRegion() != null;
		boolean cartTransaction = transaction.getCartContents() != null;
		// Example: a single charge with no discount, tip or tax region sends currency, charge and
		// apply_tax=no to /calculateCharge.php.
		String apiToCall = (cartTransaction) ? "/calculateCartCharge.php" : "/calculateCharge.php";

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("currency", transaction.getCurrency());
		if (cartTransaction) {
			// A cart sends its encoded contents in place of a charge amount.
			params.put("cart_data", transaction.getJSONEncodedCartContents());
		} else {
			params.put("charge", Utils.decimal2Str(transaction.getAmount()));
		}
		// Discount and tip are optional and are sent only when set, each with type "value".
		if (transaction.getDiscount() != null) {
			params.put("discount", Utils.decimal2Str(transaction.getDiscount()));
			params.put("discount_type", "value");
		}
		if (transaction.getTip() != null) {
			params.put("tip", Utils.decimal2Str(transaction.getTip()));
			params.put("tip_type", "value");
		}
		// Tax is applied only when a tax region is supplied, and that region goes along with it.
		if (!suppliedTaxRegion) {
			params.put("apply_tax", "no");
		} else {
			String taxRegion = transaction.getTaxRegion();
			params.put("apply_tax", "yes");
			params.put("tax_region", taxRegion);
		}
		
		// Passes the caller's tag and full=false, so the path is resolved with the application's
		// merchant.
		return SwipeAPIFragment.callAPI(activity, tag, apiToCall, params, false);
	}
	
	/**
	 * Builds the same keys on a new map copied from the merchant's standard parameters. The result
	 * goes to the SwipeResponseBusCallback singleton instead of being returned.
	 */
	public static void callCalculateChargeAPI(ISwipeAPI service, Merchant merchant, Transaction transaction) {
		boolean suppliedTaxRegion = transaction.getTaxRegion() != null;
		boolean cartTransaction = transaction.getCartContents() != null;
		
		HashMap<String, String> params = new HashMap<String, String>(merchant.getStandardAPIParams());
		params.put("currency", transaction.getCurrency());
		if (cartTransaction) {
			params.put("cart_data", transaction.getJSONEncodedCartContents());
		} else {
			params.put("charge", Utils.decimal2Str(transaction.getAmount()));
		}
		if (transaction.getDiscount() != null) {
			params.put("discount", Utils.decimal2Str(transaction.getDiscount()));
			params.put("discount_type", "value");
		}
		if (transaction.getTip() != null) {
			params.put("tip", Utils.decimal2Str(transaction.getTip()));
			params.put("tip_type", "value");
		}
		if (!suppliedTaxRegion) {
			params.put("apply_tax", "no");
		} else {
			String taxRegion = transaction.getTaxRegion();
			params.put("apply_tax", "yes");
			params.put("tax_region", taxRegion);
		}
		// Uses the same cart test as above to choose the endpoint.
		if (cartTransaction) {
			service.calculateCartCharge(params, SwipeResponseBusCallback.getInstance());
		} else {
			service.calculateCharge(params, SwipeResponseBusCallback.getInstance());
		}
		
	}
	
	/**
	 * Parse the JSON object and update the specified transaction with applicable calculated charge fields.
	 * 
	 * @param data JSONObject containing the JSON data to parse
	 * @param transaction Swipe Transaction to update with calculated charge fields
	 */
	public static void parseCalculateChargeData(JSONObject data, Transaction transaction) {
		// Reads tax_breakdown.total into the transaction's tax amount; if tax_breakdown is
		// missing, the transaction is left unchanged.
		JSONObject taxes = data.optJSONObject("tax_breakdown");
		if (taxes != null) {
			String tax = taxes.optString("total");
			if (tax != null) {
				transaction.setTaxAmount(Utils.stringToDecimal(tax));
			}
		}
	}
	
	/**
	 * Sends only identifier_id, and the path doubles as the fragment tag.
	 */
	public static boolean callVerifyTransactionAPI(SherlockFragmentActivity activity, String identifierId) {
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("identifier_id", identifierId);
		return SwipeAPIFragment.callAPI(activity, "/verifyTransaction.php", params);
	}

	/**
	 * Builds the create-cart or create-identifier request from the transaction and the
	 * application's merchant, then starts it through SwipeAPIFragment with the path as tag. It
	 * throws before any call is made if a full-cash cart does not balance.
	 */
	public static boolean callCreateTxnIdentifierAPI(SherlockFragmentActivity activity, Transaction transaction) {
		MyApplication app = (MyApplication)activity.getApplicationContext();
		Merchant merchant = app.getMerchant();

		String email = transaction.getEmail(); 
		String mobileNo = transaction.getMobile();

		Utils.Log("SwipeActivity", "in initCreateTxnIdentifierTaskFragment(), merchant = " + merchant);
		String merchantAdminId = merchant.getMerchantAdminID();
		
		String currency = transaction.getCurrency();

		// Falls back to the default description when the item is null or empty; matches("") holds
		// only for the empty string.
		String description = "Unspecified item";
		if (transaction.getItem() != null && !transaction.getItem().matches("")) {
			description = transaction.getItem();
		}
		// A single charge is always sent with quantity 1.
		String quantity = "1";

		String totalWithTax = Utils.decimal2Str(transaction.getTaxInclusiveTotal());
		String tip = Utils.decimal2Str(transaction.getTip());
		
		String discount = Utils.decimal2Str(transaction.getDiscount());
		String taxAmount = Utils.decimal2Str(transaction.getTaxAmount());
		String taxRegion = transaction.getTaxRegion();

		boolean isCartTxn = transaction.isCartTransaction();

		HashMap<String,String> params = new HashMap<String,String>();
		String apiToCall = (isCartTxn) ? "/createCart.php" : "/createTransactionIdentifier.php";
		
		if (isCartTxn) {
			// Both amounts are dereferenced here, so a cart transaction needs non-null cash and
			// card amounts.
			String cash = transaction.getCashAmount().toPlainString();
			String card = transaction.getCardAmount().toPlainString();
			

			params.put("crt_product_data", transaction.getJSONEncodedCartContents());
			// The cart total is the tax-inclusive total.
			params.put("crt_total", totalWithTax);
			if (cash != null) {
				params.put("crt_cash_total", cash);
			}
			if (card != null) {
				params.put("crt_card_total", card);
			} else if (cash == null) {
				params.put("crt_card_total", totalWithTax);
			}
			
			// Card is zero and cash is positive, so it is a full-cash cart. The cash must then
			// match the total by compareTo, which ignores scale (10.0 equals 10.00). Example:
			// total 20.00 and cash 20.00 gives crt_status=complete, while cash 15.00 throws.
			if (Utils.isEqualToZero(transaction.getCardAmount()) && Utils.isGreaterThanZero(transaction.getCashAmount())) {
				// it's a full cash payment, thus no authorization needed and we immediately complete the transaction
				if (transaction.getCashAmount().compareTo(transaction.getTaxInclusiveTotal()) != 0) {
					throw new RuntimeException("Error: cash amount not equal to tax-inclusive total for a full-cash transaction. transaction = " + transaction.toString() + "cash == taxInclTotal = " + (transaction.getCashAmount().equals(transaction.getTaxInclusiveTotal())));
				}
				params.put("crt_status", "complete");
			}
			
		} else {
			// A single charge uses a fixed item "NA" and sends the tax-inclusive total as the
			// amount.
			params.put("td_item", "NA");
			params.put("td_description", description);
			params.put("td_amount", totalWithTax);
			params.put("td_default_quantity", quantity);
		}

		// Each optional field is added only when non-null, with the key prefix chosen by
		// transaction type. merchantadmin_id never takes a prefix.
		if (tip != null) { params.put((isCartTxn) ? "crt_tip" : "td_tip", tip); }
		if (discount != null) { params.put((isCartTxn) ? "crt_discount" : "td_discount", discount); }
		if (taxAmount != null) { params.put((isCartTxn) ? "crt_tax_amount" : "td_tax_amount", taxAmount); }
		if (taxRegion != null) { params.put((isCartTxn) ? "crt_tax_region" : "td_tax_region", taxRegion); }
		
		if (email != null) { params.put((isCartTxn) ? "crt_email" : "td_email", email); } 
		if (mobileNo != null) { params.put((isCartTxn) ? "crt_mobile" : "td_mobile", mobileNo); }
		if (currency != null) { params.put((isCartTxn) ? "crt_currency" : "td_currency", currency); }
		if (merchantAdminId != null) { params.put("merchantadmin_id", merchantAdminId); }
		// The location is sent as a comma-delimited string.
		if (transaction.getLocation() != null) { params.put((isCartTxn) ? "crt_location" : "td_location", transaction.getLocation().toCommaDelimitedString()); }
  
		return SwipeAPIFragment.callAPI(activity, apiToCall, params);
	}
	
	/**
	 * Mirrors the fragment overload, using the given merchant instead of MyApplication. The map
	 * starts as a copy of the standard merchant parameters, and the result goes to
	 * SwipeResponseBusCallback.
	 */
	public static void callCreateTxnIdentifierAPI(ISwipeAPI service, Merchant merchant, Transaction transaction) {
		String email = transaction.getEmail(); 
		String mobileNo = transaction.getMobile();

		Utils.Log("SwipeActivity", "in initCreateTxnIdentifierTaskFragment(), merchant = " + merchant);
		String merchantAdminId = merchant.getMerchantAdminID();
		
		String currency = transaction.getCurrency();

		String description = "Unspecified item";
		if (transaction.getItem() != null && !transaction.getItem().matches("")) {
			description = transaction.getItem();
		}
		String quantity = "1";

		String totalWithTax = Utils.decimal2Str(transaction.getTaxInclusiveTotal());
		String tip = Utils.decimal2Str(transaction.getTip());
		String discount = Utils.decimal2Str(transaction.getDiscount());
		String taxAmount = Utils.decimal2Str(transaction.getTaxAmount());
		String taxRegion = transaction.getTaxRegion();

		boolean isCartTxn = transaction.isCartTransaction();

		HashMap<String,String> params = new HashMap<String,String>(merchant.getStandardAPIParams());

		if (isCartTxn) {
			String cash = transaction.getCashAmount().toPlainString();
			String card = transaction.getCardAmount().toPlainString();
			

			params.put("crt_product_data", transaction.getJSONEncodedCartContents());
			params.put("crt_total", totalWithTax);
			if (cash != null) {
				params.put("crt_cash_total", cash);
			}
			if (card != null) {
				params.put("crt_card_total", card);
			} else if (cash == null) {
				params.put("crt_card_total", totalWithTax);
			}
			
			if (Utils.isEqualToZero(transaction.getCardAmount()) && Utils.isGreaterThanZero(transaction.getCashAmount())) {
				// it's a full cash payment, thus no authorization needed and we immediately complete the transaction
				if (transaction.getCashAmount().compareTo(transaction.getTaxInclusiveTotal()) != 0) {
					throw new RuntimeException("Error: cash amount not equal to tax-inclusive total for a full-cash transaction. transaction = " + transaction.toString() + "cash == taxInclTotal = " + (transaction.getCashAmount().equals(transaction.getTaxInclusiveTotal())));
				}
				params.put("crt_status", "complete");
			}
			
		} else {
			params.put("td_item", "NA");
			params.put("td_description", description);
			params.put("td_amount", totalWithTax);
			params.put("td_default_quantity", quantity);
		}

		if (tip != null) { params.put((isCartTxn) ? "crt_tip" : "td_tip", tip); }
		if (discount != null) { params.put((isCartTxn) ? "crt_discount" : "td_discount", discount); }
		if (taxAmount != null) { params.put((isCartTxn) ? "crt_tax_amount" : "td_tax_amount", taxAmount); }
		if (taxRegion != null) { params.put((isCartTxn) ? "crt_tax_region" : "td_tax_region", taxRegion); }
		
		if (email != null) { params.put((isCartTxn) ? "crt_email" : "td_email", email); } 
		if (mobileNo != null) { params.put((isCartTxn) ? "crt_mobile" : "td_mobile", mobileNo); }
		if (currency != null) { params.put((isCartTxn) ? "crt_currency" : "td_currency", currency); }
		if (merchantAdminId != null) { params.put("merchantadmin_id", merchantAdminId); }
		if (transaction.getLocation() != null) { params.put((isCartTxn) ? "crt_location" : "td_location", transaction.getLocation().toCommaDelimitedString()); }
		// The endpoint follows the same cart test that chose the key prefixes.
		if (isCartTxn) {
			service.createCart(params, SwipeResponseBusCallback.getInstance());
		} else {
			service.createTransactionIdentifier(params, SwipeResponseBusCallback.getInstance());
		}
	}

	/**
	 * Parse the JSON object and update the specified transaction with applicable fields.
	 * 
	 * @param data JSONObject containing the JSON data to parse
	 * @param transaction Swipe Transaction to update with applicable fields
	 */
	public static void setTransactionIdentifierData(JSONObject data, Transaction transaction) {
		// optString gives an empty string for a missing key. So "identifier" is tried first, then
		// "identifier_id", and in that second case cart_id is read too, defaulting to null.
		String txnIdentifier = data.optString("identifier");
		if (txnIdentifier.isEmpty()) {
			txnIdentifier = data.optString("identifier_id");
			// The cart id is set only on the identifier_id path.
			transaction.setCartId(data.optString("cart_id", null));
		}

		// If neither key is present, the identifier is left unchanged and only an error is logged.
		if (txnIdentifier.isEmpty()) {
			Utils.Log("SwipeAPIHelpers", "ERROR: Couldn't find identifier or identifier_id in data JSON object");
		} else {
			transaction.setIdentifierId(txnIdentifier);
			Utils.Log("SwipeAPIHelpers", "setTransactionIdentifierData() called, identifier = " + txnIdentifier);
		}
	}


	/**
	 * Map version of the same lookup: "identifier" wins over "identifier_id". A non-String value
	 * makes the cast throw, and a missing cart_id sets the cart id to null.
	 */
	public static void setTransactionIdentifierData(Map<String, Object> data,
			Transaction transaction) {
		if (data.containsKey("identifier")) {
			transaction.setIdentifierId((String)data.get("identifier"));
			Utils.Log("SwipeAPIHelpers", "setTransactionIdentifierData() called, identifier = " + transaction.getIdentifierId());
		} else if (data.containsKey("identifier_id")) {
			transaction.setIdentifierId((String)data.get("identifier_id"));
			transaction.setCartId((String)data.get("cart_id"));
			Utils.Log("SwipeAPIHelpers", "setTransactionIdentifierData() called, identifier = " + transaction.getIdentifierId());
		} else {
			Utils.Log("SwipeAPIHelpers", "ERROR: Couldn't find identifier or identifier_id in data map");
		}
		
	}
	
	

}
