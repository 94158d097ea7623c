/*
 * Receives the result of a status change started by ArchiveToggleClickListener and shows a toast.
 * On success it updates the screen and the shared message, reaching the activity through the
 * listener it holds.
 */
package com.peldenix.swellandroid.ui.messages

import android.widget.Toast
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.Model.Status
import com.peldenix.swellandroid.Util.SwellContext

internal class ArchiveToggleResultCallback(
            val newStatus: Status,
            val message: Message,
            val outer: ArchiveToggleClickListener
        ) : (Boolean, String?) -> Unit {
            override fun invoke(ok: Boolean, errorMessage: String?) {
                var mensaje = errorMessage
                // A supplied error text wins even when ok is true. Otherwise the text follows the
                // outcome: for example, ok with newStatus Close gives "Message archived", and not
                // ok gives the generic problem text.
                if (mensaje == null)
                    if (ok) {
                        if (newStatus != Status.Open)
                            mensaje = "Message archived"
                        else
                            mensaje = "Message opened"
                    } else
                        mensaje = "Problem ocurred!"
                Toast.makeText(SwellContext.appContext, mensaje, Toast.LENGTH_SHORT).show()
                // A failed change leaves the screen and the status as they were.
                if (!ok) return

                // message.status still holds the old value here. A message that was Open, and is
                // now closed, finishes the activity. A message that was not open keeps the screen
                // and relabels the archive button with the new status value.
                if (message.status == Status.Open.value)
                    outer.activity.finish()
                else
                    outer.activity.setArchiveButtonLabel(newStatus.value)


                // Written after the check above.
                message.status = newStatus.value
            }
        }
