/*
 * Immutable value holder for one internet bundle offer: its id, name, price amount, duration,
 * data, call and SMS allowances, description and code.
 */
package com.beldalio.camtelapimanager.model;

public final class InternetBundle {
    private final int amount;
    private final int call;
    private final String code;
    private final int data;
    private final String description;
    private final int duration;
    private final long id;
    private final String name;
    private final int sms;

    /**
     * Arguments follow this order, not the field order; amount, duration, data, call and sms are
     * adjacent ints, so swapping two of them still compiles but stores wrong values.
     */
    public InternetBundle(long id, String name, int amount, int duration, int data, int call, int sms, String description, String code) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.duration = duration;
        this.data = data;
        this.call = call;
        this.sms = sms;
        this.description = description;
        this.code = code;
    }

    public final int getAmount() {
        return this.amount;
    }

    public final int getCall() {
        return this.call;
    }

    public final String getCode() {
        return this.code;
    }

    public final int getData() {
        return this.data;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final long getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final int getSms() {
        return this.sms;
    }
}
