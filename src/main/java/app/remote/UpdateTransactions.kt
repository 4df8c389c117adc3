/*
 * Fetches the transactions at url with the auth token on the IO dispatcher, then posts the awaited
 * list to transactions from the caller's context.
 */
package app.remote

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import com.beldalio.camtelapimanager.model.Transaction

suspend fun TransactionViewModel.updateTransactions(url : String, authToken :  String) {
    // A result that is not an ArrayList throws ClassCastException at await, so neither
    // transactions nor isTransferring changes.
    transactions.value = viewModelScope.async(Dispatchers.IO){
        GetTransactionsAsync(authToken, url, null).invokeSuspend(Unit) as ArrayList<Transaction>
    }.await()
    // isTransferring is cleared only after the fetched list has been posted.
    isTransferring = false
}
