package com.android.billingclient.api;

/** Stand-in for the Play Billing library's ProductDetails: the product's id. */
public final class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
