/*
 * Holds a currency's country, name, ISO code and display symbol, and also carries a built-in table
 * of 112 such currencies. The table is built lazily by the synchronized getCurrenciesByCode on the
 * first static lookup. It is then cached in a static map keyed by code, and getCurrency and
 * getCurrencies both read through it. Lookups return the shared table entries, so calling a setter
 * on one changes what every later lookup sees. Instances made with the constructors stand alone
 * and are never added to the table.
 */
package com.evvobex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Currency implements Serializable {


	/**
	 * Code-to-currency table, null until the first call to getCurrenciesByCode and never reset
	 * afterwards; because it is static, it is not part of any instance's serialized form.
	 */
	private static Map<String, Currency> sAllCurrenciesByCode;
	private String code;
	private String country;
	/**
	 * Holds the currency name, such as "Dollar", which the constructor takes as its name
	 * parameter; the instance getter getCurrency() returns this text, not a Currency.
	 */
	private String currency;
	private String symbol;

	/**
	 * Leaves every field null, so toString returns null until setCode is called.
	 */
	public Currency() {
	}

	/**
	 * Arguments come in the order country, name, code, symbol, which differs from the field order;
	 * in the table below, swapping code and name would key an entry under "Dollar" instead of
	 * "USD".
	 */
	public Currency(String country, String name, String code, String symbol) {
		this.code = code;
		this.country = country;
		this.currency = name;
		this.symbol = symbol;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * Returns only the code, e.g. "EUR" for the Euro entry, so lists and logs show codes; with no
	 * code set it returns null.
	 */
	@Override
	public String toString() {
		return code;
	}

	/**
	 * Returns the known Currency object for a currency code.
	 * 
	 * @param code
	 *            currency code
	 * @return com.evvobex.model.Currency, or null if the code is unknown
	 */
	public static Currency getCurrency(String code) {
		// Static lookup that overloads the instance getCurrency(); it returns the shared table
		// entry, or null for an unknown code, and a null code also gives null because no null key
		// is ever stored.
		return getCurrenciesByCode().get(code);
	}

	

	/**
	 * Returns the known currencies for the given currency codes, in the order
	 * of the codes. Unknown codes are skipped.
	 *
	 * @return list of matching currencies
	 */
	public static List<Currency> getCurrencies(List<String> codes) {
		// The result is a fresh list, but the Currency objects in it are the shared table entries.
		List<Currency> results = new ArrayList<Currency>();
		// Output follows the input order, and a repeated code adds the same instance twice; a null
		// list throws NullPointerException here. Example: ["USD", "ZZZ", "EUR"] yields [USD, EUR].
		for (String code:codes) {
			Currency mathcingCurrency = getCurrenciesByCode().get(code);
			if (null != mathcingCurrency) {
				results.add(mathcingCurrency);
			}
		}
		return results;
	}



	/**
	 * Returns a fixed list of currencies, built on first use.
	 * The key is the 3 letter ISO currency code (Euro members use "EUR").
	 *
	 * @return map of currency type code (unique) to currency
	 */
	private static synchronized Map<String, Currency> getCurrenciesByCode() {
		// The list is filled only when the map is still null; on later calls it stays empty and is
		// dropped when the method returns.
		final List<Currency> sAllCurrencies = new ArrayList<Currency>();
		// Because the method is synchronized, only one thread can run this check-and-build at a
		// time, and later callers see the finished map rather than a half-filled one.
		if (sAllCurrenciesByCode == null) {
			// Each row is (country, name, code, symbol); symbols such as "$" and "£" repeat across
			// rows, so only the code identifies an entry.
			sAllCurrencies.add(new Currency("Albania", "Lek", "ALL", "Lek"));
			sAllCurrencies.add(new Currency("Afghanistan", "Afghani", "AFN", "؋"));
			sAllCurrencies.add(new Currency("Argentina", "Peso", "ARS", "$"));
			sAllCurrencies.add(new Currency("Aruba", "Guilder", "AWG", "ƒ"));
			sAllCurrencies.add(new Currency("Australia", "Dollar", "AUD", "$"));
			sAllCurrencies.add(new Currency("Azerbaijan", "Manat", "AZN", "ман"));
			sAllCurrencies.add(new Currency("Bahamas", "Dollar", "BSD", "$"));
			sAllCurrencies.add(new Currency("Barbados", "Dollar", "BBD", "$"));
			sAllCurrencies.add(new Currency("Belarus", "Ruble", "BYR", "p."));
			sAllCurrencies.add(new Currency("Belize", "Dollar", "BZD", "BZ$"));
			sAllCurrencies.add(new Currency("Bermuda", "Dollar", "BMD", "$"));
			sAllCurrencies.add(new Currency("Bolivia", "Boliviano", "BOB", "$b"));
			sAllCurrencies.add(new Currency("Bosnia and Herzegovina", "Convertible Marka", "BAM", "KM"));
			sAllCurrencies.add(new Currency("Botswana", "Pula", "BWP", "P"));
			sAllCurrencies.add(new Currency("Bulgaria", "Lev", "BGN", "лв"));
			sAllCurrencies.add(new Currency("Brazil", "Real", "BRL", "R$"));
			sAllCurrencies.add(new Currency("Brunei", "Darussalam Dollar", "BND", "$"));
			sAllCurrencies.add(new Currency("Cambodia", "Riel", "KHR", "៛"));
			sAllCurrencies.add(new Currency("Canada", "Dollar", "CAD", "$"));
			sAllCurrencies.add(new Currency("Cayman", "Dollar", "KYD", "$"));
			sAllCurrencies.add(new Currency("Chile", "Peso", "CLP", "$"));
			sAllCurrencies.add(new Currency("China", "Yuan Renminbi", "CNY", "¥"));
			sAllCurrencies.add(new Currency("Colombia", "Peso", "COP", "$"));
			sAllCurrencies.add(new Currency("Costa Rica", "Colon", "CRC", "₡"));
			sAllCurrencies.add(new Currency("Croatia", "Kuna", "HRK", "kn"));
			sAllCurrencies.add(new Currency("Cuba", "Peso", "CUP", "₱"));
			sAllCurrencies.add(new Currency("Czech Republic", "Koruna", "CZK", "Kč"));
			sAllCurrencies.add(new Currency("Denmark", "Krone", "DKK", "kr"));
			sAllCurrencies.add(new Currency("Dominican Republic", "Peso", "DOP", "RD$"));
			sAllCurrencies.add(new Currency("East Caribbean", "Dollar", "XCD", "$"));
			sAllCurrencies.add(new Currency("Egypt", "Pound", "EGP", "£"));
			sAllCurrencies.add(new Currency("El Salvador", "Colon", "SVC", "$"));
			sAllCurrencies.add(new Currency("Estonia", "Kroon", "EEK", "kr"));
			sAllCurrencies.add(new Currency("Euro Member", "Euro", "EUR", "€"));
			sAllCurrencies.add(new Currency("Falkland Islands", "Pound", "FKP", "£"));
			sAllCurrencies.add(new Currency("Fiji", "Dollar", "FJD", "$"));
			sAllCurrencies.add(new Currency("Ghana", "Cedis", "GHC", "¢"));
			sAllCurrencies.add(new Currency("Gibraltar", "Pound", "GIP", "£"));
			sAllCurrencies.add(new Currency("Guatemala", "Quetzal", "GTQ", "Q"));
			sAllCurrencies.add(new Currency("Guernsey", "Pound", "GGP", "£"));
			sAllCurrencies.add(new Currency("Guyana", "Dollar", "GYD", "$"));
			sAllCurrencies.add(new Currency("Honduras", "Lempira", "HNL", "L"));
			sAllCurrencies.add(new Currency("Hong Kong", "Dollar", "HKD", "$"));
			sAllCurrencies.add(new Currency("Hungary", "Forint", "HUF", "Ft"));
			sAllCurrencies.add(new Currency("Iceland", "Krona", "ISK", "kr"));
			sAllCurrencies.add(new Currency("India", "Rupee", "INR", "₹"));
			sAllCurrencies.add(new Currency("Indonesia", "Rupiah", "IDR", "Rp"));
			sAllCurrencies.add(new Currency("Iran", "Riyal", "IRR", "﷼"));
			sAllCurrencies.add(new Currency("Isle of Man", "Pound", "IMP", "£"));
			sAllCurrencies.add(new Currency("Israel", "Shekel", "ILS", "₪"));
			sAllCurrencies.add(new Currency("Jamaica", "Dollar", "JMD", "J$"));
			sAllCurrencies.add(new Currency("Japan", "Yen", "JPY", "¥"));
			sAllCurrencies.add(new Currency("Jersey", "Pound", "JEP", "£"));
			sAllCurrencies.add(new Currency("Kazakhstan", "Tenge", "KZT", "лв"));
			sAllCurrencies.add(new Currency("Korea (North)", "Won", "KPW", "₩"));
			sAllCurrencies.add(new Currency("Korea (South)", "Won", "KRW", "₩"));
			sAllCurrencies.add(new Currency("Kyrgyzstan", "Som", "KGS", "лв"));
			sAllCurrencies.add(new Currency("Laos", "Kip", "LAK", "₭"));
			sAllCurrencies.add(new Currency("Latvia", "Lat", "LVL", "Ls"));
			sAllCurrencies.add(new Currency("Lebanon", "Pound", "LBP", "£"));
			sAllCurrencies.add(new Currency("Liberia", "Dollar", "LRD", "$"));
			sAllCurrencies.add(new Currency("Lithuania", "Litas", "LTL", "Lt"));
			sAllCurrencies.add(new Currency("Macedonia", "Denar", "MKD", "ден"));
			sAllCurrencies.add(new Currency("Malaysia", "Ringgit", "MYR", "RM"));
			sAllCurrencies.add(new Currency("Mauritius", "Rupee", "MUR", "₨"));
			sAllCurrencies.add(new Currency("Mexico", "Peso", "MXN", "$"));
			sAllCurrencies.add(new Currency("Mongolia", "Tughrik", "MNT", "₮"));
			sAllCurrencies.add(new Currency("Mozambique", "Metical", "MZN", "MT"));
			sAllCurrencies.add(new Currency("Namibia", "Dollar", "NAD", "$"));
			sAllCurrencies.add(new Currency("Nepal", "Rupee", "NPR", "₨"));
			sAllCurrencies.add(new Currency("Netherlands", "Antilles Guilder", "ANG", "ƒ"));
			sAllCurrencies.add(new Currency("New Zealand", "Dollar", "NZD", "$"));
			sAllCurrencies.add(new Currency("Nicaragua", "Cordoba", "NIO", "C$"));
			sAllCurrencies.add(new Currency("Nigeria", "Naira", "NGN", "₦"));
			sAllCurrencies.add(new Currency("Norway", "Krone", "NOK", "kr"));
			sAllCurrencies.add(new Currency("Oman", "Riyal", "OMR", "﷼"));
			sAllCurrencies.add(new Currency("Pakistan", "Rupee", "PKR", "₨"));
			sAllCurrencies.add(new Currency("Panama", "Balboa", "PAB", "B/."));
			sAllCurrencies.add(new Currency("Paraguay", "Guarani", "PYG", "Gs"));
			sAllCurrencies.add(new Currency("Peru", "Nuevo Sol", "PEN", "S/."));
			sAllCurrencies.add(new Currency("Philippines", "Peso", "PHP", "₱"));
			sAllCurrencies.add(new Currency("Poland", "Zloty", "PLN", "zł"));
			sAllCurrencies.add(new Currency("Qatar", "Riyal", "QAR", "﷼"));
			sAllCurrencies.add(new Currency("Romania", "New Leu", "RON", "lei"));
			sAllCurrencies.add(new Currency("Russia", "Ruble", "RUB", "руб"));
			sAllCurrencies.add(new Currency("Saint Helena", "Pound", "SHP", "£"));
			sAllCurrencies.add(new Currency("Saudi Arabia", "Riyal", "SAR", "﷼"));
			sAllCurrencies.add(new Currency("Serbia", "Dinar", "RSD", "Дин."));
			sAllCurrencies.add(new Currency("Seychelles", "Rupee", "SCR", "₨"));
			sAllCurrencies.add(new Currency("Singapore", "Dollar", "SGD", "$"));
			sAllCurrencies.add(new Currency("Solomon Islands", "Dollar", "SBD", "$"));
			sAllCurrencies.add(new Currency("Somalia", "Shilling", "SOS", "S"));
			sAllCurrencies.add(new Currency("South Africa", "Rand", "ZAR", "R"));
			sAllCurrencies.add(new Currency("Sri Lanka", "Rupee", "LKR", "₨"));
			sAllCurrencies.add(new Currency("Sweden", "Krona", "SEK", "kr"));
			sAllCurrencies.add(new Currency("Switzerland", "Franc", "CHF", "CHF"));
			sAllCurrencies.add(new Currency("Suriname", "Dollar", "SRD", "$"));
			sAllCurrencies.add(new Currency("Syria", "Pound", "SYP", "£"));
			sAllCurrencies.add(new Currency("Taiwan", "New Dollar", "TWD", "NT$"));
			sAllCurrencies.add(new Currency("Thailand", "Baht", "THB", "฿"));
			sAllCurrencies.add(new Currency("Trinidad and Tobago", "Dollar", "TTD", "TT$"));
			sAllCurrencies.add(new Currency("Turkey", "Lira", "TRL", "₤"));
			sAllCurrencies.add(new Currency("Tuvalu", "Dollar", "TVD", "$"));
			sAllCurrencies.add(new Currency("Ukraine", "Hryvna", "UAH", "₴"));
			sAllCurrencies.add(new Currency("United Kingdom", "Pound", "GBP", "£"));
			sAllCurrencies.add(new Currency("United States", "Dollar", "USD", "$"));
			sAllCurrencies.add(new Currency("Uruguay", "Peso", "UYU", "$U"));
			sAllCurrencies.add(new Currency("Uzbekistan", "Som", "UZS", "лв"));
			sAllCurrencies.add(new Currency("Venezuela", "Bolivar Fuerte", "VEF", "Bs"));
			sAllCurrencies.add(new Currency("Viet Nam", "Dong", "VND", "₫"));
			sAllCurrencies.add(new Currency("Yemen", "Riyal", "YER", "﷼"));
			sAllCurrencies.add(new Currency("Zimbabwe", "Dollar", "ZWD", "Z$"));
			

			// Entries are copied into the map in list order; HashMap keeps no order, and a
			// repeated code would let the later row replace the earlier one.
			Iterator<Currency> it = sAllCurrencies.iterator();
			sAllCurrenciesByCode = new HashMap<String, Currency>();
			while (it.hasNext()) {
				Currency currency = it.next();
				// The key is the code at build time, so a later setCode on a returned entry does
				// not move it to a new key.
				sAllCurrenciesByCode.put(currency.code, currency);
			}
			
		}
		// The same mutable map is returned on every call; it is private, so only this class's
		// lookups reach it.
		return sAllCurrenciesByCode;
	}
}
