/*
 * Keeps just the product details of each params entry for a purchase flow.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Play Billing library's BillingFlowParams: the product details to buy. */
public final class BillingFlowParams {
    final List<ProductDetails> productDetails;

    private BillingFlowParams(List<ProductDetails> productDetails) {
        this.productDetails = productDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<ProductDetails> productDetails = new ArrayList<>();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> paramsList) {
            productDetails.clear();
            for (ProductDetailsParams params : paramsList) {
                productDetails.add(params.productDetails);
            }
            return this;
        }

        public BillingFlowParams build() {
            // Builds even with an empty list, unlike the Play Billing library, which throws.
            return new BillingFlowParams(productDetails);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
