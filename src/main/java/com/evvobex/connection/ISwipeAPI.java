/*
 * Declares the Retrofit interface for the Swipe HTTP API, with one asynchronous GET method per
 * server script. Each method sends its @QueryMap entries as query parameters and returns nothing.
 * The result arrives through the Callback, wrapped in a SwipeResponse whose payload type fits the
 * endpoint: a POJO, a map keyed by id, or a plain map.
 */
package com.evvobex.connection;

import com.evvobex.model.CalculatedChargePOJO;
import com.evvobex.model.CompletedTransactionPOJO;
import com.evvobex.model.InvoicePOJO;
import com.evvobex.model.MerchantPOJO;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public interface ISwipeAPI {
	
	
	@GET("/calculateCartCharge.php")
	public void calculateCartCharge(@QueryMap Map<String, String> params, Callback<SwipeResponse<Map<String,Object>>> callback);
	
	@GET("/calculateCharge.php")
	public void calculateCharge(@QueryMap Map<String, String> params, Callback<SwipeResponse<CalculatedChargePOJO>> callback);
	
	@GET("/createCart.php")
	public void createCart(@QueryMap Map<String, String> params, Callback<SwipeResponse<Map<String,Object>>> callback);

	@GET("/createTransactionIdentifier.php")
	public void createTransactionIdentifier(@QueryMap Map<String, String> params, Callback<SwipeResponse<Map<String,Object>>> callback);
	
	@GET("/fetchInvoices.php")
	public void fetchInvoices(@QueryMap Map<String, String> params, Callback<SwipeResponse<Map<String, InvoicePOJO>>> callback);

	@GET("/fetchMerchant.php")
	public void fetchMerchant(@QueryMap Map<String, String> params, Callback<SwipeResponse<MerchantPOJO>> callback);
	
	/**
	 * The path fixes search_by[0]=mindate, so the minDate argument is sent as keyword[0] and
	 * becomes the search value for that fixed field.
	 */
	@GET("/fetchTransactions.php?search_by[0]=mindate")
	public void fetchTransactions(@QueryMap Map<String, String> params, @Query("keyword[0]") String minDate, Callback<SwipeResponse<Map<String, CompletedTransactionPOJO>>> callback);
	
	/**
	 * The report range goes in start_date and end_date, alongside the shared parameters in the
	 * map.
	 */
	@GET("/transactionReport.php")
	public void transactionReport(@QueryMap Map<String, String> params, @Query("start_date") String startDate, @Query("end_date") String endDate, Callback<SwipeResponse<Map<String,Object>>> callback);
	
}
