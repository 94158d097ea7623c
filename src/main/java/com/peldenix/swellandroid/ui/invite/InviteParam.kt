/*
 * Keeps the contact for an invite in one shared InviteParam.instance so that screens can pass it
 * along, and destroy resets it to null.
 */
package com.peldenix.swellandroid.ui.invite

import com.peldenix.swellandroid.Model.Contact

class InviteParam private constructor() {

    /*
        Implements a singleton object without boilerplate code
    */
    private object HOLDER {
        val instance = InviteParam()
    }
    companion object {
        val instance: InviteParam by lazy { HOLDER.instance }
    }

    var contact: Contact? = null

    fun destroy() {
        contact = null
    }

}
