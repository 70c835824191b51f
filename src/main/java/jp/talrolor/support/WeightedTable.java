package jp.talrolor.support;

import java.util.HashMap;

public final class WeightedTable {
    /**
     * Random voice weights; keys are voice_<n> for the raw resource cv_<n>.
     */
    public static final HashMap<String, Integer> weights = new HashMap<String, Integer>() {{
        put("voice_1", 3);
        put("voice_2", 1);
    }};

    /**
     * Prices of the products in product number order: the first is jp.pjbox.product1.
     */
    public static final Integer[] PAYMENT_PRICE_LIST = {120, 370, 730};

    private WeightedTable() {
    }
}
