/*
 * Registry of purchasable products, built once in the static initializer. Each price in
 * WeightedTable.PAYMENT_PRICE_LIST becomes a product whose number is its 1-based position and
 * whose id is "jp.pjbox.product" plus that number. A list of three prices therefore yields numbers
 * "1" to "3" and ids ending in product1 to product3. Companion offers lookups by number or by id,
 * and the id list in price-list order.
 */
package jp.pelleria.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.talrolor.support.WeightedTable;

public final class Product {
    private static final Map<String, Product> productsById;
    private static final List<String> productIds;
    public static final Companion Companion = new Companion();
    private final String id;
    private final int price;

    public Product(String number, int price) {
        String str;
        // A null number gives the id "Invalid" rather than an id built from the text "null".
        if (number != null) {
            str = "jp.pjbox.product" + number;
        } else {
            str = "Invalid";
        }
        this.id = str;
        this.price = price;
    }

    @Override
    public String toString() {
        return this.id;
    }

    public final int getPrice() {
        return this.price;
    }

    static {
        // 価格リストの順番(1始まり)を番号として商品を登録
        Integer[] priceList = WeightedTable.PAYMENT_PRICE_LIST;
        // LinkedHashMap keeps insertion order, so the map's values and productIds both follow the
        // price list.
        Map<String, Product> products = new LinkedHashMap<>();
        for (int index = 0; index < priceList.length; index++) {
            String number = String.valueOf(index + 1);
            Product p = new Product(number, priceList[index]);
            products.put(number, p);
        }
        productsById = products;
        List<String> ids = new ArrayList<>(productsById.size());
        for (Product p : productsById.values()) {
            ids.add(p.id);
        }
        productIds = ids;
    }

    public static final class Companion {
        private Companion() {
        }

        public final List<String> getProductIdList() {
            return Product.productIds;
        }

        /**
         * Scans every product and compares its id; returns null when none matches, including for a
         * null argument.
         */
        public final Product findByProductId(String productId) {
            for (Product it : Product.productsById.values()) {
                if (it.toString().equals(productId)) {
                    return it;
                }
            }
            return null;
        }

        /**
         * Looks up by number string such as "2"; returns null when no product has that number.
         */
        public final Product findByNumber(String number) {
            return Product.productsById.get(number);
        }
    }
}
