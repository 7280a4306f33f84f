package com.evvobex.model;

import android.content.Context;

import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIResponseListener;
import com.evvobex.connection.SwipeAPIService;
import com.evvobex.sqlite.DatasourceManager;
import com.evvobex.swipehqc.MyApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the merchant's product list in the local database. It reloads the list from the remote API
 * only when the remote last_changed time is newer than the local timestamp. Every refresh outcome
 * is reported to the registered listeners.
 */
public class ProductManager {
	
	public final static int RESPONSE_CODE_NO_RESULTS = 404;
	
	
	// Singleton getter
	protected static ProductManager instance;
	/**
	 * Created lazily and not synchronized. Only the first caller's Context is used, until
	 * clearSharedInstance().
	 */
	public static ProductManager getSharedInstance(Context context){
		if (instance == null){
			instance = new ProductManager(context);
		}
		return instance;
	}
	
	// Destroys the singleton instance (reconstructed on next call to getSharedInstance)
	public static void clearSharedInstance(){
		instance = null;
	}
	
	
	
	
	
	// member variables, constructor
	protected static DatasourceManager db; // reference to a DatasourceManager for db access
	protected static boolean isRefreshing = false; // long calls might take place, don't queue a second refresh on top of a running one
	protected static Set<IProductsRefreshedListener> listeners; // list of notifiable object references waiting for refresh to complete
	protected Merchant merchant; // stores a reference to the merchant, set on construction and uses from there
	
	
	/**
	 * Reassigns the static listener set and database, so listeners registered with a cleared
	 * instance are dropped. The application context must be a MyApplication. The merchant is
	 * captured once here; a different merchant needs clearSharedInstance().
	 */
	protected ProductManager(Context context){
		listeners = new HashSet<IProductsRefreshedListener>();
		db = new DatasourceManager(context);
		MyApplication app = (MyApplication) context.getApplicationContext();
		merchant = app.getMerchant();
	}
	
	
	
	
	
	
	
	
	
	
	
/*
 * Basic access methods
 */
	
	// returns this instance's collection of products, from the local database
	public List<Product> getAll(){
		Utils.Log(this.getClass().getSimpleName(), "getProducts");
		db.open();
		try{ return db.getProducts(); }
		catch (RuntimeException e) { throw e;}
		finally { db.close(); }
	}
	
	
	
	
	
	
	
	
	
	
/*
 * public update call. Will decide whether to go to the local DB or the remote server.
 */
	
