/*
 * User record whose twelve fields match the columns of the users table in AppDatabase_Impl, keyed
 * by the String id. balance and discount can be changed through their setters; all other fields
 * are fixed at construction.
 */
package com.beldalio.camtelapimanager.model;

public final class User {
    private double balance;
    private final String authentication;
    private final int batteryLevel;
    private final boolean charging;
    private final double commission;
    private double discount;
    private final String email;
    private final String id;
    private final long lastPaymentDate;
    private final int networkRssi;
    private final String phone;
    private final Role role;

    /**
     * phone and email match the only nullable user columns. discount, balance and commission are
     * doubles stored as REAL, and charging is stored in an INTEGER column.
     */
    public User(String id, String authentication, Role role, double discount, double balance, double commission, String phone, String email, long lastPaymentDate, int batteryLevel, boolean charging, int networkRssi) {
        this.id = id;
        this.authentication = authentication;
        this.role = role;
        this.discount = discount;
        this.balance = balance;
        this.commission = commission;
        this.phone = phone;
        this.email = email;
        this.lastPaymentDate = lastPaymentDate;
        this.batteryLevel = batteryLevel;
        this.charging = charging;
        this.networkRssi = networkRssi;
    }

    public final String getAuthentication() {
        return this.authentication;
    }

    public final double getBalance() {
        return this.balance;
    }

    public final int getBatteryLevel() {
        return this.batteryLevel;
    }

    public final boolean getCharging() {
        return this.charging;
    }

    public final double getCommission() {
        return this.commission;
    }

    public final double getDiscount() {
        return this.discount;
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getId() {
        return this.id;
    }

    public final long getLastPaymentDate() {
        return this.lastPaymentDate;
    }

    public final int getNetworkRssi() {
        return this.networkRssi;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final Role getRole() {
        return this.role;
    }

    /**
     * Replaces the balance outright; any arithmetic on it is left to the caller, and commission is
     * not touched.
     */
    public final void setBalance(double balance) {
        this.balance = balance;
    }

    /**
     * Replaces the discount outright; the value is not range-checked here.
     */
    public final void setDiscount(double discount) {
        this.discount = discount;
    }
}
