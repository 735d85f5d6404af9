/** Stand-in for the in-app billing helper's Purchase (the billing library is not available here): a sku and payload. */
package com.nortevia.radar.billing;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(sku=" + sku + ", payload=" + developerPayload + ")";
    }
}
