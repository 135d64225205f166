/*
 * Shared checkout constants. They cover the analytics event names (each payment activity logs its
 * own *_OPENED value from onCreate), the payment modes and the payment status values. lastEvent
 * and requestCode are public static and not final, so they are process-wide state that any caller
 * can read or overwrite.
 */
package com.dorlera.cashfreesdk.state;

import com.dorlera.cashfreesdk.PaymentSession;

public class CheckoutConstants {
    public static PaymentSession lastEvent;

    public enum CheckoutEvent {
        WEBVIEW_CHECKOUT_OPENED,
        GPAY_OPENED,
        UPI_LIST_OPENED,
        UPI_APP_OPENED,
        PHONEPE_OPENED,
        AMAZON_PAY_OPENED,
        ACTION_TEMP_RECEIVED,
        ACTION_TEMP_DISABLED,
        ACTION_TEMP_FETCH_ERROR,
        OTP_UI_SHOWN,
        OTP_RECEIVED,
        OTP_UI_CANCELLED,
        OTP_UI_SUBMITTED,
        CUST_ID_UI_SHOWN,
        CUST_ID_SAVED,
        CUST_ID_CLEAR,
        CUST_ID_RESTORED,
        NB_LOGIN_TRIG,
        SET_SAVED_CUST_ID,
        SUCCESS,
        FAILURE,
        FAILED,
        CANCELLED,
        INCOMPLETE,
        NAV_BACK_PRESS,
        NAV_BACK_HOME,
        NAV_BACK_EXIT
    }

    public enum PaymentMode {
        GPAY,
        AMAZON_PAY,
        UPI,
        PHONE_PAY,
        NORMAL
    }

    /**
     * FAILED and FAILURE both exist here and in CheckoutEvent, so code comparing statuses has to
     * handle both spellings.
     */
    public enum PaymentStatus {
        FAILED,
        FAILURE,
        SUCCESS,
        INCOMPLETE,
        PENDING,
        CANCELLED
    }

    public static int requestCode = 9919;
}
