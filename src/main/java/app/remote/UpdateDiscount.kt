/*
 * Sends a user's new discount through DiscountUpdateCoroutine on the IO dispatcher inside
 * viewModelScope, suspending the caller until the call returns.
 */
package app.remote

import androidx.lifecycle.viewModelScope
import com.beldalio.camtelapimanager.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun UserListViewModel.updateDiscount(authToken : String, discount : Double, user : User) {
    // The update's result is ignored. loading is cleared only after the call returns.
    viewModelScope.async(Dispatchers.IO) {
        DiscountUpdateCoroutine(authToken, user, discount, null).invokeSuspend(Unit)
    }.await()
    loading = false
}
