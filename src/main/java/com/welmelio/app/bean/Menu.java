package com.welmelio.app.bean;

/**
 * One row of an order's items: name, price, amount and unit, all as display text.
 */
public class Menu {
    String menuName;
    String menuPrice;
    String amount;
    /**
     * Starts empty, not null, so a unit joined to display text adds nothing on rows that never set
     * one, such as the header row.
     */
    String menuUnit = "";

    /**
     * An empty row to be filled through the setters.
     */
    public Menu() {
    }

    /**
     * The column header row: name, price and amount titles, with no unit.
     */
    public Menu(String menuName, String menuPrice, String amount) {
        this.menuName = menuName;
        this.menuPrice = menuPrice;
        this.amount = amount;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getMenuPrice() {
        return menuPrice;
    }

    public void setMenuPrice(String menuPrice) {
        this.menuPrice = menuPrice;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getMenuUnit() {
        return menuUnit;
    }

    public void setMenuUnit(String menuUnit) {
        this.menuUnit = menuUnit;
    }
}
