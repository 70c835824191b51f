/*
 * Outcomes of a purchase, each with a label key (Ignore's is empty). isSuccessful is true only for
 * Success and SuccessOOAP, and only those make BillingRepository consume the purchase and clear
 * its order keys.
 */
package jp.pelleria.billing;

public enum PaymentResult {
    Success("payment.success"),
    SuccessOOAP("payment.success.ooap"),
    Failed("payment.failed"),
    InProgress("payment.error.inprogress"),
    Owned("payment.error.owned"),
    UserCanceled("payment.cancel"),
    Ignore(""),
    InvalidPayment("payment.error.invalid"),
    UnknownError("payment.error.unknown");

    private final String label;

    PaymentResult(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean isSuccessful() {
        return this == Success || this == SuccessOOAP;
    }
}
