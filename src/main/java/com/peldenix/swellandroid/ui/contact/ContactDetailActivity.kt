/*
 * Shows the contact held in FilterForm.instance and lets the user edit and save it. onCreate
 * builds the view model, subscribes to its errors and hides every contact-specific view. onResume
 * then calls fillForm, which reveals only the views the contact has data for and wires their click
 * handlers. The editMode flag is toggled by btnEdit, and while it is set the email and phone views
 * ignore taps and the save button shows. Saving sends the edits through updateContact, stores the
 * returned contact back in FilterForm and refills the screen.
 */
package com.peldenix.swellandroid.ui.contact

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amulyakhare.textdrawable.TextDrawable
import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.Message
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.ViewModel.ContactViewModel
import com.peldenix.swellandroid.ui.filter.FilterForm
import com.peldenix.swellandroid.ui.location.LocationAdapter
import com.peldenix.swellandroid.ui.messages.MessageChatParam
import com.peldenix.swellandroid.ui.util.DefaultActivity

class ContactDetailActivity : DefaultActivity() {

    /**
     * Assigned at the start of onCreate. The save handler in fillForm uses it, so it depends on
     * that assignment having succeeded.
     */
    private lateinit var viewModelContact: ContactViewModel

    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * The click listeners read this field when a tap happens, not when they are created, so
     * toggling it changes the behaviour of listeners that are already attached.
     */
    private var editMode = false

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.activity_contact_detail)
        // Any exception during setup is logged and the screen is left through onBackPressed, which
        // also destroys the shared FilterForm.
        try {
            viewModelContact = ContactViewModel(applicationContext)

            // Show any error reported by the view model
            viewModelContact.errorMessage.observe(this, object : Observer<String> {
                override fun onChanged(t: String?) {
                    Toast.makeText(this@ContactDetailActivity, "Error: $t", Toast.LENGTH_SHORT).show()
                }
            })

            var editTexts : Array<TextView> = arrayOf(
                findViewById(R.id.txtUsername),
                findViewById(R.id.txtEmail),
                findViewById(R.id.txtPhone))
            clearInputText(editTexts)
            // These views start GONE so that fillForm can show only those the contact has data
            // for. txtUsername is not in the list because fillForm always makes it visible.
            var viewElements = arrayOf<View>(
                findViewById(R.id.txtEmail),
                findViewById(R.id.txtPhone),
                findViewById(R.id.lblLocation),
                findViewById(R.id.imgPhone),
                findViewById(R.id.imgEmail),
                findViewById(R.id.imgPhoneDetail),
                findViewById(R.id.imgChat),
                findViewById(R.id.imgEmailDetail)
            )
            setVisibilityViewElements(viewElements, View.GONE)
            // Starts in view mode: the save button is hidden, the top margin is 200 and the fields
            // get the white background.
            editMode(false)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            Log.e("ERROR ", ex.localizedMessage)
            onBackPressed()
        }
    }

    /**
     * Sets the flag, moves viewMain, toggles btnSave and restyles the three fields. For example,
     * editMode(true) gives a top margin of 0, a visible save button and the rounded_edittext
     * background; editMode(false) gives a margin of 200, no save button and a hidden keyboard.
     * Note that color holds either a color resource id or a drawable resource id.
     */
    fun editMode(flag: Boolean) {
        var layoutParams = findViewById<LinearLayout>(R.id.viewMain).layoutParams as ConstraintLayout.LayoutParams
        var color = R.color.colorWhite
        editMode = flag
        // View-mode values are applied first, and the edit branch below overrides them.
        layoutParams.topMargin = 200
        this.findViewById<Button>(R.id.btnSave).visibility=View.GONE
        if (editMode) {
            color = R.drawable.rounded_edittext
            layoutParams.topMargin = 0
            this.findViewById<Button>(R.id.btnSave).visibility=View.VISIBLE
        } else {
            val imm: InputMethodManager? = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm?.hideSoftInputFromWindow(findViewById<LinearLayout>(R.id.viewMain).getWindowToken(), 0)
        }
        // The layout params were changed in place rather than set again, so a new layout pass has
        // to be requested for the margin to take effect.
        findViewById<LinearLayout>(R.id.viewMain).requestLayout()
        var editTexts : Array<TextView> = arrayOf(
            findViewById(R.id.txtUsername),
            findViewById(R.id.txtPhone),
            findViewById(R.id.txtEmail))
        setTextActive(editTexts, editMode)
        editTexts = arrayOf(
            findViewById(R.id.txtUsername),
            findViewById(R.id.txtPhone),
            findViewById(R.id.txtEmail))
        setTextViewBackground(editTexts, color)
    }

    /**
     * Does nothing when FilterForm.instance.contact is null. It runs on every resume and after
     * each successful save, and each run replaces the previous click listeners.
     */
    fun fillForm() {
        var form =  FilterForm.instance

        form.contact?.let {
            contact ->
            var drawable : TextDrawable? = TextDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .fontSize(100)
                .bold()
                .toUpperCase()
                .endConfig()
                .buildRoundRect(
                    contact.inicials,
                    ContextCompat.getColor(this, R.color.colorBackgroundGray), 240)
            // The avatar is a rounded rectangle built from contact.inicials in white bold text on
            // the gray background colour.
            findViewById<ImageView>(R.id.imgUser).setImageDrawable(drawable)
            this.findViewById<EditText>(R.id.txtUsername).setText(contact.name)
            this.findViewById<EditText>(R.id.txtUsername).visibility =View.VISIBLE

            // The email is shown only when it is non-blank after trimming, so an address of "  "
            // keeps the email views hidden.
            if (contact.email != null && !contact.email!!.trim().isNullOrBlank()) {
                var viewElements = arrayOf(
                    findViewById<EditText>(R.id.txtEmail),
                    findViewById<ImageView>(R.id.imgEmail),
                    findViewById<ImageView>(R.id.imgEmailDetail)
                )
                setVisibilityViewElements(viewElements, View.VISIBLE)
                this.findViewById<EditText>(R.id.txtEmail).setText(contact.email!!.trim())
                // The address is captured when the form is filled, so text edited in the field is
                // not used for composing until a save refills the form.
                val email = contact.email!!.trim()
                // As with the phone, a tap in edit mode is meant for editing and composes nothing.
                findViewById<EditText>(R.id.txtEmail).setOnClickListener {
                    if (this.editMode) return@setOnClickListener
                    composeEmail(arrayOf(email)) }
                findViewById<ImageView>(R.id.imgEmailDetail).setOnClickListener {
                    if (this.editMode) return@setOnClickListener
                    composeEmail(arrayOf(email))
                }
                findViewById<ImageView>(R.id.imgEmail).setOnClickListener {
                    if (this.editMode) return@setOnClickListener
                    composeEmail(arrayOf(email))
                }
            }
            // Unlike the email, the phone number is not trimmed before it is displayed or used.
            if (contact.phoneNumber != null && !contact.phoneNumber!!.isBlank()) {
                var viewElements = arrayOf(
                    findViewById<EditText>(R.id.txtPhone),
                    findViewById<ImageView>(R.id.imgPhone),
                    findViewById<ImageView>(R.id.imgPhoneDetail),
                    findViewById<ImageView>(R.id.imgChat)
                )
                setVisibilityViewElements(viewElements, View.VISIBLE)
                // The field shows the number as formatted by PhoneNumberUtils.
                findViewById<EditText>(R.id.txtPhone).setText(PhoneNumberUtils.formatNumber(contact.phoneNumber!!))
                var phone = PhoneNumberUtils.formatNumber(contact.phoneNumber!!)
                Log.i("DEBUG", "$phone ${findViewById<EditText>(R.id.txtPhone).text}")
                // The variable is switched back to the raw stored number, so calls dial
                // contact.phoneNumber rather than the formatted text shown in the field.
                phone = contact.phoneNumber
                findViewById<EditText>(R.id.txtPhone).setOnClickListener {
                    if (this.editMode) return@setOnClickListener
                    phoneCall(phone!!)
                }
                findViewById<ImageView>(R.id.imgPhoneDetail).setOnClickListener {
                    if (this.editMode) return@setOnClickListener
                    phoneCall(phone!!)
                }
                findViewById<ImageView>(R.id.imgPhone).setOnClickListener {
                    if (this.editMode) return@setOnClickListener
                    phoneCall(phone!!)
                }
                // Unlike the call and email views, the chat icon is not checked against editMode
                // and responds in either mode.
                findViewById<ImageView>(R.id.imgChat).setOnClickListener {
                    closeAndOpenChat(contact)
                }
            }
            findViewById<Button>(R.id.btnEdit).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    this@ContactDetailActivity.editMode(!editMode)
                }
            })
            // The handler leaves edit mode first, which also hides the keyboard. A blank field
            // keeps the contact's old value, so emptying the email field leaves contact.email
            // unchanged. The phone text saved here is whatever the field shows, including the
            // PhoneNumberUtils formatting.
            this.findViewById<Button>(R.id.btnSave).setOnClickListener {
                this.editMode(false)
                var txtName = this.findViewById<EditText>(R.id.txtUsername).text.toString()
                if (!txtName.isNullOrBlank())
                    contact.name = txtName
                var email = this.findViewById<EditText>(R.id.txtEmail).text.toString()
                if (!email.isNullOrBlank())
                    contact.email = email
                var phone = this.findViewById<EditText>(R.id.txtPhone).text.toString()
                if (!phone.isNullOrBlank())
                    contact.phoneNumber = phone
                // The contact was already changed in place above, so those changes stay on the
                // object even if the update reports an error.
                viewModelContact.updateContact(contact, applicationContext)
                { contact, error->
                    if (error != null ) {
                        Toast.makeText(this@ContactDetailActivity, "Error : $error", Toast.LENGTH_SHORT).show()
                    } else {
                        // On success, the returned contact replaces the shared one and the screen
                        // is redrawn from it. If there is no error but also no contact, only a
                        // toast is shown.
                        contact?.let{
                            FilterForm.instance.contact = contact
                            fillForm()
                        }?:run {
                            Toast.makeText(this@ContactDetailActivity, "Error on cupdate contact", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            // The location list is filled only when the contact has at least one location, and its
            // label is shown only in that case.
            if (contact.locations!=null && contact.locations!!.size>0) {
                var viewElements = arrayOf<View>(
                    findViewById(R.id.lblLocation)
                )
                setVisibilityViewElements(viewElements, View.VISIBLE)
                viewManager = LinearLayoutManager(this)

                // Inside apply, findViewById is looked up on the RecyclerView itself, whose own id
                // matches, so these calls configure that same list.
                this.findViewById<RecyclerView>(R.id.locationsRecicleView).apply {
                    layoutManager = viewManager
                    val dataset = contact.locations!!.toTypedArray()
                    val viewAdapter = LocationAdapter(dataset, false)
                    viewAdapter.notifyDataSetChanged()
                    findViewById<RecyclerView>(R.id.locationsRecicleView).setHasFixedSize(true)
                    findViewById<RecyclerView>(R.id.locationsRecicleView).adapter = viewAdapter
                }
            }
        }
    }

    /**
     * Finishes this screen and starts no activity itself. The contact is handed on through
     * MessageChatParam.instance as a new Message for the screen that comes next. Unlike
     * onBackPressed, this does not destroy FilterForm.
     */
    fun closeAndOpenChat(contact: Contact) {
        this.finish()
        var form = MessageChatParam.instance
        form.message = Message(null, null, null, false, contact = contact)
    }

    /**
     * fillForm runs before super.onResume on every resume, so the screen is redrawn from whatever
     * contact FilterForm holds at that moment.
     */
    override fun onResume() {
        fillForm()
        super.onResume()
    }

    /**
     * Clears the shared FilterForm before finishing. overridePendingTransition comes after finish
     * so that the navigation animations apply to the exit.
     */
    public override fun onBackPressed() {
        var form = FilterForm.instance
        form.destroy()
        finish()
        overridePendingTransition(
            R.anim.nav_default_enter_anim,
            R.anim.nav_default_exit_anim
        )
    }
}
