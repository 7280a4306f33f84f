/*
 * Builds a country-code-sorted map of payment regions on the first request and hands back that
 * same map on every later call; it currently holds one region.
 */
package com.evvobex.model;

import com.telrevik.swipehqc.R;

import java.util.TreeMap;

public class SwipeRegionDatabase {

    private static TreeMap<String,SwipeRegion> sCodeToRegionMap = null;

    public static TreeMap<String,SwipeRegion> getCodeToRegionMap() {
        // The map is null only before the first call, so it is built once.
        if(sCodeToRegionMap == null) {
            sCodeToRegionMap = new TreeMap<String, SwipeRegion>();
            sCodeToRegionMap.put("NZ", new SwipeRegion("NZ",R.string.region_name_nz,"https://api.pay-portal.example",null,R.drawable.nz, "http://www.pay-portal.example/support", "http://www.pay-portal.example/checkout_app_terms/"));
        }
        return sCodeToRegionMap;
    }
}
