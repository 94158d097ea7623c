/*
 * A shared singleton listener that hides whichever view was clicked.
 */
package com.peldenix.swellandroid.ui.messages

import android.view.View

internal object HideOnClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            v!!.visibility = View.GONE
        }
    }
