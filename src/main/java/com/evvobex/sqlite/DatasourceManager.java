/*
 * Keeps one writable SQLite database behind groups of methods for four kinds of stored data: a
 * single row of encrypted credentials, a queue of signature images waiting for upload with a
 * status on each row, a key/value table of merchant settings, and a product catalog with a refresh
 * timestamp per merchant. open() must run before any other instance call, because every accessor
 * uses the database field it sets. Reads go through Cursors, which the column-name helpers map
 * into model objects and which are closed in finally blocks. Most readers turn errors into null or
 * an empty list, while the signature queue reader rethrows them.
 */
package com.evvobex.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.evvobex.common.FileCache;
import com.evvobex.common.SwipeSecurity;
import com.evvobex.common.Utils;
import com.evvobex.model.Merchant;
import com.evvobex.model.Product;
import com.evvobex.swipehqc.MyApplication;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Api for database
 */
public class DatasourceManager {

    /**
     * Log tag for the Log.e and Log.d messages written by the signature queue methods.
     */
    public static final String TAG = "DatasourceManager";

    // tables and fields

    public static final String TABLE_AUTHENTICATION = "authentication";
    /**
     * The three authentication columns hold byte arrays that are stored and returned as blobs,
     * unchanged.
     */
    public static final String COLUMN_ENCRYPTED_CREDENTIALS = "encrypted_credentials";
    public static final String COLUMN_IV = "iv";
    public static final String COLUMN_SALT = "salt";

    /**
     * Rows are keyed by id for status updates and removals, and fetches are ordered by time_added,
     * which addPendingSignature does not set itself.
     */
    public static final String TABLE_SIGNATURE_UPLOAD_QUEUE = "signature_upload_queue";
    public static final String COLUMN_TRANSACTION_ID = "transaction_id";
    public static final String COLUMN_TIME_ADDED = "time_added";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_IMAGE_PATH = "image_path";
    public static final String COLUMN_ID = "id";

    /**
     * Key/value store in which each setting is found by exact equality on the field column.
     */
    public static final String TABLE_MERCHANT_FIELDS = "merchant_fields";
    public static final String COLUMN_FIELD = "field";
    public static final String COLUMN_VALUE = "value";

    public static final String TABLE_PRODUCT = "product";
    /**
     * Holds a last_updated value per merchant_id in Unix seconds, written by SQLite's
     * strftime('%s','now') and read back as a long.
     */
    public static final String TABLE_PRODUCT_META = "product_meta";

    /**
     * Names of the five tables that this class reads and writes.
     */
    public static final String[] ALL_TABLES = {
        TABLE_AUTHENTICATION,
        TABLE_SIGNATURE_UPLOAD_QUEUE,
        TABLE_MERCHANT_FIELDS,
        TABLE_PRODUCT,
        TABLE_PRODUCT_META,
    };

    /**
     * Table names kept apart from ALL_TABLES; no method in this class touches them.
     */
    public static final String[] LEGACY_TABLES = {"storefront", "carts", "currencies", "category"};

    // possible values for the status field

    public static final String STATUS_READY = "READY";
    /**
     * isValidUploadStatus accepts exactly these three values, and addPendingSignature starts every
     * new row at READY.
     */
    public static final String STATUS_PROCESSING = "PROCESSING";
    public static final String STATUS_FINISHED = "FINISHED";

    // connection manager and database

    private ConnectionManager connectionManager;
    /**
     * Stays null until open() runs; every accessor dereferences it.
     */
    private SQLiteDatabase database;
    /**
     * Used only by setProduct, to build the FileCache and to reach the application object that
     * supplies the merchant.
     */
    private Context context;

    // constructor

    public DatasourceManager(Context context) {
        this.connectionManager = new ConnectionManager(context);
        this.context = context;
    }

    // datasource lifecycle

    public DatasourceManager open() throws SQLException {
        // Returns this so callers can chain new DatasourceManager(ctx).open(); getWritableDatabase
        // can throw SQLException here.
        this.database = connectionManager.getWritableDatabase();
        return this;
    }

    public void close() {
        // Only the connection manager is closed; the database field keeps its reference, so calls
        // made after close still use it.
        connectionManager.close();
    }