	public void refresh(){
		// Are we already refreshing?
		Utils.Log(this.getClass().getSimpleName(), "refresh called");
		// Only one refresh runs at a time. A call made while one is running returns without
		// queuing and without notifying anyone. The caller learns the result through the listeners
		// of the running refresh.
		if (isRefreshing){
			Utils.Log(this.getClass().getSimpleName(), "already refreshing, exiting");
			return;
		}
		
		// First: Grab local last_updated and remote last_updated.
		// the remote last_changed needs to be before the local last updated time for a reload to not occur
		Utils.Log(this.getClass().getSimpleName(), "refresh starting");
		// Set before the async call starts. Every branch of both callbacks below must clear it, or
		// every later refresh() returns early for as long as the class stays loaded.
		isRefreshing = true;
		final Date localLastUpdated = getLocalLastUpdated();
		Utils.Log(this.getClass().getSimpleName(), "localLastUpdated: " + localLastUpdated);
		
		Utils.Log(this.getClass().getSimpleName(), "grabbing remoteLastUpdated");
		SwipeAPIService.call(this.merchant, "/fetchProductMeta.php", new SwipeAPIResponseListener(){
			@Override
			public void success(JSONObject data) {
				// success, process the remote 'last_changed' value
				// "null" -> means last_changed was not set
				// number (string) -> seconds since the epoch
				Date remoteLastUpdated = null;
				
				try {
					// last_changed arrives as a string: the literal "null" when unset, otherwise
					// seconds since the epoch. A non-numeric value throws NumberFormatException,
					// which this catch does not handle.
					String remoteLastUpdatedStr = data.getString("last_changed");
					
					// last_changed was either unset (null) or a timestamp
					if (!remoteLastUpdatedStr.equals("null")){
						// convert from seconds to milliseconds
						// and use the result to build the Date
						long remoteLastUpdatedLong = Long.parseLong(remoteLastUpdatedStr);
						remoteLastUpdated = new Date();
						// Seconds to milliseconds in long arithmetic, e.g. 1700000000 becomes
						// 1700000000000.
						remoteLastUpdated.setTime(1000*remoteLastUpdatedLong);
					}
				} catch (JSONException e) {
					// error parsing remote last_changed from JSON, exit
					Utils.Log(ProductManager.class.getSimpleName(), "JSON parsing error of remoteLastUpdated: " + data);
					// Goes through this listener's own error path, which clears the refresh flag
					// and announces failure.
					this.error(0, "System Error");
					return;
				}
				
				// Decide whether to trigger a grab of new data
				boolean needToSync = false;
				
				// No local timestamp means sync. An unset remote time means keep the local data.
				// Otherwise sync only if local is strictly before remote; equal times do not sync.
				if (localLastUpdated == null){
					// no local data at all, just need to get any remote data
					needToSync = true;
				} else if (remoteLastUpdated == null){
					// remote has no timestamp, keep working with the local data
					needToSync = false;
				} else if (remoteLastUpdated != null){
					// if the last updated of the local data is before the last updated of the remote store,
					// then we'll need to reload it as it'll be local data that was based on older remote data
					if (localLastUpdated.before(remoteLastUpdated)){
						needToSync = true; 
					} else {
						needToSync = false;
					}
				}
				
				Utils.Log(ProductManager.class.getSimpleName(), "localLastUpdated: " + localLastUpdated);
				Utils.Log(ProductManager.class.getSimpleName(), "remoteLastUpdated: " + remoteLastUpdated);
				Utils.Log(ProductManager.class.getSimpleName(), "needToSync: " + needToSync);
				Utils.Log(ProductManager.class.getSimpleName(), "merchant object in ProductManager: " + merchant);
				
				
				
				if (needToSync){
					// The local data is older than the remote data
					// we should contact the remote and load new data for the local store
					// then refresh the timestamp that is kept for local data
					SwipeAPIService.call(merchant, "/fetchProducts.php", new SwipeAPIResponseListener(){
						@Override
						public void success(JSONObject data) {
							
							// updated the local data to be a copy of the remote products store
							try {
								updateLocalProductStore(data);
							} catch (RuntimeException e) {
								// A product without a required field aborts the update: the
								// refresh fails, and the next one fetches again.
								isRefreshing = false;
								announceSuccessAndChanged(false, false);
								return;
							}

							// refresh the local last updated timestamp
							updateLocalLastUpdated();
							
							// Cleared before announcing, so a listener that calls refresh() from
							// its callbacks starts a new refresh rather than being turned away.
							isRefreshing = false;
							announceSuccessAndChanged(true, true);
						}
						
						@Override
						public void error(int errorCode, String humanReadableMessage) {
							isRefreshing = false;
							
							// 404 means the merchant has no products. The store is emptied and the
							// timestamp stamped, so this counts as a successful change.
							if (errorCode == RESPONSE_CODE_NO_RESULTS){
								
								// update the local store as an empty JSONObject
								updateLocalProductStore(new JSONObject());
								
								// refresh the local last updated timestamp, the local store is now empty
								updateLocalLastUpdated();
								
								announceSuccessAndChanged(true, true);
							}else{
								// Any other error leaves the old store and timestamp untouched.
								announceSuccessAndChanged(false, false);
							}
						}
					});
				} else {
					// The local data is up to date, there's nothing new to grab from the remote.
					isRefreshing = false;
					// Already up to date: listeners receive only complete().
					announceSuccessAndChanged(true,false);
				}
			}
			
			@Override
			public void error(int errorCode, String humanReadableMessage) {
				isRefreshing = false;
				announceSuccessAndChanged(false, false);
			}
		});
	}
	
	// clears the local version of products, then performs a normal refresh
	public void hardRefresh(){
		// With the timestamp cleared, the next refresh always fetches. If a refresh is already
		// running, this refresh() returns at once and the fetch waits for the next call.
		clearCache();
		this.refresh();
	}
	
	
	
	
	
	
	
/*
 * listener management
 */
	
	// adds a listener for 'products updated' events
	public void addListener(IProductsRefreshedListener listener){
		// A HashSet, so adding an equal listener twice registers it once. Listeners stay
		// referenced until removed.
		listeners.add(listener);
	}
	
