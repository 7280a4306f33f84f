/*
 * Callback contract with three no-argument notifications: complete, changed, error.
 */
package com.evvobex.model;

public interface IProductsRefreshedListener {

	void complete();

	void changed();

	void error();

}
