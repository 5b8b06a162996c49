/*
 * A plain data holder for one product: identity and list position, its shop by id and by name,
 * price and today's amount as text, an on-sale flag, a feature text, and type choices as IdName
 * items. Every getter and setter passes its value through unchanged, with no checks.
 */
package com.welmelio.app.bean;

import java.util.List;

public class Product {
    /**
     * The ints start at 0, unlike IdName whose id starts at -1, so an unset id or shopId reads as
     * 0 rather than the "nothing picked" value.
     */
    int id;
    int index;
    String name;
    int shopId;
    String shop;
    /**
     * Price and today's amount are text, so nothing here parses, rounds or checks them.
     */
    String price;
    String unit;
    /** 1 on the shelf, 0 not */
    int sellId;
    String feature;
    String todayAmount;
    List<IdName> typesList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getShopId() {
        return shopId;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public String getShop() {
        return shop;
    }

    public void setShop(String shop) {
        this.shop = shop;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getSellId() {
        return sellId;
    }

    public void setSellId(int sellId) {
        this.sellId = sellId;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getTodayAmount() {
        return todayAmount;
    }

    public void setTodayAmount(String todayAmount) {
        this.todayAmount = todayAmount;
    }

    public List<IdName> getTypesList() {
        return typesList;
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show through
     * getTypesList.
     */
    public void setTypesList(List<IdName> typesList) {
        this.typesList = typesList;
    }
}
