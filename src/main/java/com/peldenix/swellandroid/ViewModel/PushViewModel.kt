/*
 * Keeps a push identifier in private shared preferences under "pushIdentifier" and uses it with
 * DataServicePush to register or log off. setToken saves the value and then calls sendStoredToken
 * at once. Both sendStoredToken and logoff read the stored value back and skip the service when it
 * is empty.
 */
package com.peldenix.swellandroid.ViewModel

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Service.DataServicePush

class PushViewModel(private var context: Context) {
    val isLoading: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val errorMessage: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    private var dataService: DataServicePush = DataServicePush()


    fun setToken(identifier: String) {
        val sharedPreferences = context.getSharedPreferences("sharedPreferences", Activity.MODE_PRIVATE)
        // apply() writes to disk later but updates the in-memory preferences at once, so the
        // getToken read in sendStoredToken already sees this identifier.
        sharedPreferences.edit().putString("pushIdentifier", identifier).apply()
        sendStoredToken()
    }

    fun getToken(): String? {
            val sharedPreferences = context.getSharedPreferences("sharedPreferences", Activity.MODE_PRIVATE)
            // A missing key returns the "" default, which callers treat as having no stored token.
            return sharedPreferences.getString("pushIdentifier", "")
    }

    fun sendStoredToken() {
        val pushIdentifier = getToken()
        if (pushIdentifier!!.isNotEmpty()) {
            dataService.sendToken(pushIdentifier, context) { push, errorMessage ->
                errorMessage?.let {
                    Log.i("Log", "❌ $it)")
                }
                // Runs even after an error was logged, printing "(null)" when push or its devices
                // are null.
                Log.i("Log", "(${push?.devices?.size})")
            }
        } else {
            Log.i("Log", "❌ No stored token")
        }
    }

    fun logoff(completion: (Boolean) -> Unit) {
        val pushIdentifier = context.getSharedPreferences("sharedPreferences", Activity.MODE_PRIVATE).getString("pushIdentifier", "")
        if (pushIdentifier!!.isNotEmpty()) {
            dataService.logOff(pushIdentifier, context) { success ->
                completion(success)
            }
        } else {
            Log.i("Log", "❌ No stored token")
            // Reports failure without contacting the service.
            completion(false)
        }
    }
}
