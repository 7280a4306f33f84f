/*
 * Holds one completed transaction as private fields, each with a getter and setter, plus a LatLng
 * location. It is Serializable, so it can be passed or stored whole. The amounts and fee are float
 * and the quantity is int, while the other values are strings. getSingleLineAddress joins the
 * contact address fields into one line, and toString gives a short label for logs.
 */
package com.evvobex.model;

import com.evvobex.common.LatLng;

import java.io.Serializable;

/**
 * Instances are filled through the setters one field at a time; nothing requires any field to be
 * set before use.
 */
public class CompletedTransaction implements Serializable {

    /**
     * Changing this id makes previously serialized instances fail to deserialize. Adding fields
     * while keeping it leaves them readable, with default values for the new fields.
     */
    private static final long serialVersionUID = -5028166632312432399L;

    /**
     * contact_id is read and written through getContactId and setContactId, unlike the snake_case
     * accessor names of the other fields.
     */
    private String contact_id;
    private String tx_currency;
    private String ch_card;
    private String ch_card_expiry;
    private String ch_card_subtype;
    private String ch_card_type;
    /**
     * The ch_ fields and cardholder_id are plain strings; this class checks no format or length.
     */
    private String ch_last_four;
    private String ch_mcid;
    private String ch_name_on_card;
    private String cardholder_id;
    /**
     * Amounts are float, and an unset amount reads as 0 rather than null.
     */
    private float tx_amount;
    private float tx_cash_amount;
    private String tx_chid;
    private String tx_date;
    private String tx_day;
    private String tx_dvid;
    private String tx_hour;
    private String tx_invid;
    private String tx_ip_address;
    private String tx_mcid;
    private String tx_minute;
    /**
     * tx_quantity is an int and reads as 0 when never set.
     */
    private int tx_quantity;
    private String tx_status;
    private String tx_tdid;
    private float tx_transaction_fee;
    private String tx_type;
    private String transaction_id;
    /**
     * The location is held as a LatLng object, and its accessors drop the m prefix rather than
     * using a snake_case name.
     */
    private LatLng mLocation;
    /**
     * The ma_ fields are set and read as plain strings with no checks.
     */
    private String tx_maid;
    private String ma_first_name;
    private String ma_last_name;
    private String ma_email;
    /**
     * Of the cont_ fields, five feed getSingleLineAddress; cont_state and the name, phone and
     * email fields are not part of that line.
     */
    private String cont_address;
    private String cont_email;
    private String cont_mobile;
    private String cont_phone;
    private String cont_city;
    private String cont_country;
    private String cont_post_code;
    private String cont_state;
    private String cont_suburb;
    private String cont_first_name;
    private String cont_last_name;
    private String cont_full_name;
    /**
     * td_description is stored as given and is used by neither toString nor the address line.
     */
    private String td_description;

    /**
     * Getters return fields as stored. Setters store the value given, null included, with no
     * validation or notification.
     */
    public String getTx_currency() {
        return tx_currency;
    }

    public void setTx_currency(String tx_currency) {
        this.tx_currency = tx_currency;
    }

    public String getCh_card() {
        return ch_card;
    }

    public void setCh_card(String ch_card) {
        this.ch_card = ch_card;
    }

    public String getCh_card_expiry() {
        return ch_card_expiry;
    }

    public void setCh_card_expiry(String ch_card_expiry) {
        this.ch_card_expiry = ch_card_expiry;
    }

    public String getCh_card_subtype() {
        return ch_card_subtype;
    }

    public void setCh_card_subtype(String ch_card_subtype) {
        this.ch_card_subtype = ch_card_subtype;
    }

    public String getCh_card_type() {
        return ch_card_type;
    }

    public void setCh_card_type(String ch_card_type) {
        this.ch_card_type = ch_card_type;
    }

    public String getCh_last_four() {
        return ch_last_four;
    }

    public void setCh_last_four(String ch_last_four) {
        this.ch_last_four = ch_last_four;
    }

    public String getCh_mcid() {
        return ch_mcid;
    }

    public void setCh_mcid(String ch_mcid) {
        this.ch_mcid = ch_mcid;
    }

    public String getCh_name_on_card() {
        return ch_name_on_card;
    }

    public void setCh_name_on_card(String ch_name_on_card) {
        this.ch_name_on_card = ch_name_on_card;
    }

    public String getCardholder_id() {
        return cardholder_id;
    }

    public void setCardholder_id(String cardholder_id) {
        this.cardholder_id = cardholder_id;
    }

    public float getTx_amount() {
        return tx_amount;
    }

    /**
     * Stores the float as given, with no rounding or sign check.
     */
    public void setTx_amount(float tx_amount) {
        this.tx_amount = tx_amount;
    }

    public float getTx_cash_amount() {
        return tx_cash_amount;
    }

    public void setTx_cash_amount(float tx_cash_amount) {
        this.tx_cash_amount = tx_cash_amount;
    }

    public String getTx_chid() {
        return tx_chid;
    }

    public void setTx_chid(String tx_chid) {
        this.tx_chid = tx_chid;
    }

    public String getTx_date() {
        return tx_date;
    }

    public void setTx_date(String tx_date) {
        this.tx_date = tx_date;
    }

    public String getTx_day() {
        return tx_day;
    }

    public void setTx_day(String tx_day) {
        this.tx_day = tx_day;
    }

    public String getTx_dvid() {
        return tx_dvid;
    }

    public void setTx_dvid(String tx_dvid) {
        this.tx_dvid = tx_dvid;
    }

    public String getTx_hour() {
        return tx_hour;
    }

    public void setTx_hour(String tx_hour) {
        this.tx_hour = tx_hour;
    }

    public String getTx_invid() {
        return tx_invid;
    }

