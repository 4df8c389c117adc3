/*
 * Creates a money transfer, then polls it until it is approved, cancelled or runs out of attempts,
 * and publishes the outcome through transactionResult. makeTransfer runs each network call on the
 * IO dispatcher through fetchTransactionAsync and handles the replies in a main-thread coroutine.
 * Along the way it posts EventBus messages when the transfer is created and when its status
 * changes. An approved guest transfer goes through a second polling phase against a guest endpoint
 * before it counts. updateTransaction and cancelTransaction also write into transactionResult, so
 * observers see whichever call finished last.
 */
package app.remote

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dialer.MessageEvent
import app.dialer.AppLog
import app.fragments.ApiFragment
import com.beldalio.camtelapimanager.model.Status
import com.beldalio.camtelapimanager.model.Transaction
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class TransactionViewModel : ViewModel() {
    val transactions = MutableLiveData<ArrayList<Transaction>>()
    /**
     * Holds the approved transaction, or null when a transfer ends without approval, or whatever
     * updateTransaction and cancelTransaction fetch.
     */
    val transactionResult = MutableLiveData<Transaction?>()
    /**
     * Blocks overlapping makeTransfer runs; both normal exits of its coroutine set it back to
     * false.
     */
    var isTransferring = false
    @JvmField
    var currentTransaction : Transaction? = null
    fun makeTransfer(guest : Boolean, auth : String, amount : Int,  phone : String, cashRemoval : Boolean) {
        if (isTransferring) return
        isTransferring = true
        viewModelScope.launch(Dispatchers.Main) {
            val transaction = viewModelScope.async(Dispatchers.IO) {
                MakeTransferAsync(auth, amount,phone, cashRemoval, "https://transfer-api.example/transaction/", null).invokeSuspend(Unit) as Transaction?
            }.await()
            currentTransaction = transaction
            // A null creation result ends the run without touching transactionResult.
            if (transaction !is Transaction) {
                isTransferring = false
                return@launch
            }
            EventBus.getDefault().post(MessageEvent(ApiFragment.TRANSFER_COMPLETE, transaction))
            val url = "https://transfer-api.example/transaction/${transaction.id}"
            var success = false
            var gotConfirm = false
            var gotPending = false
            var checkGuest = false
            // Starts at 1, so after the sixth poll it reaches 7 and the loop ends.
            var counter = 1
            // Poll the transaction every 5 seconds, at most 6 times
            loop@ while(true) {
                // The wait comes before each fetch, so the first poll happens 5 seconds after
                // creation.
                delay(5000)
                val polled = fetchTransactionAsync(this@TransactionViewModel, url, auth).await()
                // A null poll sends no event and only counts toward the limit.
                if (polled is Transaction) {
                    if (polled.status == Status.APPROVED) {
                        // For a guest, approval here is not final; the guest endpoint is checked
                        // next.
                        if(guest) {
                            checkGuest = true
                            break@loop
                        } else {
                            transactionResult.value = polled
                            success = true
                            break@loop
                        }
                    } else if (polled.status == Status.CONFIRM && !gotConfirm) {
                        EventBus.getDefault().post(MessageEvent(ApiFragment.POLL_COMPLETE, polled))
                        gotConfirm = true
                    } else if (polled.status == Status.PENDING && !gotPending) {
                        EventBus.getDefault().post(MessageEvent(ApiFragment.POLL_COMPLETE, polled))
                        gotPending = true
                    }
                    // A cancel posts its event and stops polling while success stays false, so
                    // transactionResult becomes null.
                    if (polled.status == Status.CANCEL) {
                        EventBus.getDefault().post(MessageEvent(ApiFragment.POLL_COMPLETE, polled))
                        break@loop
                    }
                }
                counter++
                if (counter > 6) {
                    break@loop
                }
            }
            // Runs at most six polls of the guest endpoint, 5 seconds apart, and accepts only an
            // APPROVED reply.
            if (checkGuest) {
                val guestUrl = "https://transfer-api.example/transaction/guest/"
                val guestCheckTimeout = 6
                var guestCheckCounter = 1
                delay(5000)
                var guestPolled = fetchTransactionAsync(this@TransactionViewModel, guestUrl, auth).await()

                while(true){
                    if (guestPolled is Transaction&& guestPolled.status == Status.APPROVED) {
                        transactionResult.value = guestPolled
                        success = true
                        break
                    }
                    guestCheckCounter++
                    if (guestCheckCounter > guestCheckTimeout) {
                        break
                    }
                    else {
                        delay(5000)
                        guestPolled = fetchTransactionAsync(this@TransactionViewModel, guestUrl, auth).await()
                    }
                }
            }
            // Every path without approval (timeout, cancel or a failed guest check) publishes null
            // so observers learn the transfer ended.
            if (!success)
                transactionResult.value = null
            isTransferring = false
        }
    }
    /**
     * Publishes the result of one fetch, null included, and does not check isTransferring.
     */
    fun updateTransaction(authToken :  String, url : String) {
        AppLog.logDebug("nnb", "url: " + url)
        viewModelScope.launch(Dispatchers.Main) {
            transactionResult.value = fetchTransactionAsync(this@TransactionViewModel, url, authToken).await()
        }
    }
    fun updateTransactionById(auth :  String, id : Long) {
        updateTransaction(auth, "https://transfer-api.example/transaction/$id")
    }
    /**
     * Publishes the reply to the cancel request, null included, into transactionResult.
     */
    fun cancelTransaction(auth :  String, id : Long) {
        AppLog.logDebug("nnb", "id: " + id)
        viewModelScope.launch(Dispatchers.Main) {
            transactionResult.value = viewModelScope.async(Dispatchers.IO) {
                CancelTransactionAsync(this@TransactionViewModel, id, auth, null).invokeSuspend(Unit) as Transaction?
            }.await()
        }
    }
    companion object {
            /**
             * Starts the fetch in the given model's viewModelScope on IO and returns the Deferred,
             * so main-thread callers can await it and the fetch is cancelled along with the model.
             */
            fun fetchTransactionAsync(transactionViewModel : TransactionViewModel, url : String, authToken : String): Deferred<Transaction?> {
            return transactionViewModel.viewModelScope.async(Dispatchers.IO) {
                GetTransactionAsync(transactionViewModel ,authToken, url, null).invokeSuspend(Unit) as Transaction?
            }
        }
    }

}
