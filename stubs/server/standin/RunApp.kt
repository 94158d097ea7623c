package standin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.peldenix.swellandroid.MainActivity
import com.peldenix.swellandroid.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Not a test: the README's "start the app" command. Against the stand-in server, starts the app as
 * Android does (the App from the manifest, then MainActivity) under Robolectric, signs in on the
 * login screen and prints what the screen it reaches shows.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        // Uses the stand-in started by the README's server command, or starts one here.
        try { StandInServer.start() } catch (e: java.net.BindException) { }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.txtLoginUsername).setText(System.getProperty("run.username") ?: "demo@swell.test")
        activity.findViewById<EditText>(R.id.txtLoginPassword).setText(System.getProperty("run.password") ?: "demo1234")
        activity.findViewById<View>(R.id.btnLogin).performClick()
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end && ShadowToast.getTextOfLatestToast() == null &&
            activity.findViewById<TextView>(R.id.txtTitleActionBar)?.text.isNullOrEmpty()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        ShadowToast.getTextOfLatestToast()?.let { println("Message: $it") }
        activity.supportActionBar?.customView?.findViewById<TextView>(R.id.txtTitleActionBar)?.let { println("Title: ${it.text}") }
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
