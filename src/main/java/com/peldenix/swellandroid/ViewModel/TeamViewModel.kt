/*
 * Backs a team screen by loading the user's teams and every page of team users from the data
 * services, then publishing them through LiveData for observers. Service callbacks hop to the main
 * dispatcher before touching any LiveData, because setting MutableLiveData.value is only allowed
 * on the main thread. Pages are appended to allTeamUsers, while userListData keeps the latest
 * page's links and meta to drive the next request. Selection, search and the selected and
 * unselected splits all work on that accumulated list, so they only see users already fetched.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.TeamElement
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.Model.UserListData
import com.peldenix.swellandroid.Service.DataServiceTeam
import com.peldenix.swellandroid.Service.DataServiceUser
import com.peldenix.swellandroid.Util.onlyHttps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class TeamViewModel(context: Context) {
    private var searchString = ""
    private val TAG = "TeamViewModel"
    /**
     * Grows across pages and is cleared only by a fetch with resetPagination, so it holds every
     * user loaded so far.
     */
    var allTeamUsers: ArrayList<User>? = null
    var userListData: UserListData? = null
    val teamUsers by lazy {
        MutableLiveData<ArrayList<User>>()
    }
    val isLoading by lazy {
        MutableLiveData<Boolean>()
    }
    val errorMessage by lazy {
        MutableLiveData<String>()
    }
    val teams by lazy {
        MutableLiveData<ArrayList<TeamElement>>()
    }
    var currentTeam: TeamElement? = null
    var currentUser: User? = null

    private lateinit var dataServiceTeam: DataServiceTeam
    private lateinit var dataServiceUser: DataServiceUser

    internal lateinit var context: Context

    init {
        // Copied once at construction; a later switchTeam does not refresh these fields.
        currentTeam = CurrentUser.team.value
        currentUser = CurrentUser.user

        isLoading.value = false
        this.context = context
    }

    fun fetchTeams(context: Context) {

        dataServiceTeam = DataServiceTeam(context)

        isLoading.value = true
        // A new DataServiceTeam is built for each call; either branch clears isLoading.
        dataServiceTeam.requestFetchTeam { elements, error ->

            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    isLoading.value = false
                    if (error != null) {
                        errorMessage.value = error
                    } else {
                        teams.value = elements
                    }
                }
            }

        }
    }

    fun switchTeam(team: TeamElement) {
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                // Runs on the main thread through a coroutine, so the call returns before the team
                // is actually switched.
                CurrentUser.setTeam(context, team)
            }
        }

    }

    fun fetchUsers(
        search: String = "",
        selectedUsers: List<User>?,
        resetPagination: Boolean = false
    ) {
        isLoading.value = true
        if (resetPagination) {
            userListData = null
            allTeamUsers = null
        }
        if (userListData != null) {
            val meta = userListData!!.meta
            if (meta != null) {
                // On the last page no request is made; a message is posted and loading ends.
                if (meta.currentPage == meta.lastPage) {
                    //no more users
                    errorMessage.value = "⚠️ no more users"
                    isLoading.value = false
                    return
                }
            }
        }
        // With no stored page or no links, the empty string is passed as the URL; otherwise the
        // next link is used after onlyHttps.
        val url = if (userListData != null && userListData!!.links != null) {
            userListData?.links?.next?.let { it.onlyHttps } ?: ""
        } else {
            ""
        }
        dataServiceUser = DataServiceUser(context)
        dataServiceUser.requestFetchTeamUsers(
            search,
            url
        ) { data, error ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    // On failure the previous page data is kept, so a retry resumes from the same
                    // next link.
                    userListData = data ?: userListData
                    if (error != null) {
                        // Republishes whatever pages had already arrived, so the list stays intact
                        // when one page fails.
                        teamUsers.value = allTeamUsers
                        errorMessage.value = error
                        isLoading.value = false
                    } else {
                        if (data != null) {
                            userListData = data
                            data.data?.let {

                                val users: ArrayList<User> = ArrayList(it)

                                // addAll yields a Boolean and only gives null when the list is
                                // null, so this creates the list on the first page and appends on
                                // later pages.
                                if (allTeamUsers == null || allTeamUsers?.addAll(users) == null) {
                                    allTeamUsers = ArrayList(users)
                                }
                                val next =
                                    userListData?.links?.next?.let { it.onlyHttps }
                                // The list is published and selections reapplied only after the
                                // last page. For example, with three pages of 20 users, the
                                // recursive calls gather all 60 users before observers see one
                                // update.
                                if (next == null) {
                                    teamUsers.value = allTeamUsers
                                    if (selectedUsers != null) {
                                        setSelectedUsers(selectedUsers)
                                    }
                                    isLoading.value = false
                                } else {
                                    // Keep loading the following pages until there is no next link
                                    fetchUsers(search, selectedUsers, false)
                                }
                            }
                        }
                    }
                }

            }

        }
    }

    private fun setSelectedUsers(users: List<User>) {
        for (el in users) {
            selectUser(el, true)
        }
    }

    fun resetSelectedUsers() {
        // Users whose id is null keep their flag.
        allTeamUsers?.forEach { if (it.id != null) it.isSelected = false }
        teamUsers.value = allTeamUsers
    }

    /**
     * A null isSelected toggles the current flag. The flag is then copied onto the stored user
     * with the same non-null id, and the full list is republished, which replaces any
     * search-filtered view.
     */
    fun selectUser(user: User, isSelected: Boolean?) {
        if (isSelected != null) {
            user.isSelected = isSelected
        } else {
            user.isSelected = !user.isSelected
        }
        allTeamUsers?.firstOrNull { it.id != null && it.id == user.id }?.isSelected =
            user.isSelected
        teamUsers.value = allTeamUsers
    }

    fun unSelectUsers(): ArrayList<User>? {
        // Applies the last term given to findUsers, matched case-insensitively on shortName. If no
        // users are loaded, this returns null.
        val nonSelected = allTeamUsers?.filter { !it.isSelected }
        if (!searchString.isBlank()) {
            return nonSelected?.filter {
                val (id, shortName, image) = it
                shortName != null && shortName.lowercase(Locale.getDefault())
                    .contains(
                        searchString.lowercase(Locale.getDefault())
                    )
            }?.let { return ArrayList(it) }
        }
        if (nonSelected != null) {
            return ArrayList(nonSelected)
        }
        return nonSelected;
    }

    fun selectUsers(): ArrayList<User>? {
        val selected = allTeamUsers?.filter { it.isSelected }
        if (selected != null) {
            return ArrayList(selected)
        }
        return selected
    }

    fun findUsers(search: String) {
        searchString = search
        val filter = allTeamUsers?.filter {
            val (id, shortName, image) = it
            // Any user with a null shortName is dropped, even for an empty search; a blank term
            // otherwise matches every user.
            shortName != null && shortName.lowercase(Locale.getDefault())
                .contains(
                    searchString.lowercase(Locale.getDefault())
                )
        }

        // Publishes a copy, so the filtered list is separate from allTeamUsers.
        teamUsers.value = filter?.let { ArrayList(it) }
    }
}