	// removes a listener registered to receive 'products updated' events
	public void removeListener(IProductsRefreshedListener listener){
		listeners.remove(listener);
	}
	
	
	
	
	
	
/*
 * Some helper methods
 */
	
	// clears the local last updated timestamp, forcing a full reload of data to occur when refresh is next called
	protected void clearCache(){
		Utils.Log(this.getClass().getSimpleName(), "clearing cache");
		db.open();
		try{ db.clearProductsLastUpdated(merchant.getMerchantId()); }
		catch (RuntimeException e) { throw e;}
		finally { db.close(); }
	}
	
	// notify listeners of 'products updated' event as isSuccess success and hasChanged changes
	protected void announceSuccessAndChanged(boolean isSuccess, boolean hasChanged){
		Utils.Log(this.getClass().getSimpleName(), "Announcing isSuccess: " + isSuccess + ", hasChanged: " + hasChanged + " to " + listeners.size() + " listeners");
		
		// DEBUG: log the number of stored products
		db.open();
		Utils.Log(this.getClass().getSimpleName(), "Num products: "+db.getProducts().size());
		db.close();
		// END DEBUG
		
		for (IProductsRefreshedListener listener : listeners){
			// Failure gives error() then complete(). A change gives changed() then complete(). No
			// change gives complete() only. Callbacks must not add or remove listeners while this
			// loop iterates the set.
			if (!isSuccess){ listener.error(); }
			else { if (hasChanged){ listener.changed(); } }
			
			listener.complete();
		}
	}
	
	// returns the last updated timestamp of the local product data for this merchant
	protected Date getLocalLastUpdated(){
		Utils.Log(this.getClass().getSimpleName(), "grabbing localLastUpdated");
		// grab local last updated time
		db.open();
		// refresh treats a null result as having no local data.
		try{ return db.getProductsLastUpdated(merchant.getMerchantId()); }
		catch (RuntimeException e) { throw e; }
		finally { db.close(); }
	}
	
	// updates the last updated timestamp for this merchant
	protected void updateLocalLastUpdated(){
		Utils.Log(this.getClass().getSimpleName(), "updating localLastUpdated");
		db.open();
		try{ db.updateProductsLastUpdated(merchant.getMerchantId()); }
		catch (RuntimeException e) { throw e; }
		finally { db.close(); }
	}
	
