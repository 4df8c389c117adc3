/*
 * Transaction states, each with a lowercase string value and a display text taken from string
 * resources.
 */
package com.beldalio.camtelapimanager.model;

import android.content.res.Resources;

import com.beldalio.camtelapimanager.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum Status {
    IDLE("idle"),
    PENDING("pending"),
    DONE("done"),
    APPROVED("approved"),
    CONFIRM("confirm"),
    CANCEL("cancel");

    public static final StatusCompanion Companion = new StatusCompanion(null);
    private final String value;

    public static final class StatusCompanion {
        public StatusCompanion(DefaultConstructorMarker marker) {
        }
    }

    Status(String value) {
        this.value = value;
    }

    public final String getLocaleValue(Resources resource) {
        // The branches depend on declaration order: ordinal 0 is IDLE and gives status_idle, and 5
        // is CANCEL. Reordering the constants changes which text each one shows, and adding a
        // seventh without a branch reaches the throw.
        int ordinal = ordinal();
        if (ordinal == 0) {
            return resource.getString(R.string.status_idle);
        } else if (ordinal == 1) {
            return resource.getString(R.string.status_pending);
        } else if (ordinal == 2) {
            return resource.getString(R.string.status_done);
        } else if (ordinal == 3) {
            return resource.getString(R.string.status_approved);
        } else if (ordinal == 4) {
            return resource.getString(R.string.status_confirm);
        } else if (ordinal == 5) {
            return resource.getString(R.string.status_cancel);
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }

    public final String getValue() {
        return this.value;
    }
}
