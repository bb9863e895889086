/*
 * Stand-in for an HMS In-App Purchases entity (not served by Maven Central): the answer to a product query.
 */
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoResult {
    private List<ProductInfo> productInfoList;

    public List<ProductInfo> getProductInfoList() {
        return productInfoList;
    }
}
