/*
 * Names the payment apps a screen can initiate through the gateway.
 */
package com.dorlera.cashfreesdk.data.api.model;

public class PaymentMethodCatalog {
    /**
     * The name is sent as paymentMode in the init request.
     */
    public enum PaymentMethod {
        UPI,
        GPAY,
        PHONE_PE,
        AMAZON
    }
}
