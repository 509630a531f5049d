package com.telnelio.wfs.whatsapp.file.sender.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's in-app billing, which can't run here and is not rebuilt. It answers
 * unpaid: nothing is bought until a test's own call to markBought says so.
 */
public class StoreBilling {
    private final Set<String> bought = new HashSet<>();

    public boolean isBought(String productId) {
        return bought.contains(productId);
    }

    /** Asks the store to buy the product; the answer is whether it is bought now. */
    public boolean purchase(String productId) {
        return isBought(productId);
    }

    public void markBought(String productId) {
        bought.add(productId);
    }
}