    public void setTx_invid(String tx_invid) {
        this.tx_invid = tx_invid;
    }

    public String getTx_ip_address() {
        return tx_ip_address;
    }

    public void setTx_ip_address(String tx_ip_address) {
        this.tx_ip_address = tx_ip_address;
    }

    public String getTx_mcid() {
        return tx_mcid;
    }

    public void setTx_mcid(String tx_mcid) {
        this.tx_mcid = tx_mcid;
    }

    public String getTx_minute() {
        return tx_minute;
    }

    public void setTx_minute(String tx_minute) {
        this.tx_minute = tx_minute;
    }

    /**
     * Returns 0 when the quantity was never set.
     */
    public int getTx_quantity() {
        return tx_quantity;
    }

    public void setTx_quantity(int tx_quantity) {
        this.tx_quantity = tx_quantity;
    }

    public String getTx_status() {
        return tx_status;
    }

    public void setTx_status(String tx_status) {
        this.tx_status = tx_status;
    }

    public String getTx_tdid() {
        return tx_tdid;
    }

    public void setTx_tdid(String tx_tdid) {
        this.tx_tdid = tx_tdid;
    }

    public float getTx_transaction_fee() {
        return tx_transaction_fee;
    }

    public void setTx_transaction_fee(float tx_transaction_fee) {
        this.tx_transaction_fee = tx_transaction_fee;
    }

    public String getTx_type() {
        return tx_type;
    }

    public void setTx_type(String tx_type) {
        this.tx_type = tx_type;
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    /**
     * May return null, since the location starts unset.
     */
    public LatLng getLocation() {
        return mLocation;
    }

    public void setLocation(LatLng loc) {
        this.mLocation = loc;
    }

    public String getContactId() {
        return contact_id;
    }

    public void setContactId(String id) {
        this.contact_id = id;
    }

    public String getTx_maid() {
        return tx_maid;
    }

    public void setTx_maid(String tx_maid) {
        this.tx_maid = tx_maid;
    }

    public String getMa_first_name() {
        return ma_first_name;
    }

    public void setMa_first_name(String ma_first_name) {
        this.ma_first_name = ma_first_name;
    }

    public String getMa_last_name() {
        return ma_last_name;
    }

    public void setMa_last_name(String ma_last_name) {
        this.ma_last_name = ma_last_name;
    }

    public String getMa_email() {
        return ma_email;
    }

    public void setMa_email(String ma_email) {
        this.ma_email = ma_email;
    }

    public String getCont_address() {
        return cont_address;
    }

    public void setCont_address(String cont_address) {
        this.cont_address = cont_address;
    }

    public String getCont_email() {
        return cont_email;
    }

    public void setCont_email(String cont_email) {
        this.cont_email = cont_email;
    }

    public String getCont_mobile() {
        return cont_mobile;
    }

    public void setCont_mobile(String cont_mobile) {
        this.cont_mobile = cont_mobile;
    }

    public String getCont_phone() {
        return cont_phone;
    }

    public void setCont_phone(String cont_phone) {
        this.cont_phone = cont_phone;
    }

    public String getCont_city() {
        return cont_city;
    }

    public void setCont_city(String cont_city) {
        this.cont_city = cont_city;
    }

    public String getCont_country() {
        return cont_country;
    }

    public void setCont_country(String cont_country) {
        this.cont_country = cont_country;
    }

    public String getCont_post_code() {
        return cont_post_code;
    }

    public void setCont_post_code(String cont_post_code) {
        this.cont_post_code = cont_post_code;
    }

    public String getCont_state() {
        return cont_state;
    }

    public void setCont_state(String cont_state) {
        this.cont_state = cont_state;
    }

    public String getCont_suburb() {
        return cont_suburb;
    }

    public void setCont_suburb(String cont_suburb) {
        this.cont_suburb = cont_suburb;
    }

    public String getCont_first_name() {
        return cont_first_name;
    }

    public void setCont_first_name(String cont_first_name) {
        this.cont_first_name = cont_first_name;
    }

    public String getCont_last_name() {
        return cont_last_name;
    }

    public void setCont_last_name(String cont_last_name) {
        this.cont_last_name = cont_last_name;
    }

    public String getCont_full_name() {
        return cont_full_name;
    }

    /**
     * cont_full_name is stored on its own and is not built from cont_first_name and
     * cont_last_name.
     */
    public void setCont_full_name(String cont_full_name) {
        this.cont_full_name = cont_full_name;
    }

    public String getTd_description() {
        return td_description;
    }

    public void setTd_description(String td_description) {
        this.td_description = td_description;
    }

    /**
     * Only transaction_id, tx_tdid and ch_card_type appear in the label; an unset field prints as
     * null.
     */
    @Override
    public String toString() {
        return String.format("<CompletedTransaction transaction_id=%s tx_tdid=%s ch_card_type=%s>",
                transaction_id, tx_tdid, ch_card_type);
    }

    /**
     * Builds the line through the getters, so each call reflects the current field values. For
     * example, address 1 Main St, no suburb, city Springfield and an empty country give 1 Main St,
     * Springfield. With every part unset, the result is an empty string.
     */
    public String getSingleLineAddress() {
        StringBuilder builder = new StringBuilder();
        // Parts are joined in the order address, suburb, city, post code, country, separated by
        // ", "; a part that is not set or is empty is left out.
        for (String part : new String[] {getCont_address(), getCont_suburb(),
                getCont_city(), getCont_post_code(), getCont_country()}) {
            // A part gets a leading comma-space only when the builder already holds text, so no
            // separator begins or ends the line.
            if (part != null && !part.isEmpty()) builder.append(builder.length() > 0 ? ", " : "").append(part);
        }
        return builder.toString();
    }

    public void setField(String field, String value) {

    }

}
