/*
 * Collects an order's header fields and a growing product list. toMap then lays them out as one
 * map: the order and customer ids under keys from the keys controller, and the rest under literal
 * keys.
 */
package io.emma.android.model;

import io.emma.android.controllers.EMMAKeysController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An order being filled between startOrder and trackOrder; toMap gives its addpurchase fields.
 */
public class EMMAOrder {

    private String orderId;
    private String customerId;
    private float total;
    private String currency;
    private String coupon;
    private Map<String, String> extras;
    /**
     * Starts empty, so toMap always puts a list under products, never null.
     */
    private List<Map<String, Object>> products = new ArrayList<>();

    public EMMAOrder(String orderId, String customerId, float total, String currency, String coupon, Map<String, String> extras) {
        this.orderId = orderId;
        this.customerId = customerId;
        this.total = total;
        this.currency = currency;
        this.coupon = coupon;
        this.extras = extras;
    }

    /**
     * Each call appends a new map, so adding the same product twice gives two entries rather than
     * a merged quantity.
     */
    public void addProduct(String productId, String productName, float quantity, float price, Map<String, String> extras) {
        Map<String, Object> product = new HashMap<>();
        product.put("product_id", productId);
        product.put("product_name", productName);
        product.put("quantity", quantity);
        product.put("price", price);
        product.put("extras", extras);
        products.add(product);
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * The map holds the same products list and extras map as this order, so later addProduct calls
     * also show up in a map already returned.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.ORDER_ID), orderId);
        map.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), customerId);
        map.put("price", total);
        map.put("currency", currency);
        // The coupon goes under the literal key "cupon".
        map.put("cupon", coupon);
        map.put("extras", extras);
        map.put("products", products);
        return map;
    }
}
