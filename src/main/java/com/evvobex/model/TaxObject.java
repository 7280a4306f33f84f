/*
 * Holds a tax code's key and display name, plus a map from each tax type to its percentage as a
 * string. The total tax is the sum of the percentages that parse as numbers. parseTaxCodesData
 * turns a JSON object of tax codes into a key-sorted map of these objects. Each object gets one
 * entry per listed type, and that entry's value is read from the field of the same name.
 */
package com.evvobex.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxObject {

    private String mKey;
    private String mName;
    private HashMap<String,String> mTaxes;

    /**
     * This constructor leaves mTaxes null. putTax then does nothing, and getTotalTax and
     * getTaxTypes return null until setTaxes supplies a map.
     */
    public TaxObject() {

    }


    public TaxObject(String key) {
        mKey = key;
        mName = null;
        mTaxes = new HashMap<String, String>();
    }


    public TaxObject(String key, String name) {
        mKey = key;
        mName = name;
        mTaxes = new HashMap<String, String>();
    }


    public TaxObject(String key, String name, HashMap<String,String> taxes) {
        mKey = key;
        mName = name;
        mTaxes = taxes;
    }


    public String getKey() {
        return mKey;
    }


    public String getName() {
        return mName;
    }


    /**
     * Returns the held map itself, so changes made through it change this object.
     */
    public Map<String,String> getTaxes() {
        return mTaxes;
    }


    public void setKey(String key) {
        mKey = key;
    }


    public void setName(String name) {
        mName = name;
    }


    public void setTaxes(HashMap<String,String> taxes) {
        mTaxes = taxes;
    }


    public void putTax(String taxName, String taxPercent) {
        if(mTaxes != null) {
            mTaxes.put(taxName, taxPercent);
        }
    }


    public String getTax(String taxName) {
        String tax = null;
        if(mTaxes != null) {
            tax = mTaxes.get(taxName);
        }
        return tax;
    }


    /**
     * Returns null when there is no map and 0 when the map is empty. Values that fail to parse are
     * left out: {"GST":"15","X":"abc"} gives 15.0.
     */
    public Float getTotalTax() {
        Float totalTax = null;
        if(mTaxes != null) {
            totalTax = 0f;
            for(String taxType : mTaxes.keySet()) {
                String percentAsStr = mTaxes.get(taxType);
                Float percent = null;
                try {
                    percent = Float.valueOf(percentAsStr);
                    totalTax += percent;
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

            }
        }
        return totalTax;
    }


    public Set<String> getTaxTypes() {
        return mTaxes != null ? mTaxes.keySet() : null;
    }


    public boolean hasTaxType(String taxType) {
        return mTaxes == null ? false : mTaxes.containsKey(taxType);
    }


    @Override
    public String toString() {
        return String.format("<TaxObject key=%s name=%s taxes=%s>",getKey(),getName(),getTaxes());
    }

    /**
     * Example: {"A":{"name":"GST","type":"gst","gst":"15"}} yields "A" mapped to a TaxObject keyed
     * "A", named "GST", with the taxes {gst=15}. The "type" field may instead be an array listing
     * several types.
     */
    public static TreeMap<String, TaxObject> parseTaxCodesData(JSONObject data) {
        TreeMap<String, TaxObject> taxCodes = new TreeMap<String, TaxObject>();

        ArrayList<String> taxTypes = new ArrayList<String>();
        Iterator<String> keys = data.keys();
        while(keys.hasNext()){
            String key = keys.next();
            // One list is reused for every code, so it must be emptied for each key.
            taxTypes.clear();

            try{
                JSONObject taxData = data.getJSONObject(key);
                // optJSONArray gives null when "type" is a plain string, which sends that case to
                // the single-type branch.
                JSONArray taxDataForTypes = taxData.optJSONArray("type");
                if(taxDataForTypes != null){
                    for(int i = 0; i < taxDataForTypes.length(); i++){
                        taxTypes.add(taxDataForTypes.getString(i));
                    }
                } else {
                    String taxType = taxData.optString("type");

                    if(!taxType.isEmpty()){
                        taxTypes.add(taxType);
                    }
                }


                TaxObject taxObj = null;
                for(String taxType : taxTypes) {
                    if(taxObj == null) {
                        String name = taxData.optString("name");
                        taxObj = new TaxObject(key, name);
                    }
                    // A listed type with no matching field is stored as "". getTotalTax later
                    // skips that value as unparsable.
                    String taxAmount = taxData.optString(taxType);
                    taxObj.putTax(taxType, taxAmount);
                }

                // A code with no "type", or whose "type" array is empty, creates no object and is
                // left out. A value that is not an object is skipped by the catch.
                if(taxObj != null) {
                    taxCodes.put(key, taxObj);
                }
            } catch(JSONException e){
                e.printStackTrace();
            }
        }


        return taxCodes;
    }
}
