package app.remote

import androidx.lifecycle.viewModelScope
import com.beldalio.camtelapimanager.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun UserListViewModel.createUserContinuation(authToken : String, password : String, user : User) {
    val newUserCoroutine = this@createUserContinuation.viewModelScope.async(Dispatchers.IO) {
        CreateUserAsync(authToken, user, password, null).invokeSuspend(Unit)
    }
    val newUser = newUserCoroutine.await()
    if (newUser is User) {
        val currentUserList = users.value
        // If users.value is null, the new user is dropped.
        currentUserList?.add(newUser)
        // Reassigning the list notifies observers, because add() on the held list alone does not.
        users.value = users.value
    }
    loading = false
}
