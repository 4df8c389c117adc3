/*
 * Routes taps on the owner screen's buttons to the next screen. The index given at construction
 * picks a branch, and each branch replaces the main container with a user list, the gateway list
 * or a transactions screen. Each branch adds to the back stack, so Back returns to the owner
 * screen.
 */
package app.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.beldalio.camtelapimanager.R;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shared click listener for the owner screen. index picks the action.
 */
public final class OwnerClickListener implements View.OnClickListener {

	// selects which of the owner screen's buttons this listener serves
	public final int index;
	/**
	 * Supplies the parent fragment manager for each transaction, and for index 0 is passed on to
	 * the shared user list opener.
	 */
	public final OwnerFragment owner;

	public OwnerClickListener(int index, OwnerFragment owner) {
		this.index = index;
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		switch (index) {
			case 0: {
				Bundle bundle = new Bundle();
				bundle.putBoolean("all", true);
				OwnerFragment.openUserList(owner, bundle);
				return;
			}
			case 1: {
				FragmentManager fragmentManager = owner.getParentFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				Fragment fragment = new GatewayListFragment();
				transaction.replace(R.id.main_container, fragment, null);
				transaction.addToBackStack(null);
				transaction.commit();
				return;
			}
			case 2: {
				// Index 2 (history) asks for flags false, true and index 3 (cash history) swaps
				// them to true, false; both pass -1 as the time, where the timed buttons pass a
				// picked time.
				TransactionsFragment transactionsFragment = TransactionsFragment.newCashRemovalInstance(false, true, -1L);
				FragmentManager fragmentManager = owner.getParentFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.main_container, transactionsFragment, null);
				transaction.addToBackStack(null);
				transaction.commit();
				return;
			}
			case 3: {
				TransactionsFragment transactionsFragment = TransactionsFragment.newCashRemovalInstance(true, false, -1L);
				FragmentManager fragmentManager = owner.getParentFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.main_container, transactionsFragment, null);
				transaction.addToBackStack(null);
				transaction.commit();
				return;
			}
			default:
				throw null;
		}
	}
}
