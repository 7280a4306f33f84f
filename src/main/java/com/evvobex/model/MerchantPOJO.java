/*
 * Public fields named after the merchant JSON keys, holding one merchant record as plain strings
 * plus a map of currencies.
 */
package com.evvobex.model;

import java.util.Map;

public class MerchantPOJO {
	public String mc_company;
	public String mc_first_name;
	public String mc_last_name;
	public String default_system_currency;
	
	public String mc_account_status;
	public String mc_status;
	public Map<String, String> currencies;
	
	public String mc_reader;
	public String mc_apikey;
	
	public String merchant_id;
	public String default_env_domain;
}