    // authentication table acccess

    public boolean storeCredentials(byte[] encryptedCredentials, byte[] salt, byte[] iv) {

        // clear the table to avoid the buildup of outdated credentials
        database.delete(TABLE_AUTHENTICATION, null, null);

        // insert the new credentials
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ENCRYPTED_CREDENTIALS, encryptedCredentials);
        cv.put(COLUMN_SALT, salt);
        cv.put(COLUMN_IV, iv);
        // Returns true when insert gave back a row id. Because the delete has already run, a
        // failed insert leaves the table with no credentials at all.
        return database.insert(TABLE_AUTHENTICATION, null, cv) != -1;
    }

    /**
     * Returns the salt, IV and encrypted bytes from the first credential row, or null when the
     * table is empty or any exception is thrown while reading.
     */
    public SwipeSecurity.EncryptionResults fetchEncryptedCredentials() {
        Cursor row = null;
        try {

            SwipeSecurity.EncryptionResults results;

            String[] columns = {COLUMN_ENCRYPTED_CREDENTIALS, COLUMN_SALT, COLUMN_IV};
            // Limit "1" means that only one row is read even if several were stored.
            row = database.query(TABLE_AUTHENTICATION, columns, null, null, null, null, null, "1");
            if (row.moveToFirst()) {
                results = new SwipeSecurity.EncryptionResults();
                results.encryptedCredentials = row.getBlob(row.getColumnIndex(COLUMN_ENCRYPTED_CREDENTIALS));
                results.salt = row.getBlob(row.getColumnIndex(COLUMN_SALT));
                results.iv = row.getBlob(row.getColumnIndex(COLUMN_IV));
            } else {
                results = null;
            }

            return results;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            // row is still null if the query threw; the NullPointerException from close is
            // swallowed here, so the null already returned from the catch stands.
            try {
                row.close();
            } catch (Exception e) {
                // who cares?
            }
        }
    }

    /**
     * Deletes every row, so fetchEncryptedCredentials returns null until storeCredentials runs
     * again.
     */
    public void removeEncryptedCredentials() {
        database.delete(TABLE_AUTHENTICATION, null, null);
    }

    // product table access

    public long setProduct(Product product) {

        // Replaces any earlier row for the same product_id by deleting it and then inserting, so
        // each id keeps at most one row.
        Utils.Log(getClass().getSimpleName(), "setProduct " + product.getProduct_id());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();

        //delete existing product if it exists
        removeProduct(product.getProduct_id());

        // remove existing files from filecache
        FileCache fc = new FileCache(context);

        // remove product image from file cache
        Merchant merchant = ((MyApplication) context.getApplicationContext()).getMerchant();
        // Builds the full image path from the merchant's upload URL, merchant id and image file
        // name; for example, base "U", merchant "42" and image "a.png" give "U/42/a.png".
        String prod_imagepath = merchant.getUploadUrl()
                + "/"
                + merchant.getMerchantId()
                + "/" + product.getProd_image();

        // Writes the full path back into the caller's Product, so a second call with the same
        // object would add the prefix again; pass a bare file name.
        product.setProd_image(prod_imagepath);

        Utils.Log(this, "product imgpath = " + prod_imagepath);

        fc.remove(prod_imagepath);

        ContentValues values = new ContentValues();
        values.put("product_id", product.getProduct_id());
        values.put("prod_name", product.getProd_name());
        values.put("prod_mcid", product.getProd_mcid());
        values.put("prod_category", product.getProd_category());
        values.put("prod_description", product.getProd_description());
        values.put("prod_detail", product.getProd_detail());
        values.put("prod_feature", product.getProd_feature());
        values.put("prod_quantity", product.getProd_quantity());
        values.put("prod_minimum_purchase", product.getProd_minimum_purchase());
        // Prices are stored as plain strings with no exponent, so getBigDecimal can parse them
        // back exactly; for example, 1E+2 is stored as "100".
        values.put("prod_rrp", product.getProd_rrp().toPlainString());
        values.put("prod_sale_price", product.getProd_sale_price().toPlainString());
        values.put("prod_shipping", product.getProd_shipping());
        values.put("prod_image", product.getProd_image());
        values.put("prod_attribute", product.getProd_attribute());
        values.put("prod_status", product.getProd_status());
        values.put("prod_tax_settings", product.getTaxSettings());
        values.put("currencies", product.getCurrencies());
        // Local device time at insert, formatted as "yyyy-MM-dd HH:mm:ss".
        values.put("dategenerated", dateFormat.format(date));
        // The boolean is stored as "1" or "0" and read back through getInt(...) != 0.
        values.put("prod_stock_enabled", product.getProd_stock_enabled() ? "1" : "0");
        values.put("prod_stock", product.getProd_stock());
        // Returns the new row id, or -1 when the insert fails.
        return database.insert(TABLE_PRODUCT, null, values);
    }

    /**
     * Sets the image blob on the row whose product_id matches; if no row matches, nothing changes
     * and no error is raised.
     */
    public void setProductImage(String product_id, byte[] prod_imagebitmap) {

        Utils.Log(getClass().toString(), "setProductImage");

        String sSql = "UPDATE " + TABLE_PRODUCT + " SET prod_imagebitmap=? WHERE product_id=?";
        SQLiteStatement sstmt = database.compileStatement(sSql);

        sstmt.clearBindings();
        // Bind indices start at 1 and follow the order of the ? marks: image first, then id.
        sstmt.bindBlob(1, prod_imagebitmap);
        sstmt.bindString(2, product_id);
        try {
            sstmt.execute();
        } finally {
            // The compiled statement is closed even if execute throws, and the exception still
            // reaches the caller.
            sstmt.close();
        }
    }

    public void setProductQuantity(String product_id, int prod_quantity) {
        ContentValues values = new ContentValues();
        values.put("prod_quantity", prod_quantity);
        // Changes only prod_quantity; the number of rows changed is not returned, so an unknown id
        // passes silently.
        database.update(TABLE_PRODUCT, values, "product_id=?", new String[]{String.valueOf(product_id)});
    }

    /**
     * Returns products whose minimum purchase is above zero, sorted by name without regard to
     * case. If a read fails, the rows read so far are still returned.
     */
    public List<Product> getProducts() {
        List<Product> items = new ArrayList<Product>();
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM "
                    + TABLE_PRODUCT
                    + " WHERE prod_minimum_purchase > 0 ORDER BY UPPER(prod_name)";
            Utils.Log(getClass().toString(), sql);
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                Product product = getProductFromCursor(cursor);
                items.add(product);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                cursor.close();
            } catch (Exception ignored) {
                // swallow errors from this.
            }
        }
        return items;
    }

    /**
     * Returns null when the merchant has no meta row; a stored value that is not numeric makes
     * Long.parseLong throw to the caller, since there is no catch.
     */
    public Date getProductsLastUpdated(String merchantId) {
        String query =
                "SELECT last_updated " +
                "FROM " + TABLE_PRODUCT_META + " " +
                "WHERE merchant_id = ?";
        Cursor cursor = null;
        Date d = null;
        try {
            cursor = database.rawQuery(query, new String[]{String.valueOf(merchantId)});
            if (cursor.getCount() > 0) {
                // Only the first matching row is read; updateProductsLastUpdated keeps at most one
                // row per merchant.
                cursor.moveToNext();
                String latestTimestampStr = cursor.getString(0);
                long latestTimestamp = Long.parseLong(latestTimestampStr);
                d = new Date();
                // Converts seconds to milliseconds; for example, a stored "1000" becomes a Date at
                // 1,000,000 ms.
                d.setTime(latestTimestamp * 1000);
            }
        } finally {
            try {
                cursor.close();
            } catch (Exception ignored) {
                // swallow errors from this.
            }
        }
        return d;
    }

    public void updateProductsLastUpdated(String merchantId) {
        // Deleting before inserting keeps a single meta row per merchant.
        clearProductsLastUpdated(merchantId);
        String insert = "" +
                "INSERT INTO " + TABLE_PRODUCT_META + " " +
                "(merchant_id, last_updated) VALUES " +
                "(?, strftime('%s','now'))";
        // last_updated is computed by SQLite as whole seconds since the Unix epoch in UTC, not by
        // the device clock in Java.
        database.execSQL(insert, new Object[]{String.valueOf(merchantId)});
    }

    public void clearProductsLastUpdated(String merchantId) {
        database.delete(
                TABLE_PRODUCT_META,
                "merchant_id = ?",
                new String[]{String.valueOf(merchantId)}
        );
    }

    /**
     * Returns the product with that id, or null when no row matches or the read fails.
     */
    public Product populateProduct(String product_id) {

        Utils.Log(getClass().toString(), "populateProduct");

        Product product = null;
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM "
                    + TABLE_PRODUCT
                    + " WHERE product_id=?";
            Utils.Log(getClass().toString(), sql);
            cursor = database.rawQuery(sql, new String[]{String.valueOf(product_id)});
            if (cursor.moveToNext()) {
                product = getProductFromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                cursor.close();
            } catch (Exception ignored) {
                // swallow errors from this.
            }

        }
        return product;
    }

    /**
     * Maps the cursor's current row by column name, so callers must position the cursor first.
     * Either price becomes null when its stored text is not a valid number.
     */
    private Product getProductFromCursor(Cursor cursor) {
        Product product = new Product();
        product.setProduct_id(getString(cursor, "product_id"));
        product.setProd_mcid(getString(cursor, "prod_mcid"));
        product.setProd_category(getString(cursor, "prod_category"));
        product.setProd_name(getString(cursor, "prod_name"));
        product.setProd_description(getString(cursor, "prod_description"));
        product.setProd_details(getString(cursor, "prod_detail"));
        product.setProd_feature(getString(cursor, "prod_feature"));
        product.setProd_quantity(getInt(cursor, "prod_quantity"));
        product.setProd_rrp(getBigDecimal(cursor, "prod_rrp"));
        product.setProd_sale_price(getBigDecimal(cursor, "prod_sale_price"));
        product.setProd_shipping(getString(cursor, "prod_shipping"));
        product.setProd_image(getString(cursor, "prod_image"));
        product.setProd_attribute(getString(cursor, "prod_attribute"));
        product.setProd_status(getString(cursor, "prod_status"));
        product.setTaxSettings(getString(cursor, "prod_tax_settings"));
        product.setProd_minimum_purchase(getInt(cursor, "prod_minimum_purchase"));
        product.setCurrencies(getString(cursor, "currencies"));
        product.setProd_stock(getInt(cursor, "prod_stock"));
        // Any non-zero stored value counts as stock tracking enabled.
        product.setProd_stock_enabled(getInt(cursor, "prod_stock_enabled") != 0);
        return product;
    }

    /**
     * Deletes by id; an unknown id deletes nothing and raises no error.
     */
    public void removeProduct(String product_id) {
        database.delete(
                TABLE_PRODUCT,
                "product_id=?",
                new String[]{String.valueOf(product_id)}
        );
    }

    /**
     * Clearing product_meta as well makes getProductsLastUpdated return null for every merchant
     * afterwards.
     */
    public void removeAllProducts() {
        Utils.Log(getClass().getSimpleName(), "removeAllProducts");
        database.delete(TABLE_PRODUCT, null, null);
        database.delete(TABLE_PRODUCT_META, null, null);
    }

    /**
     * Deletes the same two tables as removeAllProducts, but without the log line.
     */
    public void removeStorefrontProducts() {
        database.delete(TABLE_PRODUCT, null, null);
        database.delete(TABLE_PRODUCT_META, null, null);
    }

    // signature_upload_queue table access

    public boolean addPendingSignature(String transactionId, String path) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TRANSACTION_ID, transactionId);
        cv.put(COLUMN_IMAGE_PATH, path);
        // Every new entry starts as READY; the caller moves it on through
        // updatePendingSignatureStatus.
        cv.put(COLUMN_STATUS, STATUS_READY);
        return database.insert(TABLE_SIGNATURE_UPLOAD_QUEUE, null, cv) != -1;
    }

    /**
     * Returns up to limit queue entries, oldest time_added first, with their id, transaction id,
     * image path and status. Unlike the other readers, it rethrows any exception to the caller.
     */
    public List<PendingSignature> fetchPendingSignatures(int limit) throws Exception {

        List<PendingSignature> results;

        String[] columns = {COLUMN_ID, COLUMN_TRANSACTION_ID, COLUMN_IMAGE_PATH, COLUMN_STATUS};
        Cursor cursor = null;

        try {

            // Ordering by time_added ascending yields the oldest entries first, and the limit is
            // passed as text; for example, 5 becomes "5".
            cursor = database.query(
                    TABLE_SIGNATURE_UPLOAD_QUEUE,   // table to query
                    columns,                        // columns to fetch
                    null,                           // where clause
                    null,                           // selection args
                    null,                           // group by columns
                    null,                           // having clause
                    COLUMN_TIME_ADDED,              // order by
                    "" + limit                      // limit
            );

            results = new ArrayList<>();
            while (cursor.moveToNext()) {
                PendingSignature row = new PendingSignature();
                // id is the key that updatePendingSignatureStatus and removePendingSignature
                // expect.
                row.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                row.transactionId = cursor.getString(cursor.getColumnIndex(COLUMN_TRANSACTION_ID));
                row.imagePath = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_PATH));
                row.status = cursor.getString(cursor.getColumnIndex(COLUMN_STATUS));
                results.add(row);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    throw e;
                }
            }
        }

        return results;
    }

    public boolean updatePendingSignatureStatus(long rowId, String newStatus) {

        // An unknown status is only logged; the update below still writes it.
        if (!isValidUploadStatus(newStatus)) {
            Log.e(TAG, "Warning: updatePendingSignatureStatus() received unknown status " + newStatus);
        }

        // update the status based on the row's ID
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_STATUS, newStatus);
        // True only when exactly one row changed; a missing id gives 0 and returns false.
        boolean result = database.update(
                TABLE_SIGNATURE_UPLOAD_QUEUE,   // table to update
                cv,                             // values to update
                COLUMN_ID + " = ?",             // where clause
                new String[]{"" + rowId}        // where clause values
        ) == 1;

        // log if something went wrong
        if (!result) Log.d(TAG, "Error: could not update the status signature with ID " +
                rowId + " to " + newStatus);
        return result;
    }

    /**
     * Case-sensitive exact match against the three status constants; null or "ready" returns
     * false.
     */
    public static boolean isValidUploadStatus(String status) {
        String[] validStatusVals = {STATUS_READY, STATUS_PROCESSING, STATUS_FINISHED};
        return Arrays.asList(validStatusVals).contains(status);
    }

    /**
     * True only when exactly one row with that id was deleted.
     */
    public boolean removePendingSignature(long rowId) {
        return database.delete(
                TABLE_SIGNATURE_UPLOAD_QUEUE,   // table to delete
                COLUMN_ID + " = ?",             // where clause
                new String[]{"" + rowId}        // where clause values
        ) == 1;
    }

    public void clearPendingSignatures() {
        // Deletes every queued entry, whatever its status.
        database.delete(TABLE_SIGNATURE_UPLOAD_QUEUE, null, null);
    }

    // merchant_fields table access

    public boolean insertOrUpdateMerchantField(String field, String value) {

        // The value appears in full in the log output.
        Utils.Log(this, "insertOrUpdateMerchantField() called with field " + field + " and value " + value);

        // sanity check
        if (field == null || field.isEmpty()) {
            // A null or empty field is rejected before any database access, and false is returned.
            Utils.Log(this, "error: insertOrUpdateMerchantField() called with null or empty field");
            return false;
        }

        boolean success = true;

        // try to update an existing row
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_VALUE, value);
        String where = COLUMN_FIELD + " = ?";
        // Tries an update first, so calling again with the same field changes the value in place
        // instead of adding a second row.
        int updatedRows = database.update(TABLE_MERCHANT_FIELDS, cv, where, new String[]{field});

        // no existing row found, try an insert
        if (updatedRows == 0) {
            // The field column is added to the values only for the insert path, since the update
            // matches on it through the where clause.
            cv.put(COLUMN_FIELD, field);
            success = database.insert(TABLE_MERCHANT_FIELDS, null, cv) != -1;
        }

        // success
        return success;
    }

    /**
     * Applies each entry on its own; the per-field success results are not collected, so failures
     * go unreported.
     */
    public void insertOrUpdateMerchantFields(Map<String, String> fields) {
        for (Map.Entry<String, String> row : fields.entrySet()) {
            insertOrUpdateMerchantField(row.getKey(), row.getValue());
        }
    }

    /**
     * Returns the stored value, or null when the field is absent, when the query fails, or when
     * the stored value is itself null; callers cannot tell these cases apart.
     */
    public String fetchMerchantField(String field) {
        Cursor row = null;
        try {
            String where = COLUMN_FIELD + " = ?";
            String[] columns = {COLUMN_VALUE};
            row = database.query(
                    TABLE_MERCHANT_FIELDS,  // table
                    columns,                // columns to fetch
                    where,                  // where clause
                    new String[]{String.valueOf(field)},    // values for items in where clause
                    null,                   // group by
                    null,                   // having
                    null,                   // order by
                    "1"                     // limit
            );
            if (row.moveToFirst()) {
                return getString(row, COLUMN_VALUE);
            } else {
                Utils.Log(this, "warning: couldn't find merchant field " + field);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                row.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns every field/value pair in a HashMap, or null rather than an empty map when the query
     * fails; if a field appears twice, the last row read wins.
     */
    public Map<String, String> fetchAllMerchantFields() {
        Map<String, String> fields = new HashMap<>();
        Cursor row = null;
        try {
            String[] columns = {COLUMN_FIELD, COLUMN_VALUE};
            row = database.query(
                    TABLE_MERCHANT_FIELDS,  // table
                    columns,                // columns to fetch
                    null,                   // where
                    null,    // values for items in where clause
                    null,                   // group by
                    null,                   // having
                    null,                   // order by
                    null                    // limit
            );
            while (row.moveToNext()) {
                String field = getString(row, COLUMN_FIELD);
                String value = getString(row, COLUMN_VALUE);
                fields.put(field, value);
            }
            return fields;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                row.close();
            } catch (Exception e) {
            }
        }
    }

    public void clearMerchantFields() {
        database.delete(TABLE_MERCHANT_FIELDS, null, null);
    }

    // helper methods

    protected String getString(Cursor cursor, String col) {
        // Looks up the column by name on each call, so the column must be in the cursor's
        // projection.
        return cursor.getString(cursor.getColumnIndex(col));
    }

    protected int getInt(Cursor cursor, String col) {
        return cursor.getInt(cursor.getColumnIndex(col));
    }

    @SuppressWarnings("UnusedDeclaration")
    protected float getFloat(Cursor cursor, String col) {
        return cursor.getFloat(cursor.getColumnIndex(col));
    }

    @SuppressWarnings("UnusedDeclaration")
    protected byte[] getBlob(Cursor cursor, String col) {
        return cursor.getBlob(cursor.getColumnIndex(col));
    }

    /**
     * Returns null when the stored text is not a valid number; for example, "abc" gives null,
     * while "12.50" gives 12.50 with scale 2.
     */
    protected BigDecimal getBigDecimal(Cursor cursor, String col) {
        BigDecimal value = null;
        try {
            value = new BigDecimal(cursor.getString(cursor.getColumnIndex(col)));
        } catch (NumberFormatException e) {
            // stored value is not a valid number
        }
        return value;
    }

    // member data structures for DatasourceManager

    public static class PendingSignature implements Serializable {
        /**
         * Fixed serialVersionUID, so serialized forms stay compatible while the fields stay the
         * same.
         */
        private static final long serialVersionUID = 1798489442013766457L;
        public long id;
        /**
         * fetchPendingSignatures does not fill this field.
         */
        public String timeAdded;
        public String transactionId;
        public String imagePath;
        public String status;

        @Override
        public String toString() {
            // Produces text like "<PendingSignature txnId=T1, status=READY, timeAdded=null>".
            return String.format(
                    "<PendingSignature txnId=%s, status=%s, timeAdded=%s>",
                    transactionId,
                    status,
                    timeAdded
            );
        }
    }

}
