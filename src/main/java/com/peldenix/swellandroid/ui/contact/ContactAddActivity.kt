/*
 * Lets the user create a contact, or edit the one held in FilterForm, and closes the screen on
 * success. onCreate chooses the mode from whether FilterForm.instance.contact is set, pre-fills
 * the fields in edit mode, and ties the loading overlay to the view model's isLoading flag. A new
 * contact takes its location from the shared ContactParam singleton, which onCreate clears and
 * onResume reads to label the location button. On success the result is written back into
 * FilterForm, and for a new contact also into InviteParam, before finish().
 */
package com.peldenix.swellandroid.ui.contact

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.ViewModel.ContactViewModel
import com.peldenix.swellandroid.ui.filter.FilterForm
import com.peldenix.swellandroid.ui.invite.InviteParam
import com.peldenix.swellandroid.ui.location.LocationActivity

class ContactAddActivity : AppCompatActivity() {

    private lateinit var viewModel: ContactViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // The catch covers only this setup; exceptions thrown later inside click listeners or
        // view-model callbacks are not caught here.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_contact_add)
            viewModel =
                ContactViewModel(SwellContext.appContext)
            // Raised above the form so the overlay covers it while visible; it starts hidden
            // because isLoading is set to false below.
            findViewById<View>(R.id.viewLoading).bringToFront()
            viewModel.isLoading.observe(this, Observer {
                findViewById<View>(R.id.viewLoading).visibility =
                    if (it) View.VISIBLE else View.GONE
            })
            viewModel.isLoading.value = false
            val contact = FilterForm.instance.contact
            // Edit mode hides the location button, so only new contacts get a location from this
            // screen; null fields are skipped and their inputs stay empty.
            if (contact != null) {
                findViewById<Button>(R.id.btnLocation).visibility = View.GONE
                findViewById<TextView>(R.id.lblInvite).text = "Edit Contact"
                findViewById<Button>(R.id.btnAddContact).text = "Update contact"
                contact.name?.let { findViewById<EditText>(R.id.txtName).setText(it) }
                contact.phoneNumber?.let { findViewById<EditText>(R.id.txtPhone).setText(it) }
                contact.email?.let { findViewById<EditText>(R.id.txtEmail).setText(it) }
            }
            // Clears any location left from an earlier visit, so registerContactTo receives null
            // unless a location is chosen after this point.
            ContactParam.instance.destroy()

            findViewById<Button>(R.id.btnLocation).setOnClickListener {
                startActivity(Intent(this, LocationActivity::class.java))
                overridePendingTransition(
                    R.anim.nav_default_pop_enter_anim,
                    R.anim.nav_default_pop_exit_anim
                );
            }
            findViewById<Button>(R.id.btnAddContact).setOnClickListener {
                // Read again at click time rather than reusing the value from onCreate, so the
                // mode follows the current shared state.
                val contact = FilterForm.instance.contact
                if (contact != null) {
                    // The shared contact is changed in place before the call; an empty field is
                    // sent as an empty string, not null.
                    contact.name = findViewById<EditText>(R.id.txtName).text.toString()
                    contact.phoneNumber = findViewById<EditText>(R.id.txtPhone).text.toString()
                    contact.email = findViewById<EditText>(R.id.txtEmail).text.toString()
                    viewModel.updateContact(
                        contact,
                        applicationContext
                    ) { contactUpdated: Contact?, error: String? ->
                        if (error != null) {
                            // An error string wins over any returned contact; a null contact with
                            // no error is also reported as a failure.
                            Toast.makeText(this, "Error : " + error, Toast.LENGTH_SHORT).show()
                        } else {
                            if (contactUpdated != null) {
                                FilterForm.instance.contact = contactUpdated
                                finish()
                            } else {
                                Toast.makeText(this, "Error on create new contact", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    // Stops here so that an edit never also registers a new contact.
                    return@setOnClickListener
                }
                viewModel.registerContactTo(
                    findViewById<EditText>(R.id.txtName).text.toString(),
                    findViewById<EditText>(R.id.txtPhone).text.toString(),
                    findViewById<EditText>(R.id.txtEmail).text.toString(),
                    ContactParam.instance.location,
                    applicationContext
                ) { contactAdded: Contact?, error: String? ->
                    if (error != null) {
                        Toast.makeText(this, "Error : " + error, Toast.LENGTH_SHORT).show()
                    } else {
                        if (contactAdded != null) {
                            // Both shared holders receive the new contact before the activity
                            // closes.
                            FilterForm.instance.contact = contactAdded
                            InviteParam.instance.contact = contactAdded
                            finish()
                        } else {
                            Toast.makeText(this, "Error on create new contact", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Toast.makeText(this, "Error :" + ex.localizedMessage, Toast.LENGTH_SHORT).show()
        }

    }

    override fun onResume() {
        // Runs on first start and on each return, showing the held location's name or falling back
        // to "Location".
        val location = ContactParam.instance.location
        if (location != null) {
            findViewById<Button>(R.id.btnLocation).text = location.name
        } else {
            findViewById<Button>(R.id.btnLocation).text = "Location"
        }
        super.onResume()
    }

}
