/*
 * Does nothing on click, so a dialog button using it only dismisses.
 */
package app.dialogs

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
