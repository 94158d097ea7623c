/*
 * Holds one Review in a single, lazily created instance shared across the process; destroy clears
 * it.
 */
package com.peldenix.swellandroid.ui.reviews

import com.peldenix.swellandroid.Model.Review

class ReviewReplyParam private constructor(){
    var review:Review?=null


    fun destroy(){
        review=null
    }

    private object HOLDER {
        val INSTANCE: ReviewReplyParam= ReviewReplyParam()
    }
    companion object {
        val instance: ReviewReplyParam by lazy { HOLDER.INSTANCE}
    }
}
