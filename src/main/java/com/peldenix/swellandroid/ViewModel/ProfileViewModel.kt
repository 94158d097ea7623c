/*
 * Holds the profile screen's state as LiveData and fills it from the user and password service
 * callbacks. Each request sets isLoading to true on the calling thread. The service callback then
 * launches a coroutine that switches to the main dispatcher, clears isLoading and posts either the
 * error text or the user fields. getUserProfile must run before updateProfilePhoto, because it
 * creates the lateinit user service that the upload uses. All three requests report failures
 * through the one errorMessage value.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.peldenix.swellandroid.Model.FileUpload
import com.peldenix.swellandroid.Model.UpdatePassword
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.Service.DataServicePassword
import com.peldenix.swellandroid.Service.DataServiceUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileViewModel : ViewModel() {

    val isLoading: MutableLiveData<Boolean> by lazy{
        MutableLiveData<Boolean>()
    }

    val email: MutableLiveData<String> by lazy{
        MutableLiveData<String>()
    }

    val name: MutableLiveData<String> by lazy{
        MutableLiveData<String>()
    }

    val photoURL: MutableLiveData<String> by lazy{
        MutableLiveData<String>()
    }

    val errorMessage: MutableLiveData<String> by lazy{
        MutableLiveData<String>()
    }

    /**
     * This is created anew on each getUserProfile call, and it needs a Context, so it cannot be
     * built at construction like the password service.
     */
    private lateinit var dataService: DataServiceUser

    private var dataServicePassword = DataServicePassword()

    init{
        // Starting at false gives observers a defined loading state before any request runs.
        isLoading.value = false
    }

    fun updatePassword(oldPass: String, newPass: String, newConfirmtionPass: String, context: Context) {
        isLoading.value = true
        dataServicePassword.requestUpdate(oldPass, newPass, newConfirmtionPass, context) { password: UpdatePassword?, error: String? ->
            GlobalScope.launch {
                // LiveData.value may only be set on the main thread, so the callback moves there
                // whatever thread it arrived on.
                withContext(Dispatchers.Main) {
                    isLoading.value = false
                    // An error takes precedence. A null result with no error changes nothing but
                    // isLoading.
                    if(error != null){
                        errorMessage.value = error
                    } else if (password?.status == false) {
                        // A refused change still parses: its status tells it apart, and its
                        // message is shown.
                        errorMessage.value = password.message
                    }
                }
            }
        }
    }

    fun getUserProfile(context: Context){

        dataService = DataServiceUser(context)

        isLoading.value = true

        dataService.requestUserProfile { user: User?, error: String? ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    isLoading.value = false
                    if(error != null){
                        errorMessage.value = error
                    } else {
                        // A null user or null fields leave the earlier name, email and photo
                        // values in place.
                        setUser(user)
                    }
                }
            }
        }
    }

    // Copies only the non-null fields of the user into the live data
    internal fun setUser(user: User?) {
        if(user != null && user.name != null){
            name.value = user.name
        }
        if(user != null && user.email != null){
            email.value = user.email
        }
        if(user != null && user.photoURL != null){
            photoURL.value = user.photoURL.toString()
        }
    }

    fun updateProfilePhoto(file: FileUpload?, context: Context){
        isLoading.value = true
        dataService.requestUpdateProfilePhoto(file, context){ user: User?, error: String? ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    isLoading.value = false
                    if(error != null){
                        errorMessage.value = error
                    }else{
                        // The upload answers with a user, so a changed photoURL in it refreshes
                        // the shown picture.
                        setUser(user)
                    }
                }
            }
        }
    }

}
