package com.peldenix.swellandroid.ViewModel

import android.content.Context
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.TeamElement
import com.peldenix.swellandroid.Model.User

object CurrentUser {
    var user: User? = null
    var logOff: Boolean = false

    val teams: MutableLiveData<List<TeamElement>> by lazy {
        MutableLiveData<List<TeamElement>>()
    }

    val team: MutableLiveData<TeamElement> by lazy {
        MutableLiveData<TeamElement>()
    }

    fun setTeam(context: Context, teamElement: TeamElement) {
        if (user != null && user!!.email != null) {
            // Both the preferences file and the key are the user's email, so each user keeps their
            // own team id. Without an email, the team is set but not saved.
            var sharedPreferences = context.getSharedPreferences(user!!.email, Context.MODE_PRIVATE)
            var editor = sharedPreferences.edit()
            editor.putString(user!!.email, teamElement.id.toString())
            editor.commit()
        }
        team.value = teamElement

        getTeamId(context)
    }

    fun getTeamId(context: Context): String {
        var teamId =""
        if (user != null && user!!.email != null) {
            var sharedPreferences = context.getSharedPreferences(user!!.email, Context.MODE_PRIVATE)
            // This gives an empty string when there is no user or email, or no team id is stored.
            teamId = sharedPreferences.getString(user!!.email, "") ?: ""
        }
        return teamId
    }

    fun forgetUser(context: Context) {
        // The stored team id stays in preferences; the team in memory goes with the user, so the
        // next login restores or picks its own. Logout calls this off the main thread.
        user = null
        if (Looper.myLooper() == Looper.getMainLooper()) team.value = null else team.postValue(null)
    }

    private val keyTeam = "team"
}
