/*
 * Keeps a merchant's settings as a map of string keys to string values, mirrored into the local
 * database through DatasourceManager. initFromLocalDb loads that map, and the update and set
 * methods change it and write to the database. Typed getters read the map: they turn "yes"-style
 * flags into booleans, parse JSON for currencies and tax settings, and fall back from the newer
 * tax-region key to the older one. The merchant region field decides the API and page URLs, the
 * Activity theme and which payment flow controller is built. The merchant ID and API key sit
 * outside the map, so these methods never write them to the database.
 */
package com.evvobex.model;

import android.app.Activity;

import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.paymentflow.IPaymentFlowController;
import com.evvobex.paymentflow.PayComPaymentFlowController;
import com.evvobex.paymentflow.SwipeDefaultPaymentFlowController;
import com.evvobex.sqlite.DatasourceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Merchant implements Serializable {
	
	/**
	 * Held apart from mFields, so saveToLocalDb and the update methods never persist it; only
	 * setMerchantId and clear change it.
	 */
	private String mMerchantID;
	private String mAPIKey;
	/**
	 * Every setting, keyed by the names below; a merge keeps existing keys that the new input
	 * lacks, and a missing key reads as null.
	 */
	private Map<String, String> mFields = new HashMap<String, String>();
	/**
	 * Filled by the first successful parse in getAvailableCurrencies or by setAvailableCurrencies;
	 * once set, the stored JSON field is not read again.
	 */
	private List<Currency> mAvailableCurrencies;
	/**
	 * Built lazily by getPaymentFlowController and then kept for the life of this object.
	 */
	private IPaymentFlowController mPaymentFlowController;
	
	// These are names used for the nameValuePairs
	public static String MC_DEFAULT_CURRENCY = "mc_default_currency";
	public static String MC_DEFAULT_TAX_REGION = "mc_default_tax_region";
	public static String MC_DEFAULT_TAX_REGION_OLD = "mc_default_tax_province";
 	public static String MC_READER = "mc_reader";
	public static String MC_FIRST_NAME = "mc_first_name";
	public static String MC_LAST_NAME = "mc_last_name";
	public static String MC_COMPANY = "mc_company";
	public static String MA_LEVEL = "ma_level";
	public static String MERCHANTADMIN_ID = "merchantadmin_id";
	public static String MC_STATUS = "mc_status";
	public static String MC_TAX_ENABLED = "mc_tax_enabled";
	public static String MC_TAX_SETTINGS = "mc_tax_settings";
	public static String MC_TIPPING_ENABLED = "mc_tipping_enabled";
	public static String MERCHANT_REGION = "merchant_region";
	public static String SYSTEM_DEFAULT_CURRENCY = "default_system_currency";
	public static String MERCHANT_AVAILABLE_CURRENCIES = "merchant_available_currencies";
	public static String DEFAULT_EMV_DOMAIN = "default_env_domain";

	/**
	 * Lists fourteen of the keys; region, system default currency and available currencies are not
	 * among them.
	 */
	public static final String[] ALL_MERCHANT_FIELDS = new String[] { MC_TAX_SETTINGS, 
																	 DEFAULT_EMV_DOMAIN, 
																	 MA_LEVEL, 
																	 MC_COMPANY, 
																	 MC_DEFAULT_CURRENCY, 
																	 MC_DEFAULT_TAX_REGION,
																	 MC_DEFAULT_TAX_REGION_OLD, 
																	 MC_FIRST_NAME, 
																	 MC_LAST_NAME, 
																	 MC_READER, 
																	 MC_STATUS, 
																	 MC_TAX_ENABLED, 
																	 MC_TIPPING_ENABLED,
																	 MERCHANTADMIN_ID, };

	public Merchant() {
	}
	
	@Override
	public String toString() {
		return String.format("<Merchant MID=%s, API key=%s, fields=%s>", mMerchantID, mAPIKey, mFields);
	}
	
	/**
	 * Merges the stored fields into the map, overwriting keys already present; the merchant ID and
	 * API key are untouched.
	 */
	public void initFromLocalDb(DatasourceManager dbManager) {
		mFields.putAll(dbManager.fetchAllMerchantFields());
	}
	
	public void saveToLocalDb(DatasourceManager dbManager) {
		dbManager.insertOrUpdateMerchantFields(mFields);
	}
	
	/**
	 * Merges the given entries over the current ones, then writes the whole map back to the
	 * database, not just the new entries.
	 */
	public void updateFromMap(Map<String, String> fields, DatasourceManager dbManager) {
		mFields.putAll(fields);
		saveToLocalDb(dbManager);
	}
	
	/**
	 * If a name repeats in the list, the last pair wins, because each put overwrites the earlier
	 * value.
	 */
	public void updateFromNameValuePairs(List<NameValuePair> nameValuePairs, DatasourceManager dbManager) {
		HashMap<String, String> fields = new HashMap<String, String>();
		for (NameValuePair nameValuePair : nameValuePairs) {
			fields.put(nameValuePair.getName(), nameValuePair.getValue());
		}
		updateFromMap(fields, dbManager);
	}
	
	/**
	 * Writes one key to memory and to the database without rewriting the rest of the map.
	 */
	public void updateField(String field, String value, DatasourceManager dbManager) {
		mFields.put(field, value);
		dbManager.insertOrUpdateMerchantField(field, value);
	}
	
	private String getField (String field) {
		return mFields.get(field);
	}
	
	/**
	 * Returns the live map, so a caller's changes alter this merchant's settings but reach the
	 * database only on the next save.
	 */
	public Map<String, String> getFields () {
		return mFields;
	}
	
	private String getField (String field, String defaultValue) {
		String value = getField(field);
		if (value != null) return value;
		return defaultValue;
	}

	/**
	 * Returns null when the reader field is unset, so callers can tell unknown from false. The
	 * value is lowercased, so "YES" or "True" count, but matches needs the whole string to equal
	 * the word, so "yes " gives false.
	 */
	public Boolean getCanUseReader() {
		String value = getField(Merchant.MC_READER);
		Utils.Log(this, "in getCanUseReader(), value = " + value);
		if (value == null) return null;
		
		boolean matchesYesOrTrue = value.toLowerCase(Locale.US).matches("yes") || value.toLowerCase(Locale.US).matches("true");
		Utils.Log(this, "\tmatchesYesOrTrue = " + matchesYesOrTrue);
		return matchesYesOrTrue;
	}
	
	public boolean canMakeManualTransactions() {
		// by default, we allow manual transaction, but if region is Sri Lanka, do not allow manual transaction
		if (getSwipeRegion() == null) return true;
		if (!getSwipeRegion().toLowerCase().equals("lk")) return true;
		return false;
	}

	public String getApikey() {return mAPIKey;}
	public String getDefaultCurrency() {return getField (MC_DEFAULT_CURRENCY);}
	/**
	 * Falls back to the older mc_default_tax_province key when the current one is missing; the
	 * result is null only when both are missing.
	 */
	public String getDefaultTaxRegion() {
		String taxRegion = getField (MC_DEFAULT_TAX_REGION);
		if (taxRegion == null)
			taxRegion = getField(MC_DEFAULT_TAX_REGION_OLD);
		return taxRegion;
	}
	
	
    public Currency getDefaultCurrencyObject(){
		String currencyCode = getDefaultCurrency ();
		if (currencyCode == null) return null;
		return Currency.getCurrency(currencyCode);
	}
	public String getMerchantId() {return mMerchantID;}
	public String getMerchantAdminID() {return getField (MERCHANTADMIN_ID);}
	public String getMerchantAdminLevel() {return getField (MA_LEVEL);}
	/**
	 * Expects the field to hold a JSON array of currency code strings, such as ["NZD","USD"]. A
	 * malformed string logs the exception and returns null, leaving the cache empty so the next
	 * call parses again.
	 */
	public List<Currency> getAvailableCurrencies() {
		if (mAvailableCurrencies != null) return mAvailableCurrencies; 
		String currenciesJSONString = getField (MERCHANT_AVAILABLE_CURRENCIES);
		if (currenciesJSONString == null) return null;
		
		try {
			JSONArray currenciesJsonArray = new JSONArray(currenciesJSONString);
			ArrayList<String> currencyCodes = new ArrayList<String>();
			for(int i = 0; i < currenciesJsonArray.length(); i++) {
				currencyCodes.add(currenciesJsonArray.getString(i));
			}
			mAvailableCurrencies = Currency.getCurrencies(currencyCodes);
			return mAvailableCurrencies;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	public String getCompany() {return getField (MC_COMPANY);}
	public String getFirstName() {return getField (MC_FIRST_NAME);}
	public String getLastName() {return getField (MC_LAST_NAME);}
	/**
	 * Appends port 8443 and the emv path to the stored domain, so a domain field of "emv.host"
	 * gives "emv.host:8443/emv/".
	 */
	public String getEMVServerUrl () {
		return getField (DEFAULT_EMV_DOMAIN) + ":8443/emv/";
	}
	public String getApiUrl () {
		String region = getSwipeRegion();
		String url = SwipeRegion.getSwipeUrlForCountryCode(region);
		Utils.Log(this, "in getApiUrl(), region = " + region + ", url from regionspinner = " + url);
		return url;
	}
	public String getPaymentPageUrl(){
		String region = getSwipeRegion();
		return SwipeRegion.getRegionForCountryCode(region).getPaymentPageUrl();
	}
	public String getSupportPageUrl(){
		String region = getSwipeRegion();
		return SwipeRegion.getRegionForCountryCode(region).getSupportPageUrl();
	}
	public String getTermsPageUrl(){
		String region = getSwipeRegion();
		return SwipeRegion.getRegionForCountryCode(region).getTermsPageUrl();
	}
	/**
	 * String.replace swaps every "api" in the URL, so a host starting "api." becomes "files."; the
	 * result is null when no API URL is known.
	 */
	public String getUploadUrl() {
		String apiUrl = getApiUrl();
		return apiUrl != null ? apiUrl.replace("api", "files") : null;
	}
	/**
	 * Works as getUploadUrl does, with "merchant" put in place of each "api".
	 */
	public String getMerchantConsoleUrl() {
		String apiUrl = getApiUrl();
		return apiUrl != null ? apiUrl.replace("api", "merchant") : null;
	}
	public String getSwipeRegion() {return getField (MERCHANT_REGION);}
	
	public String getStatus() {return getField (MC_STATUS);}
	
	/**
	 * Case-sensitive whole-string match: only exactly "yes" enables tax, and an unset field
	 * defaults to "no".
	 */
	public boolean isTaxEnabled(){
		String taxEnabled = getField (MC_TAX_ENABLED, "no");
		return taxEnabled.matches("yes");
	}
	
	public String getTaxSettings(){
		return getField (MC_TAX_SETTINGS);
	}

	/**
	 * Returns null when the field is unset or is not a JSON object; otherwise
	 * TaxObject.parseTaxCodesData turns the object into the sorted map.
	 */
	public TreeMap<String, TaxObject> getTaxSettingsData(){
		String taxSettings = getTaxSettings();
		if (taxSettings == null) return null;
		
		JSONObject taxSettingsJsonData;
		try {
			taxSettingsJsonData = new JSONObject(taxSettings);
		} catch (JSONException e) {
			return null;
		}
		return TaxObject.parseTaxCodesData(taxSettingsJsonData);
	}
	
	/**
	 * Follows the same rule as isTaxEnabled: only exactly "yes" counts.
	 */
	public boolean isTipEnabled(){
		String tipEnabled = getField (MC_TIPPING_ENABLED, "no");
		return tipEnabled.matches("yes");
	}
	
	/**
	 * The status is lowercased before matching, so "Active" counts, but "inactive" does not,
	 * because the whole string must equal "active".
	 */
	public boolean isAccountActive(){
		return (getStatus() != null && getStatus().toLowerCase(Locale.US).matches("active"));
	}

	public String getSystemDefaultCurrency() {
		return getField(SYSTEM_DEFAULT_CURRENCY);
	}
	
	public Currency getSystemDefaultCurrencyObject() {
		String currencyCode = getSystemDefaultCurrency();
		if (currencyCode == null) return null;
		return Currency.getCurrency(currencyCode);
	}

	public void setMerchantId(String merchantID) {mMerchantID = merchantID;}
	public void setApikey(String apiKey) {mAPIKey = apiKey;}
	/**
	 * Empties the settings map and the two credentials in memory only; the database is not touched
	 * here.
	 */
	public void clear() {
		mFields.clear();
		mMerchantID = null;
		mAPIKey = null;
	}

	/**
	 * Writes the codes as a JSON array string to mFields and to the database, so a later save of
	 * mFields keeps them. Reads use the cached list first.
	 */
	public void setAvailableCurrencies(List<Currency> currencies,
			DatasourceManager dbManager) {
		mAvailableCurrencies = currencies;
		JSONArray jsonCurrencyCodes = new JSONArray();
		for (Currency c : currencies) {
			jsonCurrencyCodes.put(c.getCode());
		}
		mFields.put(MERCHANT_AVAILABLE_CURRENCIES, jsonCurrencyCodes.toString());
		boolean result = dbManager.insertOrUpdateMerchantField(MERCHANT_AVAILABLE_CURRENCIES, jsonCurrencyCodes.toString());
		// The result is only logged; the in-memory field and the cache are already set even when
		// the write fails.
		Utils.Log(this, "insert available currencies result = " + result);
		
	}

	public void setSystemDefaultCurrency(String currencyCode, DatasourceManager dbManager) {
		updateField(Merchant.SYSTEM_DEFAULT_CURRENCY, currencyCode, dbManager);
	}

	/**
	 * The API key goes under both "api_key" and "apikey"; an unset ID or key becomes a null value,
	 * which HashMap accepts.
	 */
	public Map<String, String> getStandardAPIParams() {
		// Values common to all API calls
		Map<String, String> options = new HashMap<String, String>();
		options.put("merchant_id", getMerchantId());
		options.put("api_key", getApikey());
		options.put("apikey", getApikey());
		return options;
	}
	
	/**
	 * Android applies a theme set this way only to views inflated afterwards, so this call belongs
	 * before setContentView.
	 */
	public void setTheme(Activity activity){
		if (getSwipeRegion() == null){ // I don't know yet which region I am. Do the defaults.
			activity.setTheme(R.style.Theme_Swipe);
		} else {
			if (getSwipeRegion().toLowerCase().equals("lk")){ // is the contry code sri lanka
				activity.setTheme(R.style.Theme_Swipe_Paycom);
			} else {
				activity.setTheme(R.style.Theme_Swipe); // all others have the defauls
			}
		}

	}
	
	/**
	 * The controller is chosen from the region at the first call and reused afterwards; a later
	 * region change does not swap it.
	 */
	public IPaymentFlowController getPaymentFlowController() {
		if (mPaymentFlowController == null){
			if ((getSwipeRegion() != null) && getSwipeRegion().toLowerCase().equals("lk")){
				// I am in Sri Lanka! I need a special LK payment Flow Controller
				mPaymentFlowController = new PayComPaymentFlowController();
			} else {
				// I am anywhere else! The default payment flow controller is appropriate here!
				mPaymentFlowController = new SwipeDefaultPaymentFlowController();
			}
		}
		Utils.Log(this, "returning payment flow controller " + mPaymentFlowController);
		return mPaymentFlowController;
	}
	
}
