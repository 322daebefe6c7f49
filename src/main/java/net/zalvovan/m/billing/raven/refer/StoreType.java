/*
 * Only one store is defined, whose getType is "googleplay"; the enum is marked deprecated.
 */
package net.zalvovan.m.billing.raven.refer;

/**
 * The stores a SKU query can name; getType gives the store's name in requests.
 */
@Deprecated
public enum StoreType {
    GOOGLE_PLAY("googleplay");

    private final String type;

    StoreType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
