/*
 * Checks that Role names are looked up regardless of case, with unknown names giving NONE, and
 * that each Status shows its own string resource.
 */
package com.beldalio.camtelapimanager.model

import org.robolectric.RuntimeEnvironment
import com.beldalio.camtelapimanager.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoleStatusTest {
    @Test
    fun roleLookupIgnoresCaseAndMapsUnknownToNone() {
        assertEquals(Role.ADMIN, Role.Companion.fromValue("ADMIN"))
        assertEquals(Role.DEALER, Role.get("Dealer"))
        assertEquals(Role.SUPERVISOR, Role.get("supervisor"))
        assertEquals(Role.NONE, Role.get("none"))
        assertEquals(Role.NONE, Role.Companion.fromValue("boss"))
        // Every role must come back unchanged from a lookup of its own value.
        Role.values().forEach { assertEquals(it, Role.get(it.value)) }
    }

    @Test
    fun statusShowsItsOwnLabel() {
        val res = RuntimeEnvironment.getApplication().resources
        mapOf(
            Status.IDLE to R.string.status_idle, Status.PENDING to R.string.status_pending,
            Status.DONE to R.string.status_done, Status.APPROVED to R.string.status_approved,
            Status.CONFIRM to R.string.status_confirm, Status.CANCEL to R.string.status_cancel
        ).forEach { (status, id) -> assertEquals(res.getString(id), status.getLocaleValue(res)) }
        // Six distinct labels catch two statuses sharing one resource.
        assertEquals(6, Status.values().map { it.getLocaleValue(res) }.toSet().size)
    }
}
