/*
 * Plain record for one promo unit from the server config: the manager groups units by placement,
 * compares promoType with the three type constants, and posts promoId on a dynamic visit.
 */
package com.beldavel.LLPromoFetchManager;

public class LLServerPromoUnit {
    static final String PROMO_ID = "promoId";
    static final String PROMO_TYPE_LIKE = "like";
    static final String PROMO_TYPE_COMMENT = "comment";
    static final String PROMO_TYPE_SUBSCRIPTION = "subscription";

    String promoType;
    String placement;
    String urlBrowser;
    String urlApp;
    int priority;
    String promoId;

    @Override
    public String toString() {
        return(String.format("type: %s; placement: %s; urlBrowser: \"%s\"; urlApp: \"%s\"; priority: %s; promoId: %s.", promoType, placement, urlBrowser, urlApp, priority, promoId));
    }
}
