/*
 * Holds the constants shared by the API calls: endpoint paths, the response codes checked in
 * parsed replies, the result page name with its outcome values, and the ping and transaction-check
 * timings.
 */
package com.evvobex.connection;

public class WebService {

    /**
     * Each path begins with a slash, and SwipeAPIService appends it directly to the merchant's API
     * URL with no separator added.
     */
    public static class Api {

        public static final String API_LOGIN = "/login.php";
        public static final String API_FETCHINVOICES = "/fetchInvoices.php";
        public static final String API_FETCHTAXCODES = "/fetchTaxCodes.php";
        public static final String API_FETCHCURRENCYCODES = "/fetchCurrencyCodes.php";
        public static final String API_FETCHPRODUCTS = "/fetchProducts.php";
        public static final String API_FETCHCONTACTS = "/fetchContacts.php";
        public static final String API_FETCHTRANSACTIONS = "/fetchTransactions.php";
        public static final String API_FETCHMERCHANTADMIN = "/fetchMerchantAdmin.php";
        public static final String API_FETCHMERCHANT = "/fetchMerchant.php";
        public static final String API_FETCHPRODUCT_META = "/fetchProductMeta.php";

        @Deprecated
        public static final String API_STARTTRANSACTION = "/startTransaction.php";

        public static final String API_CREATETRANSACTIONIDENTIFIER = "/createTransactionIdentifier.php";
        public static final String API_CALCULATECHARGE = "/calculateCharge.php";
        public static final String API_CALCULATECARTCHARGE = "/calculateCartCharge.php";
        public static final String API_CREATECART = "/createCart.php";
        public static final String API_UPLOADSIGNATURE = "/uploadSignature.php";
        public static final String API_UPDATECONTACT = "/updateContact.php";
        public static final String API_VERIFYTRANSACTION = "/verifyTransaction.php";
        public static final String API_TRANSACTIONREPORT = "/transactionReport.php";
        public static final String API_PINGCONTROLLER = "/ping.php";
        public static final String API_RECEIPTCONTROLLER = "/receiptController.php";

    }

    /**
     * These codes are compared with the response_code field inside the JSON body, not with the
     * HTTP status. SwipeAPIService treats only SUCCESS as success and any other code as an error.
     */
    public static class Response {

        public static final int SUCCESS = 200;
        public static final int FAILED = 400;

    }

    /**
     * Unlike the API paths, this page name has no leading slash.
     */
    public static final String RESULTS_PAGE = "result.php";

    public static final String RESULTS_PAGE_ACCEPTED = "accepted";
    public static final String RESULTS_PAGE_DECLINED = "declined";
    public static final String RESULTS_PAGE_TEST_ACCEPTED = "test-accepted";
    public static final String RESULTS_PAGE_TEST_DECLINED = "test-declined";

    /**
     * PING_ALLOWABLE_RESPONSE_SECONDS is larger than PING_INTERVAL_SECONDS, so the allowed
     * response window spans more than one ping interval.
     */
    public static final long PING_ALLOWABLE_RESPONSE_SECONDS = 20000;
    public static final long PING_INTERVAL_SECONDS = 15000;

    /**
     * The transaction-check timeout is six times its interval.
     */
    public static final long CHECKTRANSACTION_INTERVAL_SECONDS = 5000;
    public static final long CHECKTRANSACTION_TIMEOUT_SECONDS = 30000;

}
