/*
 * Named error outcomes, each carrying a fixed integer code that getValue exposes. The codes are
 * grouped by range: 0 for success, the 10000s for general failures, 20001 for the notification
 * module, and the 30000s for transactions, including the nd parameter check. 40000, 50000 and
 * 60000 cover further module init failures.
 */
package com.misarel.gsp.android.base;

public enum GspErrorCode {

    /**
     * general error
     */
    SUCCESS(0),
    UNKNOWN(10000),
    INVALID_ARGUMENT(10001),
    NET_ERROR(10010),
    ENCODING_ERROR(10020),
    SESSION_INVALID(10030),
    NOT_INIT(10040),
    MODULE_ERROR(10050),
    MODULE_NOTIFICATION_INIT_FAILURE(20001),

    /**
     * transaction error
     */
    TRANSACTION_UNKNOWN(30000),
    TRANSACTION_INVALID_ARGUMENT(30001),
    TRANSACTION_DUPLICATED_ORDER(30002),
    TRANSACTION_INIT_FAILURE(30010),
    TRANSACTION_CONFIRM_FAILURE(30020),
    TRANSACTION_CONSUMER_FAILURE(30030),
    TRANSACTION_VERIFY_FAILURE(30040),

    TRANSACTION_NEED_LOGIN(30050),
    
    /**
     * nd params check error
     */
    CHANNEL_ND_PARAMS_CHECK_FAILURE(30060),    

    MODULE_DC_INIT_FAILURE(40000),

    MODULE_AD_INIT_FAILURE(50000),

    /**
     * Customer Support
     */ 
    MODULE_CUSTOMER_SUPPORT_INIT_FAILURE(60000);

    /**
     * Each constant has a distinct value, but the enum offers no lookup from an int back to a
     * constant, so converting a received code means scanning values().
     */
    private final int value;

    GspErrorCode(int value) {
        this.value = value;
    }

    /**
     * Get current error code
     *
     * @return current error code
     */
    public int getValue() {
        return value;
    }

}
