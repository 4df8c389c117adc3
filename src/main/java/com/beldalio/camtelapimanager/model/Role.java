/*
 * User roles, each paired with a lowercase string, with a lookup from string to role that falls
 * back to NONE. get is the static entry point and forwards to the companion's fromValue.
 */
package com.beldalio.camtelapimanager.model;

import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum Role {
    ADMIN("admin"),
    OWNER("owner"),
    API("api"),
    AGENT("agent"),
    GATEWAY("gateway"),
    NONE("none"),
    ORANGE("orange"),
    MTN("mtn"),
    DEALER("dealer"),
    CUSTOMER("customer"),
    SUPERVISOR("supervisor");

    public static final RoleCompanion Companion = new RoleCompanion(null);
    private final String value;

    Role(String value) {
        this.value = value;
    }

    public static final Role get(String value) {
        return Companion.fromValue(value);
    }

    public static final class RoleCompanion {
        public RoleCompanion(DefaultConstructorMarker marker) {
        }

        // Case-insensitive lookup; unknown values map to NONE
        public final Role fromValue(String value) {
            // Locale.ENGLISH keeps the folding independent of the device locale, so "API" becomes
            // "api" everywhere; a null value throws NullPointerException here. For example "Admin"
            // gives ADMIN, while "root" reaches the default branch and gives NONE.
            String lowerCase = value.toLowerCase(Locale.ENGLISH);
            switch (lowerCase) {
                case "supervisor":
                    return Role.SUPERVISOR;
                case "dealer":
                    return Role.DEALER;
                case "orange":
                    return Role.ORANGE;
                case "gateway":
                    return Role.GATEWAY;
                case "api":
                    return Role.API;
                case "mtn":
                    return Role.MTN;
                case "admin":
                    return Role.ADMIN;
                case "agent":
                    return Role.AGENT;
                case "owner":
                    return Role.OWNER;
                case "customer":
                    return Role.CUSTOMER;
                default:
                    break;
            }
            return Role.NONE;
        }
    }

    public final String getValue() {
        return this.value;
    }
}
