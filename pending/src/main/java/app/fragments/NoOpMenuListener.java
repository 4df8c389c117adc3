package app.fragments;

import android.view.MenuItem;

/**
 * Handles no item: a returns false for every item and b does nothing.
 */
public final class NoOpMenuListener implements f.b.h.i.g_2.a {
	@Override
	public boolean a(f.b.h.i.g_2 menu, MenuItem item) {
		switch (item.getItemId()) {
			default:
				return false;
		}
	}

	@Override
	public void b(f.b.h.i.g_2 menu) {
	}
}
