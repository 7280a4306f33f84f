/*
 * Sends a POST request to the merchant's API and reports the outcome to a
 * SwipeAPIResponseListener. The overloads chain together. A bare path gets an empty parameter
 * list. The merchant overload builds the full URL and appends the credentials. The URL overload
 * posts through WebServiceConnection. A successful reply comes back as a Handler message and is
 * parsed as a JSON object with response_code, message and data; the listener then gets success or
 * error, followed by complete.
 */
package com.evvobex.connection;

import android.os.Handler;
import android.os.Message;

import com.evvobex.common.Utils;
import com.evvobex.model.Merchant;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SwipeAPIService {

    /**
     * Starts from an empty, mutable list so that the merchant overload can append the credentials
     * to it.
     */
    public static void call(Merchant merchant, String path, SwipeAPIResponseListener apiResponseListener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        call(merchant, path, params, apiResponseListener);
    }

    public static void call(Merchant merchant, String path, List<NameValuePair> nameValuePairs,
            SwipeAPIResponseListener apiResponseListener) {

        // With no API URL set on the merchant, the path alone is sent as the URL.
        String url = path;
        if (merchant.getApiUrl() != null) {
            url = merchant.getApiUrl() + path;
        }

        if (nameValuePairs == null) {
            nameValuePairs = new ArrayList<NameValuePair>();
        }

        // The credentials are added to the caller's own list, so reusing one list for a second
        // call sends them twice. The key is sent under both api_key and apikey.
        if (merchant.getMerchantId() != null && merchant.getApikey() != null) {
            nameValuePairs.add(new BasicNameValuePair("merchant_id", merchant.getMerchantId()));
            nameValuePairs.add(new BasicNameValuePair("api_key", merchant.getApikey()));
            nameValuePairs.add(new BasicNameValuePair("apikey", merchant.getApikey()));

        } else {
            Utils.Log(SwipeAPIService.class.getSimpleName(), "merchant id or api key not set, not adding them as params to api call...");
        }

        call(url, nameValuePairs, apiResponseListener);
    }

    public static void call(String url, List<NameValuePair> nameValuePairs,
            final SwipeAPIResponseListener apiResponseListener) {

        if (nameValuePairs == null) {
            nameValuePairs = new ArrayList<NameValuePair>();
        }

        // new Handler() binds to the Looper of the calling thread, so this method must run on a
        // thread with a Looper, and every listener callback runs on that thread.
        Handler mainHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                // 2 = request succeeded, 1 = request failed
                if (inputMessage.what == WebServiceConnection.DID_SUCCEED) {
                    Utils.Log(SwipeAPIService.class.getSimpleName(), "REQUEST OK");

                    String responseString = (String) inputMessage.obj;
                    Utils.Log(SwipeAPIService.class.getSimpleName(), "Response: " + responseString);

                    int responseCode = 0;
                    String message = null;
                    JSONObject data = null;

                    boolean jsonError = false;
                    try {
                        // All three keys are required. A reply without a data object fails parsing
                        // here even when response_code is 200, and the listener then gets error
                        // instead of success.
                        JSONObject jsonResponse = new JSONObject(responseString);
                        responseCode = jsonResponse.getInt("response_code");
                        message = jsonResponse.getString("message");
                        data = jsonResponse.getJSONObject("data");

                    } catch (JSONException e) {
                        Utils.Log(SwipeAPIService.class.getSimpleName(), "Response JSON parsing error: " + e);
                        // responseCode and message keep whatever was read before the failure, so a
                        // missing message key reports the parsed code together with System Error.
                        apiResponseListener.error(responseCode, message != null ? message : "System Error");
                        jsonError = true;
                    }

                    if (!jsonError) {
                        if (responseCode == WebService.Response.SUCCESS) {
                            Utils.Log(SwipeAPIService.class.getSimpleName(), "API OK: " + data);
                            apiResponseListener.success(data);

                        } else {
                            Utils.Log(SwipeAPIService.class.getSimpleName(), "API ERROR: " + responseCode + ", " + message);
                            apiResponseListener.error(responseCode, message);
                        }
                    }

                    // On a successful request, complete follows exactly one error or success call.
                    apiResponseListener.complete();

                } else if (inputMessage.what == WebServiceConnection.DID_ERROR) {
                    Utils.Log(SwipeAPIService.class.getSimpleName(), "REQUEST ERROR: " + inputMessage.what);
                    apiResponseListener.error(0, "System Error");
                    apiResponseListener.complete();
                }
            }
        };

        Utils.Log(SwipeAPIService.class.getSimpleName(), "Calling API, url: " + url);

        WebServiceConnection connection = new WebServiceConnection(mainHandler);
        connection.post(url, nameValuePairs);
    }

}
