package com.beldalio.camtelapimanager.activities;

import c.c.b.b.a.x.b;
import c.c.b.b.a.x.c_2;

/**
 * Ignores the initialization status. One shared instance serves every ads setup call.
 */
public final class EmptyInitListener implements c_2 {
    public static final EmptyInitListener instance = new EmptyInitListener();

    @Override
    public final void a(b initializationStatus) {

    }
}
