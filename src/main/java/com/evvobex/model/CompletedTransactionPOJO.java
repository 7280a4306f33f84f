/*
 * Holds a completed transaction as public string fields, with every value, amounts and quantity
 * included, kept as text and filled field by field. It adds helpers that parse td_location into a
 * LatLng and join the address fields into one line.
 */
package com.evvobex.model;

import com.evvobex.common.LatLng;

import java.io.Serializable;

/**
 * A POJO representing a completed transaction as returned by the service
 *
 */
public class CompletedTransactionPOJO implements Serializable {

    public String contact_id;
    public String tx_currency;
    public String ch_card;
    public String ch_card_expiry;
    public String ch_card_subtype;
    public String ch_card_type;
    public String ch_last_four;
    public String ch_mcid;
    public String ch_name_on_card;
    public String cardholder_id;
    public String tx_amount;
    public String tx_cash_amount;
    public String tx_chid;
    public String tx_date;
    public String tx_day;
    public String tx_dvid;
    public String tx_hour;
    public String tx_invid;
    public String tx_ip_address;
    public String tx_mcid;
    public String tx_minute;
    public String tx_quantity;
    public String tx_status;
    public String tx_tdid;
    public String tx_transaction_fee;
    public String tx_type;
    public String transaction_id;
    public String tx_maid;
    public String ma_first_name;
    public String ma_last_name;
    public String ma_email;
    public String cont_address;
    public String cont_email;
    public String cont_mobile;
    public String cont_phone;
    public String cont_city;
    public String cont_country;
    public String cont_post_code;
    public String cont_state;
    public String cont_suburb;
    public String cont_first_name;
    public String cont_last_name;
    public String cont_full_name;
    public String td_description;
    public String td_location;

    /**
     * Parses td_location on each call through LatLng.fromCommaDelimitedString; nothing is cached.
     */
    public LatLng getLocationLatLng() {
        return LatLng.fromCommaDelimitedString(td_location);
    }

    /**
     * Uses the same joining rule as CompletedTransaction but reads the fields directly: non-empty
     * parts in the order address, suburb, city, post code, country, joined by comma-space.
     */
    public String getSingleLineAddress() {
        StringBuilder builder = new StringBuilder();
        for (String part : new String[] {cont_address, cont_suburb, cont_city, cont_post_code, cont_country}) {
            if (part != null && !part.isEmpty()) builder.append(builder.length() > 0 ? ", " : "").append(part);
        }
        return builder.toString();
    }

    /**
     * Uses the same label as CompletedTransaction, so log lines from the two classes look alike.
     */
    @Override
    public String toString() {
        return String.format("<CompletedTransaction transaction_id=%s tx_tdid=%s ch_card_type=%s>", transaction_id, tx_tdid, ch_card_type);
    }

}
