/*
 * Message kinds, each paired with a lowercase string from getValue; the empty companion offers no
 * reverse lookup, unlike Role.
 */
package com.beldalio.camtelapimanager.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum MessageType {
    REQUEST("request"),
    FEATURE("feature"),
    USER("user");
    
    public static final MessageTypeCompanion Companion = new MessageTypeCompanion(null);
    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    public static final class MessageTypeCompanion {
        public MessageTypeCompanion(DefaultConstructorMarker marker) {
        }
    }
}
