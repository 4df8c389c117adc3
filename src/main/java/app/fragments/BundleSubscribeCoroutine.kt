package app.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.beldalio.camtelapimanager.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Waits for the call permission and then dials the bundle subscription code
 */
suspend fun BundleFragment.subscribeBundle(context: Context) {
    // This scope is passed so that the wait stops once it is cancelled.
    withContext(Dispatchers.IO) {
        requestBundlePermissionTimeout(this)
    }
    if (callPermissionGranted.get()) {
        //call the service to subscribe the bundle
        //code: *825#
        val ussdCode = "*825#"
        // In a tel: URI, '#' must be sent as "%23". Otherwise it starts the fragment, so "*825#"
        // becomes "tel:*825%23".
        val hash = "#"
        val encodedHash = Uri.encode(hash)
        val uri = StringBuilder("tel:").append(ussdCode.replace(hash, encodedHash)).toString()
        val intent = Intent(Intent.ACTION_CALL, Uri.parse(uri)).apply {
            // This flag is needed when context is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            context.startActivity(intent)
        } catch (se: SecurityException) {
            // Call permission missing: nothing is dialed
        }
    } else {
        Toast.makeText(
            activity,
            getString(R.string.user_call_permission),
            Toast.LENGTH_LONG
        ).show()
    }
}
