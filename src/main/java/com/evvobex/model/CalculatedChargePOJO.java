package com.evvobex.model;

/**
 * A POJO representing the calculated charge returned by the service
 *
 */
public class CalculatedChargePOJO {

    public static class TaxBreakdown {

        public String total;
    }

    /**
     * Amounts are held as strings, not numbers.
     */
    public String charge;

    public String total;

    public TaxBreakdown tax_breakdown;

}
