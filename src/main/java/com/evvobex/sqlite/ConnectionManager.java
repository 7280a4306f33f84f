package com.evvobex.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, creating the tables DatasourceManager uses.
 */
public class ConnectionManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "swipe.db";
    private static final int DATABASE_VERSION = 1;

    public ConnectionManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DatasourceManager.TABLE_AUTHENTICATION + " ("
                + DatasourceManager.COLUMN_ENCRYPTED_CREDENTIALS + " BLOB, "
                + DatasourceManager.COLUMN_SALT + " BLOB, "
                + DatasourceManager.COLUMN_IV + " BLOB)");
        db.execSQL("CREATE TABLE " + DatasourceManager.TABLE_SIGNATURE_UPLOAD_QUEUE + " ("
                + DatasourceManager.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DatasourceManager.COLUMN_TRANSACTION_ID + " TEXT, "
                + DatasourceManager.COLUMN_IMAGE_PATH + " TEXT, "
                + DatasourceManager.COLUMN_STATUS + " TEXT, "
                + DatasourceManager.COLUMN_TIME_ADDED + " DATETIME DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE " + DatasourceManager.TABLE_MERCHANT_FIELDS + " ("
                + DatasourceManager.COLUMN_FIELD + " TEXT, "
                + DatasourceManager.COLUMN_VALUE + " TEXT)");
        db.execSQL("CREATE TABLE " + DatasourceManager.TABLE_PRODUCT + " ("
                + "product_id TEXT, prod_name TEXT, prod_mcid TEXT, prod_category TEXT, "
                + "prod_description TEXT, prod_detail TEXT, prod_feature TEXT, prod_quantity INTEGER, "
                + "prod_minimum_purchase INTEGER, prod_rrp TEXT, prod_sale_price TEXT, prod_shipping TEXT, "
                + "prod_image TEXT, prod_imagebitmap BLOB, prod_attribute TEXT, prod_status TEXT, "
                + "prod_tax_settings TEXT, currencies TEXT, dategenerated TEXT, "
                + "prod_stock_enabled INTEGER, prod_stock INTEGER)");
        db.execSQL("CREATE TABLE " + DatasourceManager.TABLE_PRODUCT_META + " ("
                + "merchant_id TEXT, last_updated TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : DatasourceManager.LEGACY_TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        for (String table : DatasourceManager.ALL_TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
