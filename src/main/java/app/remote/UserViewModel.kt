/*
 * Holds the current User in LiveData, fetched through getUserInfoAsync on the IO dispatcher.
 * loadUser always fetches. updateUser reuses the cached value unless refreshView is true, and it
 * ignores calls made while its own fetch is running.
 */
package app.remote

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldalio.camtelapimanager.model.User
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class UserViewModel : ViewModel() {
    @JvmField
    val user: MutableLiveData<User?> = MutableLiveData()
    private var loading = false

    /**
     * getUserInfoAsync makes a blocking network call, so it runs on Dispatchers.IO rather than on
     * the main thread.
     */
    private fun fetchUser(auth: String): Deferred<User?> =
        viewModelScope.async(Dispatchers.IO) {
            getUserInfoAsync(auth)
        }

    fun loadUser(auth: String) {
        viewModelScope.launch(Dispatchers.Main) {
            user.value = fetchUser(auth).await()
        }
    }

    fun updateUser(auth: String, refreshView: Boolean) {
        if (!refreshView && user.getValue() != null) {
            // Assigning the same value again re-notifies observers without a network request.
            user.value = user.value
            return
        }
        if (loading) return
        loading = true
        viewModelScope.launch(Dispatchers.Main) {
            val authWithoutLineFeed = auth.replace("\n", "").replace("\r", "")
            val updated = fetchUser(authWithoutLineFeed).await()
            // The flag is cleared before publishing. Observers then run synchronously inside
            // setValue, and any updateUser call they make is not dropped.
            loading = false
            user.value = updated
        }
    }
}
