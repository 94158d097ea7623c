package com.peldenix.swellandroid.ui.util

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shared helpers of the screens that show and edit a contact or a conversation.
 */
open class DefaultActivity : AppCompatActivity() {

    fun clearInputText(views: Array<TextView>) {
        views.forEach { it.text = "" }
    }

    fun setVisibilityViewElements(views: Array<out View>, visibility: Int) {
        views.forEach { it.visibility = visibility }
    }

    /**
     * Inactive fields can still be tapped (to call or mail) but not typed into.
     */
    fun setTextActive(views: Array<TextView>, active: Boolean) {
        views.forEach {
            it.isFocusable = active
            it.isFocusableInTouchMode = active
            it.isCursorVisible = active
        }
    }

    /**
     * resId is a colour or a drawable resource.
     */
    fun setTextViewBackground(views: Array<TextView>, resId: Int) {
        views.forEach { it.setBackgroundResource(resId) }
    }

    fun composeEmail(addresses: Array<String>) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_EMAIL, addresses)
        startActivity(Intent.createChooser(intent, null))
    }

    fun phoneCall(phone: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }
}
