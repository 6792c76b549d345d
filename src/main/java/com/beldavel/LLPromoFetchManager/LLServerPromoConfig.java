package com.beldavel.LLPromoFetchManager;

import java.util.List;

/**
 * The promo config the server answers with; Gson fills the fields by name.
 */
public class LLServerPromoConfig {
    /**
     * Field names must match the JSON keys. A renamed field keeps its default.
     */
    int version;
    List<LLServerPromoUnit> promoUnit;

    @Override
    public String toString() {
        return(String.format("version: %s; promoUnit: %s", version, promoUnit));
    }
}
