/*
 * Holds a list of users for the UI in LiveData. The list is loaded from one of several service
 * endpoints. loadUsers picks the endpoint from the filter stored by setFilter, so setFilter must
 * be called first for the filter to apply. loadGatewayUsers uses a fixed endpoint. Both go through
 * fetchUsers, which fetches on the IO dispatcher and publishes the result on the main thread.
 */
package app.remote

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldalio.camtelapimanager.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class UserListViewModel : ViewModel() {
    @JvmField
    val users: MutableLiveData<ArrayList<User>> = MutableLiveData()
    var isOwner = false
    var loading = false
    private var kind: String? = null
    private var dealerId: String? = null

    fun fetchUsers(url: String, auth: String) {
        // A call made while a fetch is running is dropped, not queued. So a filter change made
        // during loading needs another loadUsers call afterwards.
        if (loading) return
        loading = true
        viewModelScope.launch(Dispatchers.Main) {
            val fetchedUsers = viewModelScope.async(Dispatchers.IO) {
                // The fetch object's invokeSuspend is called directly with Unit, and its result is
                // cast to ArrayList<User>.
                UsersFetchCoroutine(url, auth, null).invokeSuspend(Unit) as ArrayList<User>
            }
            // LiveData.setValue must run on the main thread, which is why the outer launch uses
            // Dispatchers.Main.
            users.setValue(fetchedUsers.await())
            loading = false
        }
    }

    fun setFilter(kind: String, dealerId: String) {
        this.kind = kind
        this.dealerId = dealerId
    }

    fun loadGatewayUsers(auth: String) {
        fetchUsers("https://service.example/user/gateway_list/", auth)
    }

    fun loadUsers(auth: String) {
        // For example, kind "dealer" with dealerId "42" gives "?dealer=42". A null or unknown kind
        // gives the unfiltered list.
        val url = when (kind) {
            "apis" -> "https://service.example/user/api_list/?apis=true"
            "dealers" -> "https://service.example/user/api_list/?dealers=true"
            "dealer" -> "https://service.example/user/api_list/?dealer=$dealerId"
            "customers" -> "https://service.example/user/api_list/?customers=true"
            else -> "https://service.example/user/api_list/"
        }
        fetchUsers(url, auth)
    }
}
