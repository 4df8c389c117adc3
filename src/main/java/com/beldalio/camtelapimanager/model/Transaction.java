/*
 * Transaction record whose fourteen fields match, name for name, the columns of the transactions
 * table in AppDatabase_Impl. status is the only field that can change after construction, through
 * setStatus. The other fields are fixed once the object is built.
 */
package com.beldalio.camtelapimanager.model;

public final class Transaction {
    private final long amount;
    private final boolean cashRemoval;
    private final long date;
    private final String dealerId;
    private final String destination;
    private final long gatewayBalance;
    private final String gatewayId;
    private final long id;
    private final String operatorId;
    private final String reason;
    private final Service service;
    private final Source source;
    private Status status;
    private final String userId;

    /**
     * Arguments follow the column order of the transactions table. gatewayId, operatorId and
     * reason match the only nullable columns, so the other reference arguments need non-null
     * values to fit the NOT NULL columns. amount, date and gatewayBalance are longs and the schema
     * stores them as INTEGER.
     */
    public Transaction(long id, String userId, String destination, Status status, Source source, String dealerId, long date, long amount, String gatewayId, String operatorId, String reason, long gatewayBalance, boolean cashRemoval, Service service) {
        this.id = id;
        this.userId = userId;
        this.destination = destination;
        this.status = status;
        this.source = source;
        this.dealerId = dealerId;
        this.date = date;
        this.amount = amount;
        this.gatewayId = gatewayId;
        this.operatorId = operatorId;
        this.reason = reason;
        this.gatewayBalance = gatewayBalance;
        this.cashRemoval = cashRemoval;
        this.service = service;
    }

    public final long getAmount() {
        return this.amount;
    }

    public final boolean getCashRemoval() {
        return this.cashRemoval;
    }

    public final long getDate() {
        return this.date;
    }

    public final String getDealerId() {
        return this.dealerId;
    }

    public final String getDestination() {
        return this.destination;
    }

    public final long getGatewayBalance() {
        return this.gatewayBalance;
    }

    public final String getGatewayId() {
        return this.gatewayId;
    }

    public final long getId() {
        return this.id;
    }

    public final String getOperatorId() {
        return this.operatorId;
    }

    public final String getReason() {
        return this.reason;
    }

    public final Service getService() {
        return this.service;
    }

    public final Source getSource() {
        return this.source;
    }

    public final Status getStatus() {
        return this.status;
    }

    public final String getUserId() {
        return this.userId;
    }

    /**
     * The only mutator: status moves through the Status states while every other field stays
     * fixed.
     */
    public final void setStatus(Status status) {
        this.status = status;
    }
}
