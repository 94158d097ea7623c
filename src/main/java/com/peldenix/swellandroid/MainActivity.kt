/*
 * Shows a login screen and, once the view model reports authentication, swaps in the main tabbed
 * layout with a custom action bar. LoginViewModel drives the screen through three LiveData
 * streams: isLoading toggles the spinner and logo, isAuthenticated rebuilds the content view, and
 * errorMessage shows toasts. The "logoff" intent extra is negated and passed as the view model's
 * second constructor argument. After sign-in, the team stream fills the bar title, and tapping the
 * bar opens TeamActivity or InviteActivity with the same pop animation.
 */
package com.peldenix.swellandroid

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.Util.Utils
import com.peldenix.swellandroid.ViewModel.CurrentUser
import com.peldenix.swellandroid.ViewModel.LoginViewModel
import com.peldenix.swellandroid.ui.invite.InviteActivity
import com.peldenix.swellandroid.ui.team.TeamActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OneSignal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SwellContext.setContext(this)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        // A missing extra reads as false, so the view model gets true unless the launcher
        // explicitly passed logoff=true.
        val logoff =  intent.getBooleanExtra("logoff", false)
        viewModel = LoginViewModel(applicationContext, !logoff)
        // Both the spinner and the logo start hidden and stay hidden until isLoading first emits.
        findViewById<View>(R.id.viewLoading).visibility = View.GONE
        findViewById<ImageView>(R.id.imgLogoLogin).visibility = findViewById<View>(R.id.viewLoading).visibility
        viewModel.isLoading.observe(this, Observer { isLoading ->
            GlobalScope.launch(Dispatchers.Main) {
                // The logo copies the spinner's visibility, so the two always show and hide
                // together.
                findViewById<View>(R.id.viewLoading).visibility = if (isLoading) View.VISIBLE else View.GONE
                findViewById<ImageView>(R.id.imgLogoLogin).visibility = findViewById<View>(R.id.viewLoading).visibility
            }
        })
        viewModel.isAuthenticated.observe(this, Observer { isAuthenticated ->
            GlobalScope.launch(Dispatchers.Main) {
                // This runs on every authentication change, and the safe call tolerates a layout
                // without this view.
                findViewById<TextView>(R.id.txtTitleActionBar)?.text = ""
                if (isAuthenticated) {
                    // Replacing the content view discards the login views. Every lookup after this
                    // point resolves against activity_main and the custom bar set just below.
                    setContentView(R.layout.activity_main)
                    supportActionBar?.apply {
                        setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
                        setCustomView(R.layout.swell_custom_bar)
                        setBackgroundDrawable(ColorDrawable(Color.parseColor("#FFFFFF")))
                        show()

                        // The team observer is registered only in the authenticated branch and is
                        // bound to this activity's lifecycle.
                        CurrentUser.team.observe(this@MainActivity, Observer { teamElement ->
                            try {
                                // When the team is null and a user exists, the user is sent to
                                // TeamActivity. When the team is null and there is no user,
                                // nothing happens.
                                if (teamElement != null) {
                                    findViewById<TextView>(R.id.txtTitleActionBar)?.text = teamElement.team
                                } else if (CurrentUser.user != null) {
                                    // A logout also clears the team; only a signed-in user is asked.
                                    Toast.makeText(applicationContext, "choose your team", Toast.LENGTH_SHORT)
                                        .show()
                                    openChangeTeam()
                                }
                            } catch (e: Exception) {
                                // Exceptions raised while setting the title are logged and
                                // swallowed, so the observer stays attached.
                                Log.e("Error", e.localizedMessage)
                            }
                        })
                    }

                    // Unlike the earlier lookup, this one is not null-safe, so the view must exist
                    // once the main layout and custom bar are in place.
                    findViewById<TextView>(R.id.txtTitleActionBar).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            openChangeTeam()
                        }
                    })

                    // The title, the drop arrow and the logo all lead to the same team picker.
                    findViewById<ImageView>(R.id.imgDrop).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            openChangeTeam()
                        }
                    })

                    findViewById<ImageView>(R.id.imgLogoSwell).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            openChangeTeam()
                        }
                    })

                    findViewById<ImageView>(R.id.imgInvite).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                           openInvite()
                        }
                    })

                    // This has to follow the layout swap, because nav_host_fragment only exists in
                    // activity_main.
                    findViewById<BottomNavigationView>(R.id.nav_view)
                        .setupWithNavController(findNavController(R.id.nav_host_fragment))
                }
            }
        })



        viewModel.errorMessage.observe(this, Observer { errorMessage ->
            GlobalScope.launch(Dispatchers.Main) {
                // Each emitted message becomes its own short toast.
                Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_SHORT).show()
            }
        })

        findViewById<Button>(R.id.btnLogin).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    // The raw field text is passed as typed, with no trimming or empty-field check
                    // here.
                    viewModel.requestLoginWith(
                        findViewById<EditText>(R.id.txtLoginUsername).text.toString(),
                        findViewById<EditText>(R.id.txtLoginPassword).text.toString()
                    )
                    // The keyboard is hidden only after the request call returns. If the request
                    // throws, the keyboard stays up and the stack trace is only printed.
                    Utils.hideSoftKeyBoard(this@MainActivity, v!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * This activity is not finished, so pressing back from the team picker returns here.
     */
    fun openChangeTeam() {
        val intent = Intent(this, TeamActivity::class.java)
        this.startActivity(intent)
        // This has to come right after startActivity for the animation to apply to that
        // transition.
        overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
    }

    /**
     * This mirrors openChangeTeam, opening InviteActivity with the same animation and keeping this
     * activity on the back stack.
     */
    fun openInvite() {
        val intent = Intent(this, InviteActivity::class.java)
        this.startActivity(intent)
        overridePendingTransition(R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
    }

}
