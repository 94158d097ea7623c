/*
 * Handles sign-in state for the app and publishes it through LiveData for loading, authentication
 * and error text. The constructor can start a login using stored credentials. requestLoginWith
 * sends credentials to DataServiceLogin and handles the callback on the main thread. The callback
 * fills CurrentUser, picks a team, saves the credentials and then syncs contacts. logOff sets
 * CurrentUser.logOff, which stops later automatic sign-ins until a login succeeds.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.peldenix.swellandroid.Service.DataServiceLogin

import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.adorsys.android.securestoragelibrary.SecurePreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginViewModel (context: Context, autoSignIn: Boolean) {

    // MARK:- Properties

    val isLoading: MutableLiveData<Boolean> by lazy {
        MutableLiveData()
    }

    val isAuthenticated: MutableLiveData<Boolean> by lazy {
        MutableLiveData()
    }

    val errorMessage: MutableLiveData<String?> by lazy {
        MutableLiveData()
    }

    private var context : Context
    /**
     * This initializer reads the constructor parameter directly, because property initializers run
     * before the init block assigns the context field.
     */
    val sharedPreference =  context.getSharedPreferences("LoginViewModel", Context.MODE_PRIVATE)
    private var dataService: DataServiceLogin
    private var viewModelContact: ContactViewModel

    // MARK:- Keys

    private val keyUsername = "username"
    private val keyPassword = "password"

    // MARK:- Initializer

    init {
        this.context = context
        this.dataService = DataServiceLogin(this.context)
        this.viewModelContact = ContactViewModel(this.context)

        // Starts false so observers see a defined state before any login result arrives.
        isAuthenticated.value = false

        if(autoSignIn) {
            try {
                var userName = SecurePreferences.getStringValue(this.context, keyUsername, "")
                var password = SecurePreferences.getStringValue(this.context, keyPassword, "")
                // SecurePreferences is read first. Credentials are taken from plain shared
                // preferences only when either secure value is null or empty. When both values are
                // found there, they are moved into SecurePreferences.
                if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
                    userName = sharedPreference.getString(keyUsername, "")
                    password = sharedPreference.getString(keyPassword, "")
                    if (userName != null && userName.isNotEmpty() && password != null && password.isNotEmpty()) {
                        setUserAndPass(userName, password)
                    }
                }
                // A login starts only with a non-empty username and password, and only while
                // CurrentUser.logOff is false. This keeps an explicit log-off from being undone by
                // the next construction with autoSignIn.
                if (userName != null) {
                    if (userName.isNotEmpty()) {
                        if (password != null) {
                            if (password.isNotEmpty()) {
                                if (!CurrentUser.logOff) {
                                    requestLoginWith(userName, password)
                                }
                            }
                        }
                    }
                }
            }
            catch (e : Exception){
                Log.e("Error", e.localizedMessage);
            }
        }
    }

    /**
     * Clears the plain shared-preference copies first. Two empty strings delete the secure
     * entries; any other pair is stored, even if one value is empty. The return in finally
     * overrides any outcome, so the result is always true, even when an exception was logged.
     */
    fun setUserAndPass(username : String, password : String) : Boolean{

        try {
            val editor = sharedPreference.edit()
            editor.remove(keyUsername)
            editor.remove(keyPassword)
            editor.commit()
            if (username.isEmpty() && password.isEmpty()) {
                SecurePreferences.removeValue(context, keyUsername)
                SecurePreferences.removeValue(context, keyPassword)
            }
            else {
                SecurePreferences.setValue(context, keyUsername, username)
                SecurePreferences.setValue(context, keyPassword, password)
            }
        }
        catch (e: Exception){
            Log.e("Error", e.localizedMessage);
        }
        finally {
            return true
        }

    }

    /**
     * The completion reports false only if one of these steps throws.
     */
    fun logOff(completion: (Boolean) -> Unit) {
        try {
            CurrentUser.logOff = true
            CurrentUser.forgetUser(context)
            setUserAndPass("", "")
            completion(true)
        }
        catch (e : Exception){
            completion(false)
        }
    }

    fun requestLoginWith(username : String, password : String) {
        isLoading.value = true

        // The callback may arrive off the main thread. LiveData.value may only be set on the main
        // thread, so all handling moves to Dispatchers.Main.
        dataService.requestLoginWith(username = username, password = password) { authentication, user, teams, error_msg  ->

            GlobalScope.launch {
                withContext(Dispatchers.Main){

                    // The previous user is forgotten and replaced on every response, even an
                    // error, so user and teams may be null afterwards.
                    CurrentUser.forgetUser(context)
                    CurrentUser.user = user
                    CurrentUser.teams.value = teams

                    isLoading.value = false

                    // On an error message only errorMessage changes. When authentication or its
                    // token is null, neither errorMessage nor isAuthenticated is updated.
                    if(error_msg !== null) {
                        Log.e("Error", "LoginViewModel > requestLoginWith > error $error_msg");
                        FirebaseCrashlytics.getInstance().log("LoginViewModel > requestLoginWith > error $error_msg");
                        errorMessage.value = error_msg
                    }
                    else {
                        if (authentication != null) {
                            if (authentication.accessToken != null) {
                                // A token counts as valid only when it has more than 10
                                // characters. For example, an 11-character token gives true and a
                                // 10-character one gives false.
                                isAuthenticated.value = authentication.accessToken.count() > 10

                                if(isAuthenticated.value == true) {
                                    CurrentUser.logOff = false
                                    try {
                                        val last_selected = CurrentUser.getTeamId(context)

                                        // Restores the team saved on a previous run by matching
                                        // its stored id against each team id as a string. If no id
                                        // matches, the team stays as it was.
                                        if(last_selected !== null){
                                            if (teams != null) {
                                                teams.forEach {
                                                    if(it.id.toString() == last_selected){
                                                        CurrentUser.setTeam(context, it)
                                                    }
                                                }
                                            }
                                        }

                                    } catch (e : Exception) {
                                        Log.e("Log", e.localizedMessage);
                                        // The finally block still runs before this return, so
                                        // credentials are saved and contacts are synced even after
                                        // an exception here.
                                        return@withContext
                                    } finally {
                                        if(setUserAndPass(username, password)){
                                            // With no team chosen, the first team is used. With a
                                            // team already set, setTeam is called again with it.
                                            if(CurrentUser.team.value == null){
                                                if(teams != null){
                                                    if(teams.count() > 0){
                                                        teams.first().let { CurrentUser.setTeam(context, it) }
                                                    }
                                                    else{
                                                        Log.e("Error", "LoginViewModel > requestLoginWith > Empty Teams!");
                                                        FirebaseCrashlytics.getInstance().log("LoginViewModel > requestLoginWith > Empty Teams!");
                                                    }
                                                }
                                            }
                                            else{
                                                CurrentUser.team.value?.let { CurrentUser.setTeam(context, it) }
                                            }
                                        }

                                        // Runs after every successful authentication, whether or
                                        // not a team could be chosen.
                                        viewModelContact.syncContacts()
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

}
