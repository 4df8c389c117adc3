package app.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.beldalio.camtelapimanager.R;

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
				f.l.b.r fragmentManager = ((OwnerFragment)owner).t();
				f.l.b.a fragmentTransaction2 = new f.l.b.a(fragmentManager);
				Fragment fragment1 = new GatewayListFragment();
				fragmentTransaction2.f(R.id.main_container, fragment1, null);
				fragmentTransaction2.c(null);
				fragmentTransaction2.d();
				return;
			}
			case 2: {
				// Passes -1L where the timed history buttons pass the picked time.
				TransactionsFragment transactionsFragment = TransactionsFragment.newCashRemovalInstance(false, true, -1L);
				f.l.b.r fragmentManager1 = ((OwnerFragment)owner).t();
				f.l.b.a transaction1 = new f.l.b.a(fragmentManager1);
				transaction1.f(R.id.main_container, transactionsFragment, null);
				transaction1.c(null);
				transaction1.d();
				return;
			}
			case 3: {
				TransactionsFragment transactionsFragment2 = TransactionsFragment.newCashRemovalInstance(true, false, -1L);
				f.l.b.r fragmentManager2 = ((OwnerFragment)owner).t();
				f.l.b.a transaction2 = new f.l.b.a(fragmentManager2);
				transaction2.f(R.id.main_container, transactionsFragment2, null);
				transaction2.c(null);
				transaction2.d();
				return;
			}
			// Any index outside 0 to 3 throws a NullPointerException.
			default:
				throw null;
		}
	}
}