	// takes data successfully fetched from a server and replaces the local product store for the current merchant
	// the input data MUST be syntactically valid, or throws an exception
	protected void updateLocalProductStore(JSONObject data){
		// remove all previous products from the local store
		db.open();
		try{
			// Everything is removed before parsing starts. A JSONException partway through leaves
			// only the products saved so far, and is rethrown wrapped in a RuntimeException.
			db.removeAllProducts();
			JSONObject product;
				// Products are keyed "0", "1", … up to length()-1. A missing index, or a missing
				// prod_status, prod_mcid, prod_status, product_id or prod_name, aborts the whole
				// update. An empty object leaves the store empty.
				for(int i = 0; i< data.length(); i++) {
					// Skips over products that aren't active
					product = data.getJSONObject(String.valueOf(i));
					if(!product.getString("prod_status").equalsIgnoreCase("active")){ continue; }
					
					// Optional data elements that are missing are stored as blank Strings
					Product newProduct = new Product();
					
					// Store the Product Attribute, not used, set to an empty string
					newProduct.setProd_attribute("");
					
					// Grab the Category ID for the product
					try { newProduct.setProd_category(product.getString("prod_category")); }
					catch (JSONException e) { newProduct.setProd_category("");}
					
					// The Category Name is left blank
					newProduct.setProd_categoryname("");
					
					// Grab the Description of the Product
					try { newProduct.setProd_description(product.getString("prod_description")); }
					catch (JSONException e) { newProduct.setProd_description(""); }
					
					// Grab the Details of the Product, from either "prod_detail" or "prod_details"
					try { newProduct.setProd_details(product.getString("prod_detail")); }
					catch (JSONException e) {
						try { newProduct.setProd_details(product.getString("prod_details")); }
						catch (JSONException el) { newProduct.setProd_details(""); }
					}
					
					// The Feature Attributes are not used, set to an empty string
					newProduct.setProd_feature("");
					
					// Grab the image URL
					try { newProduct.setProd_image(product.getString("prod_image")); }
					catch (JSONException e) { newProduct.setProd_image(""); }
					
					// Grab prod_mcid, quantity, prices and stock
					newProduct.setProd_mcid(product.getString("prod_mcid"));
					// Missing or non-numeric quantity, like the rrp below, falls back to zero.
					try { newProduct.setProd_quantity(Integer.parseInt(product.getString("prod_quantity"))); }
					catch(Exception e){ newProduct.setProd_quantity(0); }
					
					try { newProduct.setProd_rrp(new BigDecimal(product.getString("prod_rrp"))); }
					catch (Exception e ){ newProduct.setProd_rrp(BigDecimal.ZERO); }
					// Whole-string, case-sensitive match: only exactly "yes" enables stock; a
					// missing value gives false.
					newProduct.setProd_stock_enabled(product.optString("prod_stock_enabled").matches("yes"));
					try {
						// An empty string means -1. A missing or non-numeric value leaves the
						// stock setter uncalled.
						if(product.getString("prod_stock").equals("")){
							newProduct.setProd_stock(-1);
						} else {
							newProduct.setProd_stock(Integer.parseInt(product.getString("prod_stock")));
						}
					} catch (Exception e ){
						e.printStackTrace();
					}
					// products without a valid sale price are skipped
					try{
						// A missing or unparsable sale price skips only this product, not the
						// whole update.
						newProduct.setProd_sale_price(new BigDecimal(product.getString("prod_sale_price")));
					}catch(Exception e){
						e.printStackTrace();
						Utils.Log(this, "Warning: couldn't get prod_sale_price for product with description "+newProduct.getProd_description()+", skipping to next product...");
						continue;
					}
					
					// prod_shipping is set blank here
					newProduct.setProd_shipping("");
					
					// Grab the status of the Product
					newProduct.setProd_status(product.getString("prod_status"));
					
					// Grab the Product ID
					newProduct.setProduct_id(product.getString("product_id"));
					
					// Grab the Name of the Product
					newProduct.setProd_name(product.getString("prod_name"));
					
					// Grab all of the prod_sale_price_$TYPE columns
					newProduct.setCurrencies(getProductCurrencies(product));
					
					// Add the prod_tax_settings tag
					newProduct.setTaxSettings(product.optString("prod_tax_settings"));
					
					// Grab the prod_minimum_purchase, defaulting it to 1 if it fails to parse
					try {
						// Only NumberFormatException falls back to 1; a missing key throws
						// JSONException and aborts the update.
						newProduct.setProd_minimum_purchase(Integer.parseInt(product.getString("prod_minimum_purchase")));
					} catch(NumberFormatException e) {
						Utils.Log(this.getClass().getSimpleName(), "remote prod_minimum_purchase wasn't a number, defaulting to 1");
						
						newProduct.setProd_minimum_purchase(1);
					}
					
					// Save the new product
					db.setProduct(newProduct);
					
	            }
		} catch (RuntimeException e) { throw e;}
		catch (JSONException e) { throw new RuntimeException(e); }
		finally { db.close(); }
	}
	
	/**
	 * Returns a JSON array of one-entry objects, one per key containing "prod_sale_price_". For
	 * example, prod_sale_price_NZD = "12.50" gives [{"NZD":"12.50"}]. Returns null when no key
	 * matches.
	 */
	protected String getProductCurrencies(JSONObject obj){
        String str = "";
        List<AssignedCurrency> currencies = new ArrayList<AssignedCurrency>();
    	Iterator<String> iter = obj.keys();
        while(iter.hasNext()){
            String key = iter.next();
            // The match ignores case but the replace below does not, so a key in other case keeps
            // its full name. Plain prod_sale_price has no trailing underscore and never matches.
            if(key.toLowerCase(Locale.US).indexOf("prod_sale_price_") != -1){
            	try{
            		String name = key.replace("prod_sale_price_", "");
            		AssignedCurrency cur = new AssignedCurrency();
            		cur.setName(name);
            		String value = obj.getString(key);
            		cur.setValue(value);
            		currencies.add(cur);
            	}catch(Exception e){
            		// skip keys whose value can't be read
            	}
            }
        }
        if(currencies.size() > 0){
        	JSONArray json = new JSONArray();
            for(AssignedCurrency currency : currencies){
                try{
                    JSONObject obj1 = new JSONObject();
                    obj1.put(currency.getName(), currency.getValue());
                    json.put(obj1);
                }catch(Exception e){
                	e.printStackTrace();
                }
            }
        	str = json.toString();
        }else { str = null; }
        return str;
    }
}
