/*
 * Immutable record of one message: its id, sender, destination, MessageType, phone, SMS and read
 * flags, timestamp and text. AppDatabase_Impl creates no table for it.
 */
package com.beldalio.camtelapimanager.model;

public final class Message {
    private final long date;
    private final String destination;
    private final long id;
    private final String message;
    private final String phone;
    private final boolean read;
    private final boolean sendSMS;
    private final MessageType type;
    private final String userId;

    /**
     * id and date are both longs, and several String arguments sit side by side, so the argument
     * order must be followed exactly.
     */
    public Message(long id, String userId, String destination, MessageType type, String phone, boolean sendSMS, boolean read, long date, String message) {
        this.id = id;
        this.userId = userId;
        this.destination = destination;
        this.type = type;
        this.phone = phone;
        this.sendSMS = sendSMS;
        this.read = read;
        this.date = date;
        this.message = message;
    }

    public final long getDate() {
        return this.date;
    }

    public final String getDestination() {
        return this.destination;
    }

    public final long getId() {
        return this.id;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final boolean getRead() {
        return this.read;
    }

    public final boolean getSendSMS() {
        return this.sendSMS;
    }

    public final MessageType getType() {
        return this.type;
    }

    public final String getUserId() {
        return this.userId;
    }
}
