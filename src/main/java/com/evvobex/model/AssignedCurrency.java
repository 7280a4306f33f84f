package com.evvobex.model;

/**
 * One per-currency price of a product: the currency code (name) and the price (value).
 */
public class AssignedCurrency {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
