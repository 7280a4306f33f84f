package com.evvobex.swipehqc;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.evvobex.adapter.BitmapLruCache;
import com.evvobex.common.Utils;
import com.evvobex.model.Cart;
import com.evvobex.model.Merchant;
import com.evvobex.sqlite.DatasourceManager;

/**
 * Holds objects shared across the whole app, each created on first use.
 */
public class MyApplication extends Application {
    private RequestQueue mRequestQueue;  
    private ImageLoader mImageLoader;
    private Merchant mMerchant;
    private Cart mCart;

    /**
     * Stores the URI we received from a custom scheme intent
     */
    private String mPendingTransactionUri;


    @Override
    public void onCreate() {
        // everything is lazy loaded
        super.onCreate();
    }

    /**
     * Synchronized so that concurrent first calls create only one queue.
     */
    public synchronized RequestQueue getRequestQueue() {
        if(mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(this);
        return mRequestQueue;
    }
    
    public synchronized ImageLoader getImageLoader() {
        if(mImageLoader == null)
            mImageLoader = new ImageLoader(getRequestQueue(), new BitmapLruCache());    
        return mImageLoader;
    }

    public synchronized Merchant getMerchant()
    {
        // lazy loading of merchant object
        // merchant object shared by all activities
        if (mMerchant == null)
        {
            // requires that merchant data be loaded into database before
            // this point (user must have logged in at some earlier point)
            Utils.Log(this, "Merchant singleton initializing from DB...");
            // Callers share this instance until clearMerchant(). The next call after that reloads
            // it from the DB.
            mMerchant = new Merchant();
            DatasourceManager db = new DatasourceManager(this);
            db.open();
            mMerchant.initFromLocalDb(db);
            db.close();
            Utils.Log(this, "Merchant singleton now = " + mMerchant);
        }
        return mMerchant;
    }

    /**
     * Clears the merchant singleton and forces us to initialize it from the DB
     * again when it's first requested
     */
    public synchronized void clearMerchant()
    {
        Utils.Log(this, "setting merchant singleton to null");
        mMerchant = null;
    }

    public synchronized Cart getCart() {
        if (mCart == null) {
            mCart = new Cart();
        }
        return mCart;
    }

    public synchronized void clearCart() {
        // The existing cart is emptied rather than replaced, so anyone holding a reference also
        // sees it empty.
        if (mCart != null) {
            mCart.clear();
        }
    }

    /**
     * Simple peek that returns `true` if we have a transaction URI.
     *
     * Does not clear the URI
     */
    public boolean havePendingTransactionUri() {
        return mPendingTransactionUri != null;
    }

    /**
     * Retrieves the current pending custom URI without resetting it
     */
    public String getPendingTransactionUri() {
        return mPendingTransactionUri;
    }

    public synchronized void setPendingTransactionUri(String evvobexUri) {
        // The URI is kept until clearPendingTransactionUri(). havePendingTransactionUri() and
        // getPendingTransactionUri() never consume it.
        mPendingTransactionUri = evvobexUri;
    }

    public synchronized void clearPendingTransactionUri() {
        mPendingTransactionUri = null;
    }
}
