/*
 * Shows a two-page walkthrough on copying and pasting chat messages, then closes itself. The pages
 * are built in display order and handed, with the layout's root view, to a PaperOnboardingEngine.
 * A right-out listener calls finish when the user swipes past the final page.
 */
package com.peldenix.swellandroid.ui.messages

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.peldenix.swellandroid.R
import com.ramotion.paperonboarding.PaperOnboardingEngine
import com.ramotion.paperonboarding.PaperOnboardingPage
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener

class MessageChatOnboardingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_messages_chat_onboarding)

        val elements = ArrayList<PaperOnboardingPage>()

        val scr1 = PaperOnboardingPage("Hold to Copy",
                "Hold a text message to copy it",
                Color.parseColor("#FFFFFF"),
                R.drawable.img_obnboarding_message_chat_copy,
                R.drawable.onboarding_pager_round_icon)

        val scr2 = PaperOnboardingPage("Tap to paste",
                "Tap on the text field twice to paste your message.",
                Color.parseColor("#FFFFFF"),
                R.drawable.img_obnboarding_message_chat_paste,
                R.drawable.onboarding_pager_round_icon)

        // Insertion order is page order, so the copy tip is shown before the paste tip.
        elements.add(scr1)
        elements.add(scr2)

        val onboardingEngine = PaperOnboardingEngine(findViewById<View>(R.id.onboardingRootView), elements, applicationContext)

        onboardingEngine.setOnRightOutListener(object : PaperOnboardingOnRightOutListener {

            // Fires when the user swipes onward from the last page, which ends the walkthrough.
            override fun onRightOut() {
                finish()
            }
        })
    }
}
