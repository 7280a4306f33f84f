package com.evvobex.model;

import com.evvobex.common.Utils;

/**
 * Immutable per-country settings. Country name and icon are Android resource ids.
 */
public final class SwipeRegion {

    private final String mCountryCode;
    private final Integer mCountryName;
    private final String mSwipeApiUrl;
    private final String mPaymentPageUrl;
    private final Integer mCountryIcon;
    
    /* url data for the settings page */
    private final String mSupportPageUrl;
    private final String mTermsPageUrl;

    public SwipeRegion(String countryCode, Integer countryNameResourceId, String swipeApiUrl, String paymentPageUrl, Integer countryIconResourceId, String supportPageUrl, String termsPageUrl) {
        mCountryCode = countryCode;
        mCountryName = countryNameResourceId;
        mSwipeApiUrl = swipeApiUrl;
        mPaymentPageUrl = paymentPageUrl;
        mCountryIcon = countryIconResourceId;
        
        mSupportPageUrl = supportPageUrl;
        mTermsPageUrl = termsPageUrl;
    }

    public Integer getCountryName() {
        return mCountryName;
    }

    public Integer getCountryIcon() {
        return mCountryIcon;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getSwipeApiUrl() {
        return mSwipeApiUrl;
    }

    public String getPaymentPageUrl() {
        // With no payment URL, it is derived from the API URL: api.example becomes
        // payment.example/index.php. Every "api" in the string is replaced.
        return mPaymentPageUrl != null ? mPaymentPageUrl : mSwipeApiUrl != null ? mSwipeApiUrl.replace("api", "payment") + "/index.php" : null;
    }
    
    /**
     * Returns the URL of the support page for this region.
     * 
     * @return the URL of the support page for this region, or a default support page URL if it is unknown.
     */
    public String getSupportPageUrl(){
    	// This default is used only when no support URL was given.
    	return mSupportPageUrl != null ? mSupportPageUrl : "http://www.pay-portal.example/support";
    }
    
    /**
     * Returns the URL of the terms page for this region.
     * 
     * @return the URL of the terms page for this region, or a default terms page URL if it is unknown.
     */
    public String getTermsPageUrl(){
    	return mTermsPageUrl != null ? mTermsPageUrl : "https://www.pay-portal.example/checkout_app_terms/";
    }

    /**
     * Values come in the map's key order, sorted by country code, as Object[] that callers must
     * cast.
     */
    public static Object[] getAllRegions() {
        return SwipeRegionDatabase.getCodeToRegionMap().values().toArray();
    }

    /**
     * Exact, case-sensitive key lookup; returns null for unknown codes.
     */
    public static SwipeRegion getRegionForCountryCode(String countryCode) {
        return SwipeRegionDatabase.getCodeToRegionMap().get(countryCode);
    }
    
    /**
     * Utility method to grab the swipeApiUrl corresponding to a particular country code, if one exists.
     * 
     * @param countryCode the country code for which to find the matching swipeApiUrl
     * @return the swipeApiUrl corresponding to countryCode, or null if one doesn't exist
     */
    public static String getSwipeUrlForCountryCode(String countryCode){
    	// A null code returns null without a lookup.
    	if (countryCode != null){
    		SwipeRegion sr = SwipeRegionDatabase.getCodeToRegionMap().get(countryCode);
    		Utils.Log(sr, countryCode);
    		return sr != null ? sr.getSwipeApiUrl() : null;
    	}
    	
    	return null;
    }
}
