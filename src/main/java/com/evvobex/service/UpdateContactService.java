package com.evvobex.service;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvobex.common.Utils;
import com.evvobex.model.Merchant;
import com.evvobex.swipehqc.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  A service that will attempt to set a customer email/mobile on an existing already-posted transaction.
 *
 *  We may not always have the email or mobile at the point in time when the payment is posted,
 *  so this service provides a simple way to remedy that whenever the details become available.
 *
 *  It is passed a transaction ID (which it uses to lookup the associated contact ID against the server),
 *  and an email and/or a mobile and calls the updateContact API to update the contact details.
 */
public class UpdateContactService extends IntentService
{

    public static final String EXTRA_EMAIL          = "com.telrevik.extra.EMAIL";
    public static final String EXTRA_MOBILE         = "com.telrevik.extra.MOBILE";
    public static final String EXTRA_TRANSACTION_ID = "com.telrevik.extra.TRANSACTION_ID";

    public UpdateContactService()
    {
        super("UpdateContactService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        Utils.Log(this, "In UpdateContactService, got intent with extras " + intent.getExtras());

        // sanity-check the request
        if(!intent.hasExtra(EXTRA_TRANSACTION_ID))
        {
            Utils.Log(this, "Can't update contact record - txn ID missing from intent extras");
            return;
        }
        // Only the presence of the keys is checked here. Null or empty values pass this check and
        // are filtered in updateContactDetails, so an update can go out with neither contact
        // field.
        if(!intent.hasExtra(EXTRA_EMAIL) && !intent.hasExtra(EXTRA_MOBILE))
        {
            Utils.Log(this, "Can't update contact record - neither email nor mobile provided");
            return;
        }


        // need the merchant ID/API key and endpoint
        MyApplication context = (MyApplication) getApplicationContext();
        Merchant merchant = context.getMerchant();

        String txnId = intent.getStringExtra(EXTRA_TRANSACTION_ID);


        // try and fetch the contact ID for this transaction. If an error occurs or the transaction
        // isn't found, there isn't much more we can do.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("merchant_id", merchant.getMerchantId()));
        params.add(new BasicNameValuePair("api_key", merchant.getApikey()));
        // The same key is sent under both the api_key and apikey names.
        params.add(new BasicNameValuePair("apikey", merchant.getApikey()));
        params.add(new BasicNameValuePair("search_by", "transaction_id"));
        params.add(new BasicNameValuePair("keyword", txnId));

        String apiUrl = merchant.getApiUrl() + "/fetchTransactions.php";
        try
        {
            // If encoding the params throws, nothing is sent and the intent is dropped.
            apiUrl += "?" + Utils.getQuery(params);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return;
        }
        // the query string carries the API key, so only the endpoint is logged
        Utils.Log(this, "about to make api request to URL " + merchant.getApiUrl() + "/fetchTransactions.php");

        // The request runs asynchronously on the application's Volley queue, and onHandleIntent
        // returns before any response. The follow-up update is therefore chained from the success
        // listener. A failure here is only logged and nothing is retried.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Utils.Log(this, "api call succeeded, response = " + response);
                        handleFetchTransactionResults(response, intent);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Utils.Log(this, "api call failed, error=" + error.getMessage());
                    }
                })
        ;

        // add the request to the RequestQueue
        RequestQueue queue = context.getRequestQueue();
        queue.add(request);
    }

    /**
     * Takes the response from a fetchTransactions API call and extracts the contact ID if possible, then
     * fires off an async call to updateContactDetails() to set the email/mobile fields on the contact record
     * if our parsing was successful
     */
    private void handleFetchTransactionResults(JSONObject response, Intent intent)
    {
        // the contact ID is read from the first entry (key "0") of the "data" object
        try
        {
            JSONObject data = response.getJSONObject("data");
            String idx = "0";
            // Only the entry under key "0" is used. A missing "data", "0" or "tx_contid" throws
            // JSONException, and no update is sent.
            JSONObject zero = data.getJSONObject(idx);
            String contactId = zero.getString("tx_contid");
            Utils.Log(this, "got contact id = " +  contactId);
            updateContactDetails(contactId, intent);
        }
        catch (JSONException e)
        {
            // Something was wrong with the response in some serious way...
            e.printStackTrace();
        }
    }

    /**
     * Performs a call to the updateContact API endpoint with the details in the given intent, the
     * one whose transaction the contact ID was fetched for
     * TODO: result of call currently ignored
     */
    private void updateContactDetails(String contactId, Intent intent)
    {
        // well, we've got the contact ID, lets send off a request to update the contact record
        MyApplication context = (MyApplication) getApplicationContext();
        Merchant merchant = context.getMerchant();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("merchant_id", merchant.getMerchantId()));
        params.add(new BasicNameValuePair("api_key", merchant.getApikey()));
        params.add(new BasicNameValuePair("apikey", merchant.getApikey()));
        params.add(new BasicNameValuePair("contact_id", contactId));
        String email = intent.getStringExtra(EXTRA_EMAIL);
        String mobile = intent.getStringExtra(EXTRA_MOBILE);
        // Null or empty values are left out, so only the non-empty fields are sent.
        if(email != null && !email.isEmpty()) params.add(new BasicNameValuePair("cont_email", email));
        if(mobile != null && !mobile.isEmpty()) params.add(new BasicNameValuePair("cont_mobile", mobile));

        String apiUrl = merchant.getApiUrl() + "/updateContact.php";
        try
        {
            apiUrl += "?" + Utils.getQuery(params);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return;
        }
        // the query string carries the API key, so only the endpoint is logged
        Utils.Log(this, "about to make api request to URL " + merchant.getApiUrl() + "/updateContact.php");

        // Whether the update succeeds or fails, the outcome is only logged.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Utils.Log(this, "updateContact api call succeeded, response = " + response);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // TODO: in case of error, schedule a UpdateContactService call
                        Utils.Log(this, "updateContact api call failed, error=" + error.getMessage());
                    }
                })
        ;

        // add the request to the RequestQueue
        RequestQueue queue = context.getRequestQueue();
        queue.add(request);
    }
}
