/*
 * Stand-in for an HMS In-App Purchases entity (not served by Maven Central): one product.
 */
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private String productId;
    private String productName;
    private String productDesc;
    private String price;
    private int priceType;

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getPrice() {
        return price;
    }

    public int getPriceType() {
        return priceType;
    }
}
