/*
 * Subclass of PurchaseActivity that adds no members of its own.
 */
package com.ralrovik.cameraconnectcast;

public class PurchaseActivity_Connect extends PurchaseActivity {
}
