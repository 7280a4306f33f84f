package com.evvobex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.evvobex.connection.WebService;
import com.evvobex.connection.WebServiceConnection;
import com.evvobex.model.Merchant;
import com.evvobex.sqlite.DatasourceManager;
import com.evvobex.swipehqc.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one pending signature image per intent and tracks its status in the database. The status
 * is PROCESSING while the upload is in flight, FINISHED after a response code of 200, and READY
 * again after any failure so the signature can be picked up again.
 */
public class UploadSignatureService extends IntentService
{

    // required input
    public static final String EXTRA_MERCHANT_ID    = "com.evvobex.sqlite.MERCHANT_ID";
    public static final String EXTRA_API_KEY        = "com.evvobex.sqlite.API_KEY";
    public static final String EXTRA_PENDING_SIGNATURE = "com.evvobex.sqlite.PENDING_SIGNATURE";     // a serialized PendingSignature object

    public static final String UPLOAD_SIGNATURE_ACTION = "com.evvobex.connection.UPLOAD_SIGNATURE";

    private static final String TAG = "UploadSignatureService";

    
    public UploadSignatureService()
    {
        super("UploadSignatureService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.v(TAG,"onHandleIntent() called...");

        // check that we aren't being called without all the data we need
        for(String extra : new String [] { EXTRA_MERCHANT_ID, EXTRA_API_KEY, EXTRA_PENDING_SIGNATURE })
        {
            if(!intent.hasExtra(extra))
            {
                Log.d(TAG, "UploadSignatureService called with no " + extra + " parameter, returning...");
                return;
            }
        }

        String merchantId = intent.getExtras().getString(EXTRA_MERCHANT_ID);
        String apiKey = intent.getExtras().getString(EXTRA_API_KEY);
        // All three extras were checked for presence above. The signature arrives as a serialized
        // object, and its id, imagePath and transactionId drive the rest.
        final DatasourceManager.PendingSignature signature = (DatasourceManager.PendingSignature) intent.getExtras().getSerializable(EXTRA_PENDING_SIGNATURE);
        Log.d(TAG, "got signature object " + signature);

        // we are intent on processing this one, so mark it as PROCESSING in the database
        // This should prevent any other instances of this service from processing the same signature
        DatasourceManager db = new DatasourceManager(getApplicationContext());
        try
        {
            db.open();
            db.updatePendingSignatureStatus(signature.id, "PROCESSING");

            // read signature image and upload it
            Bitmap bitmap = BitmapFactory.decodeFile(signature.imagePath);

            // The bitmap is decoded only to check that the image file is readable; the upload
            // itself sends the path. A file that cannot be decoded returns the signature to READY
            // instead of leaving it in PROCESSING.
            if(bitmap == null)
            {
                db.updatePendingSignatureStatus(signature.id, "READY");
                return;
            }

            // This call returns as soon as the post is started. The outcome arrives later through
            // the listener, after the finally block below has already closed this database handle.
            doUploadSignature(getApplicationContext(), merchantId, apiKey, signature.transactionId, signature.imagePath, new WebServiceListener()
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onSuccess()
                {
                    Log.d(TAG, "Got a successful response code from uploadSignature API");

                    // Runs later on the main thread, after the outer handle is closed, so it opens
                    // its own DatasourceManager.
                    DatasourceManager db = new DatasourceManager(getApplicationContext());
                    try
                    {
                        db.open();
                        db.updatePendingSignatureStatus(signature.id, "FINISHED");
                    }
                    catch (SQLException e)
                    {
                        throw e;
                    }
                    finally {
                        if (db != null) db.close();
                    }
                }

                @Override
                public void onError(String message)
                {
                    Log.d(TAG, "Error uploading signature: "+message);

                    // mark the signature as ready again so that it can be uploaded again
                    DatasourceManager db = new DatasourceManager(getApplicationContext());
                    try
                    {
                        db.open();
                        db.updatePendingSignatureStatus(signature.id, "READY");
                    }
                    catch (SQLException e)
                    {
                        throw e;
                    }
                    finally {
                        if (db != null) db.close();
                    }

                }
            });

        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            if(db!=null) db.close();
        }
    }


    /**
     * Posts the signature image file of a transaction to the uploadSignature API and reports
     * the outcome through the given callback on the main thread.
     */
    public static void doUploadSignature(Context context, String merchantId, String apiKey, String transactionId, String filename, final WebServiceListener callback)
    {

        // prepare construction of the URL
        MyApplication myapp = (MyApplication) context.getApplicationContext();
        Merchant merchant = myapp.getMerchant();

        String baseApiUrl = merchant.getApiUrl();
        final String apiUrl = baseApiUrl + "/uploadSignature.php";

        // build params for signature upload
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The merchant ID and key come from the caller, while the base URL comes from the
        // application's merchant.
        params.add(new BasicNameValuePair("merchant_id", merchantId));
        params.add(new BasicNameValuePair("apikey", apiKey));
        params.add(new BasicNameValuePair("transaction_id", transactionId));
        // "png" carries the caller's file path; WebServiceConnection sends that file's content.
        params.add(new BasicNameValuePair("png", filename));

        // Bound to the main looper, so the callbacks run on the UI thread whichever thread
        // WebServiceConnection posts from.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                int code = 0;

                // 0 = started, 1 = error, 2 = success
                switch (inputMessage.what) {
                    case WebServiceConnection.DID_START:
                        callback.onStart();
                        break;
                    // Message 2 only means a body came back. Success still requires response_code
                    // 200 in the JSON. Any other code, a missing code or an unparseable body is
                    // reported through onError.
                    case WebServiceConnection.DID_SUCCEED:
                        String response = (String) inputMessage.obj;

                        // check json reponse code
                        try {
                            JSONObject json = new JSONObject(response);

                            // get response code to see if the API call was a success
                            code = json.getInt("response_code");

                            switch (code)
                            {
                                case WebService.Response.SUCCESS:
                                    callback.onSuccess();
                                    break;

                                default:
                                    callback.onError("Error, response code = " + code);
                                    break;
                            }

                        } catch (JSONException e) {
                            callback.onError("JSONException with response from server");
                        }
                        break;
                    case WebServiceConnection.DID_ERROR:
                        callback.onError("WebServiceConnection error");
                        break;
                    // Any other message code is ignored, and no callback fires.
                    default:
                        break;
                }
            }
        };

        // the params carry the API key, so only the URL is logged
        Log.d(TAG, "doUploadSignature() url: " + apiUrl);
        new WebServiceConnection(handler).post(apiUrl, params);
    }


    /**
     *  Generic callback functions for this Async Task-in-a-service
     */
    public interface WebServiceListener {
        /**
         * All three are invoked from the main-thread handler. onStart fires on message 0.
         */
        void onStart();
        void onSuccess();
        void onError(String message);
    }
    
}
