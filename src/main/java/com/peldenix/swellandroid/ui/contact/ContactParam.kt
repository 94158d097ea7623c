/*
 * Process-wide holder, created lazily once, for the location chosen for a new contact.
 */
package com.peldenix.swellandroid.ui.contact

import com.peldenix.swellandroid.Model.Location

class ContactParam private constructor() {

    var location: Location? = null

    companion object {
        val instance: ContactParam by lazy { HOLDER.INSTANCE }
    }
    private object HOLDER {
        val INSTANCE = ContactParam()
    }
    /**
     * Forgets the chosen location.
     */
    fun destroy() {
        location = null
    }
}
