/*
 * Fetches the bundle list off the main thread and posts it to bundles; isLoading turns overlapping
 * refresh calls into no-ops.
 */
package app.remote

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldalio.camtelapimanager.model.InternetBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class BundleViewModel : ViewModel() {
    var isLoading = false
        private set

    @JvmField
    val bundles = MutableLiveData<ArrayList<InternetBundle>>()
    fun updateBundles() {
        if (isLoading) return
        isLoading = true
        viewModelScope.launch(Dispatchers.Main) {
            bundles.value = viewModelScope.async(Dispatchers.IO) {
                GetBundlesAsync(null).invokeSuspend(Unit) as ArrayList<InternetBundle>
            }.await()
            // Reset only after bundles is set, so a new load can start once the list is published.
            isLoading = false
        }
    }
}
