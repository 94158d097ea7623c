/*
 * Lets the user pick team members for a chat, showing a horizontal strip of chosen users above a
 * vertical list of the rest. Both lists are rebuilt from TeamViewModel whenever its teamUsers data
 * emits. Taps on either list call selectUser, and the search box feeds findUsers. The selection is
 * copied into the shared TeamChatParam singleton, which the next screen and onResume read. In
 * direct-message mode one tap closes the screen. Otherwise the save button, shown only while
 * someone is selected, opens TeamChatGroupNameActivity. fetchUsers runs last, after every observer
 * is attached, seeded with TeamChatParam's earlier selection.
 */
package com.peldenix.swellandroid.ui.team_chat

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.ViewModel.TeamViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TeamChatUsersActivity : AppCompatActivity() {
    lateinit var viewModelTeam: TeamViewModel
    val TAG = "TeamChatUsersActivity"
    private lateinit var viewManagerSelectedUsers: RecyclerView.LayoutManager
    lateinit var adapterSelectedUsers: RecyclerView.Adapter<TeamChatUsersSelectedAdapter.MyViewContact>

    private lateinit var viewManagerUnselectedUsers: RecyclerView.LayoutManager
    lateinit var adapterUnselectedUsers: RecyclerView.Adapter<TeamChatUsersAdapter.MyViewContact>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_chat_users)
        try {
            // The save button starts hidden and is shown only by the teamUsers observer, once at
            // least one user is selected outside direct-message mode.
            findViewById<Button>(R.id.btnTeamUserSave).visibility = View.GONE
            viewModelTeam = TeamViewModel(applicationContext)

            //Selected user contacts
            viewManagerSelectedUsers = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.teamUsersSelectedRecyclerView).apply {
                // use a linear layout manager
                layoutManager = viewManagerSelectedUsers

            }

            //Unselected user contacts
            viewManagerUnselectedUsers = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            findViewById<RecyclerView>(R.id.teamUserRecyclerView).apply {
                // use a linear layout manager
                layoutManager = viewManagerUnselectedUsers
            }

            // Any error message shows a toast and then closes the screen, so a failed fetch never
            // leaves an empty picker open.
            viewModelTeam.errorMessage.observe(this@TeamChatUsersActivity) {
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(applicationContext, it, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            viewModelTeam.isLoading.observe(this@TeamChatUsersActivity) {

                findViewById<View>(R.id.teamUserViewLoading).visibility = if (it) View.VISIBLE else View.GONE
            }

            // Each emission builds new adapters from the view model's unSelectUsers and
            // selectUsers lists rather than from the emitted value. If teamUsers is null, no
            // observer is attached and the lists stay empty.
            viewModelTeam.teamUsers?.observe(this@TeamChatUsersActivity) {
                val unselectedUsers = viewModelTeam.unSelectUsers()
                if (unselectedUsers != null) {
                    adapterUnselectedUsers = TeamChatUsersAdapter(unselectedUsers.toTypedArray())
                    adapterUnselectedUsers.notifyDataSetChanged()
                    (adapterUnselectedUsers as TeamChatUsersAdapter).onItemClick = { user ->
                        viewModelTeam.selectUser(user, null)
                        TeamChatParam.instance.selectedUsers = viewModelTeam.selectUsers()
                        if(TeamChatParam.instance.directMessage){
                            // In direct-message mode one pick is enough, so the selection is
                            // copied to TeamChatParam first and then the screen closes.
                            onBackPressed()
                        }
                    }
                    findViewById<RecyclerView>(R.id.teamUserRecyclerView).apply {
                        setHasFixedSize(true)
                        adapter = adapterUnselectedUsers
                    }
                }

                val selectedUsers = viewModelTeam.selectUsers()
                if (selectedUsers != null) {
                    adapterSelectedUsers = TeamChatUsersSelectedAdapter(selectedUsers.toTypedArray())
                    adapterSelectedUsers.notifyDataSetChanged()

                    (adapterSelectedUsers as TeamChatUsersSelectedAdapter).onItemClick = { user ->
                        viewModelTeam.selectUser(user, null)
                    }

                    findViewById<RecyclerView>(R.id.teamUsersSelectedRecyclerView).apply {
                        // use this setting to improve performance if you know that changes
                        // in content do not change the layout size of the RecyclerView
                        setHasFixedSize(true)
                        adapter = adapterSelectedUsers
                    }

                }

                val currentSelectedUsers = viewModelTeam.selectUsers()
                if (currentSelectedUsers != null) {
                    // With two users selected, the strip becomes visible, and so does the save
                    // button in group mode. With zero, both are hidden. Direct-message mode keeps
                    // the button hidden because a tap already finishes the screen.
                    findViewById<RecyclerView>(R.id.teamUsersSelectedRecyclerView).visibility = if(currentSelectedUsers.size > 0) View.VISIBLE else View.GONE
                    if(TeamChatParam.instance.directMessage){
                        findViewById<Button>(R.id.btnTeamUserSave).visibility = View.GONE
                    } else {
                        findViewById<Button>(R.id.btnTeamUserSave).visibility = if(currentSelectedUsers.size > 0) View.VISIBLE else View.GONE
                    }

                }
            }

            findViewById<SearchView>(R.id.searchTeamUser).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // Each keystroke re-runs findUsers, whose results arrive through the teamUsers
                // observer. Returning false leaves the SearchView's default handling in place.
                override fun onQueryTextChange(newText: String): Boolean {
                    //FindUser
                    viewModelTeam.findUsers(newText)
                    return false
                }
            })

            findViewById<Button>(R.id.btnTeamUserSave).setOnClickListener {
                try {
                    // The selection is written to TeamChatParam before starting the group-name
                    // screen, which reads it from there rather than from an intent extra.
                    TeamChatParam.instance.selectedUsers = viewModelTeam.selectUsers()
                    startActivity(Intent(applicationContext, TeamChatGroupNameActivity::class.java))
                } catch (e: Exception) {
                    Log.e(TAG, e.localizedMessage)
                    e.printStackTrace()
                }
            }

            findViewById<Button>(R.id.btnClose).setOnClickListener {
                // Closing clears the view model's selection before leaving, so the X button
                // discards picks made on this screen.
                viewModelTeam.resetSelectedUsers()
                onBackPressed()
            }

            // Seeds the fetch with TeamChatParam's selection.
            viewModelTeam.fetchUsers(selectedUsers = TeamChatParam.instance.selectedUsers)
        } catch (e: Exception) {
            // Any failure during setup is logged and the screen is left, instead of staying
            // half-initialised.
            Log.e(TAG, e.localizedMessage)
            e.printStackTrace()
            onBackPressed()
        }
    }

    override fun onResume() {
        val teamChatParam = TeamChatParam.instance
        // When returning from the group-name screen, a group with more than one user, a non-blank
        // chat name and not a direct message counts as set up, so this screen closes too. For
        // example, three users with a name close it, while one user does not.
        if (teamChatParam.selectedUsers != null && teamChatParam.selectedUsers!!.size > 1 && teamChatParam.chatName.isNotBlank() && !teamChatParam.directMessage) {
            onBackPressed()
        }
        // A teamChatMessage already present in TeamChatParam also closes this screen on resume.
        if (teamChatParam.teamChatMessage != null) {
            onBackPressed()
        }
        super.onResume()
    }

    /**
     * Back always finishes with the nav animations, so every exit path here uses the same
     * transition: errors, direct picks, the close button and onResume.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
    }
}
