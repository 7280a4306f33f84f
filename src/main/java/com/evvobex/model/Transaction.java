/*
 * Holds the state of one payment as it passes between screens: amounts, cart contents, card and
 * receipt details, and enums that steer which payment path is taken. It is Serializable so the
 * whole object can travel as an Intent extra, as the flow controller does. Several queries are
 * derived rather than stored: a transaction counts as a cart transaction when its cart contents
 * are non-null, and cash-only, card-only and split are decided from the cash and card amounts. The
 * signature is kept as PNG bytes and turned back into a Bitmap on each read.
 */
package com.evvobex.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvobex.common.LatLng;
import com.evvobex.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction implements Serializable {
	/**
	 * A fixed id keeps previously serialized instances readable; changing it makes older
	 * serialized transactions fail to deserialize.
	 */
	private static final long serialVersionUID = -8216654092907347426L;

	private String mTransactionId;
	private BigDecimal mTotal;
	private BigDecimal mDiscount;
	private BigDecimal mTip;
	private String mCartId;
	private Set<String> mTaxesToCharge;
	/**
	 * Null marks a non-cart transaction; an empty list still counts as a cart, so
	 * isCartTransaction and getJSONEncodedCartContents both branch on null, not on size.
	 */
	private List<Cart.ProductInCart> mCartContents = null;
	private String mEmail;
	private String mMobile;
	private String mCurrency;
	private BigDecimal mCashAmount;
	private BigDecimal mCardAmount;
	/**
	 * Stored as bytes because Bitmap is not Serializable; a Bitmap field would break serialization
	 * of the whole transaction.
	 */
	private byte[] mSignatureBytes;
	private String mTaxRegion;
	private String mIdentifierId;
	private String mAID;
	private String mApplication;
	private String mTimeCompleted;
	private String mCardHolderName;
	private String mCardExpiry;
	private String mCcLast4Digits;
	/**
	 * Boxed, so null is a third state beside true and false; callers that unbox it must check for
	 * null first.
	 */
	private Boolean mAccepted;
	private BigDecimal mTaxAmount;
	private BigDecimal mAmount;
	private String mItem;
	private boolean mReceiptInputHasBeenDisplayed = false;
	private boolean mShouldSendEmailReceiptFromApp = true; // If true, the receipt will send from the Swipe app.
	private boolean mShouldUpdateContactInfo = false;
	private boolean mAllowTips = true; // Paycom transactions do not handle tips, so they will set this to false
	/**
	 * Defaults to no override, so the normal payment method is used unless a caller forces one.
	 */
	private PAYMENT_METHOD_OVERRIDE mPaymentMethodOverride = PAYMENT_METHOD_OVERRIDE.DONT_OVERRIDE_USE_DEFAULT;
	private PAYMENT_METHOD mPaymentMethodUsed = null; // reader or payment page
	private CART_PAYMENT_METHOD mCartPaymentMethodSelected = null;
	/**
	 * Null until set; a switch on a null enum throws NullPointerException, so this must be set
	 * before the flow controller switches on it.
	 */
	private TRANSACTION_TYPE mTransactionType = null;
	private LatLng mLocation;
	
	public boolean shouldSendEmailReceiptFromApp() {
		return mShouldSendEmailReceiptFromApp;
	}

	public void setShouldSendEmailReceiptFromApp(boolean shouldSendEmailReceiptFromApp) {
		this.mShouldSendEmailReceiptFromApp = shouldSendEmailReceiptFromApp;
	}

	public boolean shouldUpdateContactInfo() {
		return mShouldUpdateContactInfo;
	}

	public void setShouldUpdateContactInfo(boolean shouldUpdateContactInfo) {
		this.mShouldUpdateContactInfo = shouldUpdateContactInfo;
	}

	public BigDecimal getAmount() {
		return mAmount;
	}

	public void setAmount(BigDecimal amount) {
		this.mAmount = amount;
	}

	public String getIdentifierId() {
		return mIdentifierId;
	}

	public void setIdentifierId(String identifierId) {
		this.mIdentifierId = identifierId;
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	public void setTransactionId(String id) {
		this.mTransactionId = id;
	}

	public BigDecimal getDiscount() {
		return mDiscount;
	}

	public void setDiscount(BigDecimal discount) {
		this.mDiscount = discount;
	}

	public BigDecimal getTip() {
		return mTip;
	}

	public void setTip(BigDecimal tip) {
		this.mTip = tip;
	}

	public BigDecimal getTotal() {
		return mTotal;
	}

	public void setTotal(BigDecimal total) {
		this.mTotal = total;
	}
	
	public List<Cart.ProductInCart> getCartContents() {
		return mCartContents;
	}

	public void setCartContents(List<Cart.ProductInCart> cartContents) {
		this.mCartContents = cartContents;
	}

	/**
	 * True for any non-null contents, including an empty list.
	 */
	public boolean isCartTransaction() {
		return (getCartContents() != null);
	}
	
	/**
	 * Needs a cart, a zero card amount and a positive cash amount: cash 10, card 0 gives true.
	 * With both amounts zero, none of the cash-only, card-only or split checks is true, and every
	 * one is false for a non-cart transaction.
	 */
	public boolean isCashOnlyTransaction() {
		return isCartTransaction() && Utils.isEqualToZero(getCardAmount()) && Utils.isGreaterThanZero(getCashAmount());
	}
	
	public boolean isCardOnlyTransaction() {
		return isCartTransaction() && Utils.isEqualToZero(getCashAmount()) && Utils.isGreaterThanZero(getCardAmount());
	}
	
	/**
	 * True only when both amounts are positive, for example cash 5 and card 7.
	 */
	public boolean isSplitPaymentTransaction() {
		return isCartTransaction() && Utils.isGreaterThanZero(getCashAmount()) && Utils.isGreaterThanZero(getCardAmount());
	}
	
	
	public String getCartId() {
		return mCartId;
	}

	public void setCartId(String cartId) {
		this.mCartId = cartId;
	}

	public BigDecimal getTaxAmount() {
		return mTaxAmount;
	}

	public void setTaxAmount(BigDecimal taxAmount) {
		this.mTaxAmount = taxAmount;
	}

	/**
	 * Total 10.00 and tax 1.50 give 11.50; a null tax gives the total unchanged; a null total
	 * gives null even when a tax amount is set.
	 */
	public BigDecimal getTaxInclusiveTotal() {
		final BigDecimal taxInclusiveTotal;
		
		if (getTaxAmount() == null || getTotal() == null) {
			if (getTotal() != null) {
				taxInclusiveTotal = getTotal();				
			} else {
				taxInclusiveTotal = null;
			}
		} else {
			taxInclusiveTotal = getTotal().add(getTaxAmount());
		}
		
		return taxInclusiveTotal;
	}

	public void setCcLast4Digits(String cc) {
		this.mCcLast4Digits = cc;
	}

	public String getCcLast4Digits() {
		return mCcLast4Digits;
	}

	public Boolean getAccepted() {
		return mAccepted;
	}

	public void setAccepted(Boolean accepted) {
		this.mAccepted = accepted;
	}

	public String getAID() {
		return mAID;
	}

	public void setAID(String aID) {
		this.mAID = aID;
	}

	public String getApplication() {
		return mApplication;
	}

	public void setApplication(String application) {
		this.mApplication = application;
	}

	public String getTimeCompleted() {
		return mTimeCompleted;
	}

	public void setTimeCompleted(String timeCompleted) {
		this.mTimeCompleted = timeCompleted;
	}

	public void setCardHolderName(String cardHolderNames) {
		this.mCardHolderName = cardHolderNames;
	}

	public String getCardHolderName() {
		return mCardHolderName;
	}

	public void setCardExpiry(String cardExpiry) {
		this.mCardExpiry = cardExpiry;
	}

	public String getCardExpiry() {
		return mCardExpiry;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getMobile() {
		return mMobile;
	}

	public void setMobile(String mobile) {
		this.mMobile = mobile;
	}

	public String getCurrency() {
		return mCurrency;
	}
	
	public Currency getCurrencyObject() {
		// Looks the currency up from the stored currency string on every call; nothing is cached.
		return Currency.getCurrency(getCurrency());
	}

	public void setCurrency(String currency) {
		this.mCurrency = currency;
	}

	public Bitmap getSignature() {
		// Null or empty bytes return null without decoding; otherwise each call decodes a new
		// Bitmap.
		return mSignatureBytes == null || mSignatureBytes.length == 0 ? null : BitmapFactory.decodeByteArray(mSignatureBytes, 0, mSignatureBytes.length);
	}

	/**
	 * sign must not be null. PNG is lossless, so the quality argument of 100 has no effect; the
	 * previous signature bytes are replaced.
	 */
	public void setSignature(Bitmap sign) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		sign.compress(Bitmap.CompressFormat.PNG, 100, stream);
		this.mSignatureBytes = stream.toByteArray();
	}

	public BigDecimal getCashAmount() {
		return mCashAmount;
	}

	public void setCashAmount(BigDecimal cashamount) {
		this.mCashAmount = cashamount;
	}

	public BigDecimal getCardAmount() {
		return mCardAmount;
	}

	public void setCardAmount(BigDecimal cardAmount) {
		this.mCardAmount = cardAmount;
	}

	public void setItem(String item) {
		this.mItem = item;
	}

	public String getItem() {
		return this.mItem;
	}

	public String getTaxRegion() {
		return this.mTaxRegion;
	}

	public Set<String> getTaxesToCharge() {
		return mTaxesToCharge;
	}

	public void setTaxRegion(String taxRegion) {
		this.mTaxRegion = taxRegion;
	}

	public void setTaxesToCharge(Set<String> taxesToCharge) {
		this.mTaxesToCharge = taxesToCharge;
	}

	/**
	 * Returns null when there is no cart, "{}" for an empty cart, and otherwise one entry per
	 * product keyed by product id, for example products A with quantity 2 and B with quantity 1
	 * give {"A":{"quantity":2},"B":{"quantity":1}}. Two lines with the same product id keep only
	 * the later quantity, because put replaces the key.
	 */
	public String getJSONEncodedCartContents() {
		String result = null;

		if (mCartContents == null) {
			result = null;
		} else {
			JSONObject cart_data = new JSONObject();

			for (Cart.ProductInCart productInCart : mCartContents) {
				// each product needs its own object, otherwise all entries share the last quantity
				JSONObject quantityData = new JSONObject();
				try {
					quantityData.put("quantity", productInCart.getQuantity());
					cart_data.put(productInCart.getProduct().getProduct_id(), quantityData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			result = cart_data.toString();
		}
		
		return result;
	}

	@Override
	public String toString() {
		// Goes through the getters, so the tax-inclusive total is recomputed here; %s prints null
		// fields as "null".
		return String.format(
				"<Transaction with amount=%s, discount(currency)=%s, card amount=%s, cash amount=%s, total=%s, tax incl. total=%s, tax region=%s, currency=%s, tax amount=%s>",
				getAmount(), getDiscount(), getCardAmount(), getCashAmount(), getTotal(), getTaxInclusiveTotal(), getTaxRegion(), getCurrency(), getTaxAmount());
	}

	/**
	 * @return true if the receipt input screen has already been displayed for this transaction.
	 */
	public boolean hasReceiptInputBeenDisplayed() {
		return mReceiptInputHasBeenDisplayed;
	}

	/**
	 * @param receiptInputHasBeenDisplayed
	 *            true if the receipt input screen has already been displayed for this transaction.
	 */
	public void setReceiptInputHasBeenDisplayed(boolean receiptInputHasBeenDisplayed) {
		this.mReceiptInputHasBeenDisplayed = receiptInputHasBeenDisplayed;
	}

	/**
	 * override how this transaction is handled, i.e. force payment page or force reader/swipe
	 */
	public PAYMENT_METHOD_OVERRIDE getPaymentMethodOverride() {
		return mPaymentMethodOverride;
	}

	public void setPaymentMethodOverride(PAYMENT_METHOD_OVERRIDE paymentMethodOverride) {
		this.mPaymentMethodOverride = paymentMethodOverride;
	}

	public CART_PAYMENT_METHOD getCartPaymentMethodSelected() {
		return mCartPaymentMethodSelected;
	}

	public void setCartPaymentMethodSelected(CART_PAYMENT_METHOD cartPaymentMethodSelected) {
		this.mCartPaymentMethodSelected = cartPaymentMethodSelected;
	}

	public TRANSACTION_TYPE getTransactionType() {
		return mTransactionType;
	}

	public void setTransactionType(TRANSACTION_TYPE transactionType) {
		this.mTransactionType = transactionType;
	}

	public LatLng getLocation() {
		return mLocation;
	}

	public void setLocation(LatLng location) {
		// Logs every location change under a fixed tag before storing it.
		Utils.Log("LOCATION_TESTING", "setting transaction location to = " + location);
		this.mLocation = location;
	}

	/**
	 * @return the PAYMENT_METHOD that was used: reader or payment page
	 */
	public PAYMENT_METHOD getPaymentMethodUsed() {
		return mPaymentMethodUsed;
	}

	public void setPaymentMethodUsed(PAYMENT_METHOD paymentMethodUsed) {
		this.mPaymentMethodUsed = paymentMethodUsed;
	}
	
	/**
	 * Defaults to true; the controller in this document overwrites it from supportsTipping each
	 * time it launches the next screen.
	 */
	public boolean shouldAllowTips() {
		return mAllowTips;
	}

	public void setAllowTips(boolean allowTips) {
		this.mAllowTips = allowTips;
	}

	/**
	 * The flow controller picks its ad hoc, invoice or cart navigation branch from this value.
	 */
	public enum TRANSACTION_TYPE {
		ADHOC, INVOICE, CART;
	}
	
	/**
	 * Read by the flow to decide between reader and payment page; the default leaves that choice
	 * to the normal rules.
	 */
	public enum PAYMENT_METHOD_OVERRIDE {
		DONT_OVERRIDE_USE_DEFAULT, FORCE_READER, FORCE_PAYMENT_PAGE;
	}
	
	/**
	 * Records which path actually took the payment, as opposed to the override that was requested.
	 */
	public enum PAYMENT_METHOD {
		READER, PAYMENT_PAGE;
	}
	
	/**
	 * Chosen on the payment method screen; each value sends the cart flow to a different payment
	 * screen.
	 */
	public enum CART_PAYMENT_METHOD {
		CARD, CASH, SPLIT;
	}
}
