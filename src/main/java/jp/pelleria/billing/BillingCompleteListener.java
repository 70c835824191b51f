/*
 * Receives the final payment result and, after a purchase is consumed, the purchased product.
 */
package jp.pelleria.billing;

public interface BillingCompleteListener {
    void onPaymentResult(PaymentResult result);

    void onProductPurchased(Product product);
}
