/*
 * Services a transaction can be for, each paired with a lowercase string, for example CANAL_PLUS
 * gives "canal_plus"; the companion holds no lookup.
 */
package com.beldalio.camtelapimanager.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum Service {
    CREDIT("credit"),
    INTERNET("internet"),
    CANAL_PLUS("canal_plus"),
    FREE_AFRICA("free_africa");
    
    public static final ServiceCompanion Companion = new ServiceCompanion(null);
    private final String value;

    Service(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    public static final class ServiceCompanion {
        public ServiceCompanion(DefaultConstructorMarker marker) {
        }
    }
}
