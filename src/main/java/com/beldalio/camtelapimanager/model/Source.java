/*
 * Sources a transaction can be paid from, each paired with a lowercase string, for example MOMO
 * gives "momo"; the companion holds no lookup.
 */
package com.beldalio.camtelapimanager.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum Source {
    MAIN("main"),
    COMMISSION("commission"),
    CASH("cash"),
    MOMO("momo"),
    GATEWAY("gateway");
    
    public static final SourceCompanion Companion = new SourceCompanion(null);
    private final String value;

    Source(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    public static final class SourceCompanion {
        public SourceCompanion(DefaultConstructorMarker marker) {
        }
    }
}
