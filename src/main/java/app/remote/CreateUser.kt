/*
 * Adds a new user through the backend. CreateUserAsync runs on the IO dispatcher in viewModelScope
 * while the caller suspends on await, and a returned User is appended to users. loading is cleared
 * whatever came back.
 */
package app.remote

import androidx.lifecycle.viewModelScope
import com.beldalio.camtelapimanager.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun UserListViewModel.createUser(authToken : String, password : String, user : User) {
    val newUser = viewModelScope.async(Dispatchers.IO) {
        CreateUserAsync(authToken, user, password, null).invokeSuspend(Unit)
    }.await()
    if (newUser is User) {
        // If users.value is null, the new user is dropped.
        users.value?.add(newUser)
        // Reassigning the list notifies observers, because add() on the held list alone does not.
        users.value = users.value
    }
    loading = false
}
