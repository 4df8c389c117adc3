package app.fragments;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Handles no item: onMenuItemSelected returns false for every item and onMenuModeChange does nothing.
 */
public final class NoOpMenuListener implements MenuBuilder.Callback {
	@Override
	public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
		switch (item.getItemId()) {
			default:
				return false;
		}
	}

	@Override
	public void onMenuModeChange(MenuBuilder menu) {
	}
}
