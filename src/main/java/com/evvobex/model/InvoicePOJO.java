/*
 * Plain serializable holder of invoice fields as public strings, with no methods or checks. Unlike
 * Invoice, it keeps inv_amount as text and adds inv_date, inv_day and inv_open_time. It declares
 * no serialVersionUID, so the JVM derives one from the class structure.
 */
package com.evvobex.model;

import java.io.Serializable;

public class InvoicePOJO implements Serializable{
	public String invoice_id ;
    public String inv_number ;
    public String inv_company ;
    public String inv_first_name;
    public String inv_last_name;
    public String inv_email;
    public String inv_phone;
    public String inv_amount;
    public String inv_currency;
    public String inv_date ;
    public String inv_day ;
    public String inv_description;

    public String inv_file ;
    public String inv_transaction_identifier ;
    public String inv_mcid ;
    public String inv_due_date;
    public String inv_address;
    public String inv_open_status;
    public String inv_open_time ;
    public String inv_open_ip ;
    public String inv_status ;
}
