/*
 * Invoice record whose fields mirror the keys of a JSON invoice object, with the amount held as
 * BigDecimal and every other value as plain text. fromJson builds an Invoice field by field and
 * tolerates missing or malformed keys, while toString gives a short summary for logs. Dates,
 * status values and currency codes are stored exactly as received, with no parsing or checking.
 */
package com.evvobex.model;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONObject;

public class Invoice implements Serializable {

	/**
	 * Fixed so that stored or transmitted instances stay readable across builds; changing it makes
	 * earlier serialized Invoices fail to deserialize.
	 */
	private static final long serialVersionUID = -3560653059552457371L;
	private String inv_number;
	private String inv_open_ip;
	private String inv_open_status;

	private String inv_first_name;
	private String inv_last_name;
	private String inv_company;
	private String inv_address;
	private String inv_phone;
	private String inv_email;

	private String inv_file;
	private String inv_description;
	/**
	 * The only field parsed into a number; it stays null when the JSON value is absent or is not
	 * valid decimal text.
	 */
	private BigDecimal inv_amount;

	/**
	 * Kept as the raw text from JSON, with no date format enforced.
	 */
	private String inv_due_date;
	private String inv_status;
	private String inv_mcid;
	/**
	 * Raw currency text, not a Currency object; Currency.getCurrency maps a code such as "USD" to
	 * its table entry and returns null for any other text.
	 */
	private String inv_currency;
	
	private String invoice_id;

	/**
	 * Transaction identifier
	 */
	private String inv_transaction_identifier;

	
	public String getInv_currency() {
		return inv_currency;
	}

	public void setInv_currency(String inv_currency) {
		this.inv_currency = inv_currency;
	}


	public String getInvoice_id() {
		return invoice_id;
	}

	public void setInvoice_id(String invoice_id) {
		this.invoice_id = invoice_id;
	}

	public String getInv_address() {
		return inv_address;
	}

	public void setInv_address(String inv_address) {
		this.inv_address = inv_address;
	}

	public BigDecimal getInv_amount() {
		return inv_amount;
	}

	public void setInv_amount(BigDecimal inv_amount) {
		this.inv_amount = inv_amount;
	}

	public String getInv_company() {
		return inv_company;
	}

	public void setInv_company(String inv_company) {
		this.inv_company = inv_company;
	}

	public String getInv_description() {
		return inv_description;
	}

	public void setInv_description(String inv_description) {
		this.inv_description = inv_description;
	}

	public String getInv_due_date() {
		return inv_due_date;
	}

	public void setInv_due_date(String inv_due_date) {
		this.inv_due_date = inv_due_date;
	}

	public String getInv_email() {
		return inv_email;
	}

	public void setInv_email(String inv_email) {
		this.inv_email = inv_email;
	}

	public String getInv_file() {
		return inv_file;
	}

	public void setInv_file(String inv_file) {
		this.inv_file = inv_file;
	}

	public String getInv_first_name() {
		return inv_first_name;
	}

	public void setInv_first_name(String inv_first_name) {
		this.inv_first_name = inv_first_name;
	}

	public String getInv_last_name() {
		return inv_last_name;
	}

	public void setInv_last_name(String inv_last_name) {
		this.inv_last_name = inv_last_name;
	}

	public String getInv_mcid() {
		return inv_mcid;
	}

	public void setInv_mcid(String inv_mcid) {
		this.inv_mcid = inv_mcid;
	}

	public String getInv_number() {
		return inv_number;
	}

	public void setInv_number(String inv_number) {
		this.inv_number = inv_number;
	}

	public String getInv_open_ip() {
		return inv_open_ip;
	}

	public void setInv_open_ip(String inv_open_ip) {
		this.inv_open_ip = inv_open_ip;
	}

	public String getInv_open_status() {
		return inv_open_status;
	}

	public void setInv_open_status(String inv_open_status) {
		this.inv_open_status = inv_open_status;
	}

	public String getInv_phone() {
		return inv_phone;
	}

	public void setInv_phone(String inv_phone) {
		this.inv_phone = inv_phone;
	}

	public String getInv_status() {
		return inv_status;
	}

	public void setInv_status(String inv_status) {
		this.inv_status = inv_status;
	}

	public String getInv_transaction_identifier() {
		return inv_transaction_identifier;
	}

	public void setInv_transaction_identifier(String inv_transaction_identifier) {
		this.inv_transaction_identifier = inv_transaction_identifier;
	}

	/**
	 * Each key is read in its own try block, so a missing key or a value that getString rejects
	 * leaves just that field null while the rest still load. A null argument makes every read
	 * throw and be caught, which gives an Invoice with all fields null. JSON keys not read here,
	 * such as inv_date, are ignored.
	 */
	public static Invoice fromJson(JSONObject jsonInvoices) {

		Invoice invoice = new Invoice();
		try {
			invoice.setInv_address(jsonInvoices.getString("inv_address"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_address(jsonInvoices.getString("inv_address"));
		} catch (Exception e) {
		}
		try {
			// The value is read as text and passed to BigDecimal, which keeps exact decimals:
			// "12.50" gives 12.50 with scale 2, while "12,50" throws NumberFormatException and the
			// amount stays null.
			invoice.setInv_amount(new BigDecimal(jsonInvoices.getString("inv_amount")));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_company(jsonInvoices.getString("inv_company"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_description(jsonInvoices.getString("inv_description"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_due_date(jsonInvoices.getString("inv_due_date"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_email(jsonInvoices.getString("inv_email"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_file(jsonInvoices.getString("inv_file"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_first_name(jsonInvoices.getString("inv_first_name"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_last_name(jsonInvoices.getString("inv_last_name"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_mcid(jsonInvoices.getString("inv_mcid"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_number(jsonInvoices.getString("inv_number"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_open_ip(jsonInvoices.getString("inv_open_ip"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_open_status(jsonInvoices.getString("inv_open_status"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_phone(jsonInvoices.getString("inv_phone"));
		} catch (Exception e) {
		}
		try {
			invoice.setInv_status(jsonInvoices.getString("inv_status"));
		} catch (Exception e) {
		}

		try {
			invoice.setInvoice_id(jsonInvoices.getString("invoice_id"));
		} catch (Exception e) {
		}

		try {
			invoice.setInv_transaction_identifier(jsonInvoices.getString("inv_transaction_identifier"));
		} catch (Exception e) {
		}

		try {
			invoice.setInv_currency(jsonInvoices.getString("inv_currency"));
		} catch (Exception e) {
		}

		// Never returns null, even when no key could be read.
		return invoice;

	}

	@Override
	public String toString() {
		// Null fields print as "null": for example, an invoice with only id "7" and amount 12.50
		// set gives <Invoice invoice_id=7 txnidentifier_id=null amount=12.50 first_name=null>.
		// Contact details other than the first name are left out.
		return String.format("<Invoice invoice_id=%s txnidentifier_id=%s amount=%s first_name=%s>",
				this.getInvoice_id(), this.getInv_transaction_identifier(), this.getInv_amount(),
				this.getInv_first_name());
	}

}
