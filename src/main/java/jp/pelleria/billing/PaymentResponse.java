/*
 * Payment server reply filled from JSON by Gson; verifyPurchase reads the success and
 * isOutOfAppPurchase fields.
 */
package jp.pelleria.billing;

public class PaymentResponse {
    public boolean success;
    public boolean isOutOfAppPurchase;
    public String chargeId;
    public String message;
    public int err_code;

    public boolean isSuccess() {
        return success;
    }
}
