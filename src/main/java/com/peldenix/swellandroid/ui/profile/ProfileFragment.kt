/*
 * Shows and edits the signed-in user's profile. The fragment inflates its layout and asks
 * ProfileViewModel to load the profile. It then copies that view model's LiveData into the views:
 * the loading flag, error text, name, email and photo address. Tapping the image opens an image
 * picker. onActivityResult stores the picked file's bytes, name and type in the file field, then
 * sends the same address to a cropper. The crop result comes back to onActivityResult and is
 * uploaded under the picked file's name and type, so the pick must finish before the crop. Logout
 * runs the push view model's logoff, then the login view model's logOff, and only then may restart
 * MainActivity.
 */
package com.peldenix.swellandroid.ui.profile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.peldenix.swellandroid.MainActivity
import com.peldenix.swellandroid.Model.FileUpload
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.ViewModel.LoginViewModel
import com.peldenix.swellandroid.ViewModel.ProfileViewModel
import com.peldenix.swellandroid.ViewModel.PushViewModel
import com.mikhaellopez.circularimageview.CircularImageView
import com.theartofdev.edmodo.cropper.CropImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ProfileFragment : Fragment() {

    /**
     * viewModelProfile comes from ViewModelProviders and is scoped to this fragment. The push and
     * login view models are built directly from a context.
     */
    private lateinit var viewModelProfile: ProfileViewModel
    private lateinit var viewModelPush: PushViewModel
    private lateinit var viewModelLogin: LoginViewModel

    /**
     * Carries the picked image's bytes, name and type from the pick result to the crop result. The
     * crop step then replaces it, with null if no name was read at pick time.
     */
    private var file: FileUpload? = null

    companion object {
        /**
         * Tags the picker request so onActivityResult can tell its result apart from the cropper's
         * own request code.
         */
        private val IMAGE_PICK_CODE = 999
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_profile, container, false)

        var appVersion = root.findViewById<TextView>(R.id.lblVersion)
        appVersion.text = "Version: 1.2.49"

        viewModelProfile = ViewModelProviders.of(this).get(ProfileViewModel::class.java)

        // Both lateinit push and login fields are assigned only here, so the logout handler below
        // depends on a parent fragment that has a context.
        this.parentFragment?.context?.let {
            viewModelPush = PushViewModel(it)
            viewModelLogin = LoginViewModel(it, false)
        }

        // All loading and listener wiring happens only while an activity is attached. In the
        // handlers below, `it` is that activity unless an inner lambda shadows it.
        this.activity?.let {
            // The load is requested before the observers are added. LiveData hands its latest
            // value to an observer added while the view is started, so a value set early is still
            // shown.
            viewModelProfile.getUserProfile(it)

            // The overlay is shown for true and set to GONE for false, so it takes no layout space
            // while hidden.
            viewModelProfile.isLoading.observe(viewLifecycleOwner, object : Observer<Boolean> {
                override fun onChanged(t: Boolean?) {
                    GlobalScope.launch(Dispatchers.Main) {
                        val loadingAlert = root.findViewById<View>(R.id.profileLoading)
                        if (t!!) {
                            loadingAlert.visibility = View.VISIBLE
                        } else {
                            loadingAlert.visibility = View.GONE
                        }
                    }
                }
            })

            // Each error string posted by the view model becomes a short toast on the activity.
            viewModelProfile.errorMessage.observe(viewLifecycleOwner, object : Observer<String> {
                override fun onChanged(message: String?) {
                    GlobalScope.launch(Dispatchers.Main) {
                        Toast.makeText(it, message, Toast.LENGTH_SHORT).show()
                    }
                }
            })

            viewModelProfile.name.observe(viewLifecycleOwner, object : Observer<String> {
                override fun onChanged(t: String?) {
                    root.findViewById<EditText>(R.id.txtProfileName).setText(t)
                }
            })
            viewModelProfile.email.observe(viewLifecycleOwner, object : Observer<String> {
                override fun onChanged(t: String?) {
                    root.findViewById<EditText>(R.id.txtProfileEmail).setText(t)
                }
            })

            // A null or empty address is skipped, so the image keeps what it showed before.
            viewModelProfile.photoURL.observe(viewLifecycleOwner, object : Observer<String> {
                override fun onChanged(t: String?) {
                    if (!t.isNullOrEmpty()) {
                        Glide.with(this@ProfileFragment)
                            .load(t)
                            .into(root.findViewById<CircularImageView>(R.id.imgProfile))
                    }
                }
            })
            // The picker accepts any type but adds EXTRA_MIME_TYPES, so pickers that honour that
            // extra offer images only. The result returns to onActivityResult tagged with
            // IMAGE_PICK_CODE.
            root.findViewById<CircularImageView>(R.id.imgProfile).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    val galleryIntent = Intent(Intent.ACTION_PICK)
                    galleryIntent.type = "*/*"
                    galleryIntent.putExtra(
                        Intent.EXTRA_MIME_TYPES, arrayOf<String>(
                            "image/*"
                        )
                    )
                    startActivityForResult(galleryIntent, IMAGE_PICK_CODE)
                }
            })
            // A long press builds a text report that includes the token from a new PushViewModel
            // and offers it through an email chooser. Returning true consumes the press, so the
            // click listener does not also open the picker.
            root.findViewById<CircularImageView>(R.id.imgProfile).setOnLongClickListener(object :
                View.OnLongClickListener {
                override fun onLongClick(view: View?): Boolean {
                    val pushViewModel = PushViewModel(view!!.context)
                    val message: String =
                        "Version: 1.2.49\nCode version: 75\nDevice token: ${pushViewModel.getToken()}\n"

                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "message/rfc822"
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("debug@mail.example"))
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Swell Debug Info")
                    intent.putExtra(Intent.EXTRA_TEXT, message)
                    // When no app can take the chooser intent, a toast is shown instead of letting
                    // the exception escape.
                    try {
                        startActivity(Intent.createChooser(intent, "Send mail..."))
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(
                            view.context,
                            "There are no email clients installed.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return true;
                }
            })
            // The edit icon triggers the image's own click listener, so both open the same picker.
            root.findViewById<ImageView>(R.id.imgEdit).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    root.findViewById<CircularImageView>(R.id.imgProfile).performClick()
                }
            })
            // Each press builds a new dialog with three password fields in a vertical layout. The
            // fields are read only when Update is pressed and go unchanged to updatePassword. This
            // code does not compare the new and confirm values.
            root.findViewById<Button>(R.id.btnProfileUpdate).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    try {
                        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(it)
                        val ll = LinearLayout(it)
                        ll.orientation = LinearLayout.VERTICAL

                        val etOldPassword = EditText(it)
                        etOldPassword.hint = "Old Password"
                        etOldPassword.inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        ll.addView(etOldPassword)

                        val etNewPassword = EditText(it)
                        etNewPassword.hint = "New Password"
                        etNewPassword.inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        ll.addView(etNewPassword)

                        val etConfirmNewPassword = EditText(it)
                        etConfirmNewPassword.hint = "Confirm Password"
                        etConfirmNewPassword.inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        ll.addView(etConfirmNewPassword)

                        // Set up the dialog to use the LinearLayout we've defined as its view
                        // instead of the default view
                        alertDialog.setMessage("")
                        alertDialog.setTitle("Update Password")
                        alertDialog.setView(ll)

                        alertDialog.setPositiveButton("Update",
                            DialogInterface.OnClickListener { dialog, which ->
                                viewModelProfile.updatePassword(
                                    etOldPassword.text.toString(),
                                    etNewPassword.text.toString(),
                                    etConfirmNewPassword.text.toString(),
                                    it
                                )
                            })
                        // Cancel adds no action beyond the dialog's usual dismissal.
                        alertDialog.setNegativeButton("Cancel",
                            DialogInterface.OnClickListener { dialog, which ->
                            })
                        alertDialog.show()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
            try {
                root.findViewById<Button>(R.id.btnProfileLogout).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The two logouts are nested callbacks, so the login logOff starts only
                        // after the push logoff completes. MainActivity starts only when logOff
                        // reports true, with a "logoff" extra set to true. FLAG_ACTIVITY_CLEAR_TOP
                        // removes activities above an existing MainActivity in the task.
                        viewModelPush.logoff({
                            viewModelLogin.logOff({
                                if (it) {
                                    val intent = Intent(root.getContext(), MainActivity::class.java)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    val bundle =
                                        Bundle()
                                    bundle.putBoolean("logoff", true)
                                    intent.putExtras(bundle)
                                    startActivity(intent)
                                }
                            })
                        })

                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("ERROR", e.getLocalizedMessage())
            }
        }

        return root
    }

    /**
     * Serves two rounds in turn: first the picker result tagged IMAGE_PICK_CODE, then the
     * cropper's result tagged CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = this.activity!!
        val contentResolver: ContentResolver = activity.contentResolver

        // The whole picked stream is read into memory. file is set only when DocumentFile yields a
        // display name. The type string is built by interpolation, so a null MIME type becomes the
        // text "null".
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {
            data?.data?.let { uri ->
                contentResolver.openInputStream(uri)?.buffered()?.use { stream ->
                    val bytes = stream.readBytes()
                    this.context?.let { context ->
                        DocumentFile.fromSingleUri(context, uri)?.let { documentFile ->
                            documentFile.name?.let { name ->
                                val type = "${contentResolver.getType(uri)}"
                                file = FileUpload(bytes, name, type)
                            }
                        }
                    }
                }
                // The cropper starts even when reading the bytes or name fails, so the crop round
                // can run with file still unset.
                this.context?.let {
                    Log.e("requestCode", " URI 1 > ${uri}")
                    // The crop output is limited to between 100 and 1000 pixels per side. Starting
                    // the crop from this fragment sends its result back here rather than to the
                    // activity.
                    CropImage.activity(uri)
                        .setMinCropResultSize(100, 100)
                        .setMaxCropResultSize(1000, 1000)
                        .start(it, this)
                } ?: run {
                    Log.e("Context ELSE", "CROP")
                }
            } ?: run {
                Log.e("Context ELSE", "CROP")
            }
        }
        Log.e("resultCode", "requestCode > ${requestCode}")

        // CropImage.getActivityResult unpacks the cropper's result from data. On success the
        // cropped image is read back from its own address.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            var result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                contentResolver.openInputStream(result.uri)?.buffered()?.use { stream ->
                    val bytes = stream.readBytes()
                    bytes?.let {
                        this.context?.let { context ->
                            DocumentFile.fromSingleUri(context, result.uri)?.let { documentFile ->
                                var upload: FileUpload? = null

                                // The cropped bytes keep the name and type of the picked file
                                this.file?.fileName?.let { fileName ->
                                    this.file?.mimeType?.let { mimeType ->
                                        upload = FileUpload(bytes, fileName, mimeType)
                                    }
                                }

                                // If the pick round never set a name and type, upload stays null
                                // and updateProfilePhoto receives null. For example, a picked
                                // photo stored as name "a.jpg" and type "image/jpeg" is uploaded
                                // as the cropped bytes under "a.jpg".
                                this.file = upload

                                Log.e("resultCode", "7777")
                                viewModelProfile.updateProfilePhoto(this.file, context)
                            }
                        }
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A cropper failure is shown as a toast with the error's localized message. No
                // upload is attempted.
                Toast.makeText(this.context, "Error: ${result.error.localizedMessage}", Toast.LENGTH_SHORT).show();
            }
        }
        // Passes every result on to the base Fragment after both checks, including the codes this
        // fragment does not handle.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
