package app.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.beldalio.camtelapimanager.R;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shared click listener for the owner screen. index picks the action, and owner must be an
 * OwnerFragment for every index used.
 */
public final class OwnerClickListener implements View.OnClickListener {

	// selects which of the owner screen's buttons this listener serves
	public final int index;
	public final Object owner;

	public OwnerClickListener(int index, Object owner) {
		this.index = index;
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		switch (index) {
			case 0: {
				Bundle bundle = new Bundle();
				bundle.putBoolean("all", true);
				OwnerFragment.openUserList((OwnerFragment)owner, bundle);
				return;
			}
			case 1: {
				FragmentManager fragmentManager = ((OwnerFragment)owner).getParentFragmentManager();
				FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
				Fragment fragment1 = new GatewayListFragment();
				fragmentTransaction2.replace(R.id.main_container, fragment1, null);
				fragmentTransaction2.addToBackStack(null);
				fragmentTransaction2.commit();
				return;
			}
			case 2: {
				// Passes -1L where the timed history buttons pass the picked time.
				TransactionsFragment transactionsFragment = TransactionsFragment.newCashRemovalInstance(false, true, -1L);
				FragmentManager fragmentManager1 = ((OwnerFragment)owner).getParentFragmentManager();
				FragmentTransaction transaction1 = fragmentManager1.beginTransaction();
				transaction1.replace(R.id.main_container, transactionsFragment, null);
				transaction1.addToBackStack(null);
				transaction1.commit();
				return;
			}
			case 3: {
				TransactionsFragment transactionsFragment2 = TransactionsFragment.newCashRemovalInstance(true, false, -1L);
				FragmentManager fragmentManager2 = ((OwnerFragment)owner).getParentFragmentManager();
				FragmentTransaction transaction2 = fragmentManager2.beginTransaction();
				transaction2.replace(R.id.main_container, transactionsFragment2, null);
				transaction2.addToBackStack(null);
				transaction2.commit();
				return;
			}
			// Any index outside 0 to 3 throws a NullPointerException.
			default:
				throw null;
		}
	}
}
