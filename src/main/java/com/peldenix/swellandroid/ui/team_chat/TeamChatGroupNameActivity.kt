/*
 * Lets the user name a team chat group for users already chosen on another screen, then asks the
 * view model to create that conversation. State is passed through the shared
 * TeamChatParam.instance. On entry the screen reads the selected users and the last chat name. On
 * save it writes back the trimmed name. When the view model posts a new message, the screen stores
 * it, clears the selection and closes. Errors and loading state arrive as view model LiveData and
 * appear as toasts and a progress view.
 */
package com.peldenix.swellandroid.ui.team_chat

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Model.TeamChatMessage
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.ViewModel.TeamChatViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TeamChatGroupNameActivity : AppCompatActivity() {
    val TAG = "TeamChatGroupNameActivity"
    private lateinit var adapterSelectedUsers: RecyclerView.Adapter<TeamChatUsersAdapter.MyViewContact>
    private lateinit var viewManagerSelectedUsers: RecyclerView.LayoutManager
    private lateinit var viewModel: TeamChatViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_chat_group_name)

        try {
            viewModel = TeamChatViewModel(applicationContext)


            // Shows each error posted by the view model, including the blank-name check below, as
            // a short toast using the app context.
            viewModel.errorMessage.observe(this, Observer { message ->
                Toast.makeText(SwellContext.appContext, message, Toast.LENGTH_SHORT).show()
            })

            // A new message means the conversation was created, so the screen stores it for
            // whoever reads TeamChatParam next, drops the user selection and closes.
            viewModel.newTeamChatMessage.observe(this, object : Observer<TeamChatMessage> {
                override fun onChanged(newMessage: TeamChatMessage?) {
                    TeamChatParam.instance.teamChatMessage = newMessage
                    TeamChatParam.instance.selectedUsers = null
                    onBackPressed()
                }
            })

            viewManagerSelectedUsers = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

            // specify an viewAdapter
            findViewById<RecyclerView>(R.id.teamUserRecyclerView).also {
                it.layoutManager = viewManagerSelectedUsers
                // With no selected users, no adapter is set and the list stays empty.
                if (TeamChatParam.instance.selectedUsers != null) {
                    adapterSelectedUsers =
                        TeamChatUsersAdapter(TeamChatParam.instance.selectedUsers!!.toTypedArray())
                    adapterSelectedUsers.notifyDataSetChanged()

                    findViewById<RecyclerView>(R.id.teamUserRecyclerView).setHasFixedSize(true)
                    findViewById<RecyclerView>(R.id.teamUserRecyclerView).adapter =
                        adapterSelectedUsers
                }
            }

            viewModel.errorMessage.observe(this, Observer { message ->
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(
                        this@TeamChatGroupNameActivity.applicationContext,
                        message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })


            // Shows the loading view while the view model reports work in progress and hides it
            // with GONE, so it takes no layout space.
            viewModel.isLoading.observe(this, object : Observer<Boolean> {
                override fun onChanged(isLoading: Boolean?) {
                    findViewById<View>(R.id.teamUserViewLoading).visibility =
                        if (isLoading!!) View.VISIBLE else View.GONE
                }
            })


            findViewById<EditText>(R.id.editTextTextPersonName).also {
                it.setHint(R.string.group_name)
                // Prefills the last saved name, which after a save is the trimmed form.
                it.setText(TeamChatParam.instance.chatName)
            }

            findViewById<Button>(R.id.btnClose).also {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        onBackPressed()
                    }
                })
            }

            findViewById<Button>(R.id.btnTeamUserSave).also {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // isBlank rejects both an empty field and whitespace-only input such as "
                        // ", which goes to errorMessage instead of creating a chat.
                        if (findViewById<EditText>(R.id.editTextTextPersonName).text.toString()
                                .isBlank()
                        ) {
                            viewModel.errorMessage.value = "Group name is required"
                        } else {
                            //create conversation
                            val trimmedName =
                                findViewById<EditText>(R.id.editTextTextPersonName).text.toString()
                                    .trim()
                            // Saving the trimmed name, for example "  Crew " as "Crew", before the
                            // request means a reopened screen prefills the cleaned name.
                            TeamChatParam.instance.chatName = trimmedName
                            // If no users were selected, the name is still saved, but no
                            // conversation is requested and no error is shown.
                            TeamChatParam.instance.selectedUsers?.let {

                                viewModel.createTeamConversation(
                                    it,
                                    TeamChatParam.instance.chatName
                                )
                            }
                        }
                    }

                })
            }


        } catch (ex: Exception) {
            // Any exception during setup is logged and the screen closes instead of staying half
            // built.
            Log.e(TAG, ex.localizedMessage)
            ex.printStackTrace()
            onBackPressed()
        }


    }

    /**
     * Shared by the back key, the close button and the post-creation path, so each exit uses the
     * same transition animation.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
    }

    override fun onDestroy() {
        // The check covers the case where setup failed before the view model was assigned, because
        // disconnect on an unset lateinit would throw.
        if (::viewModel.isInitialized) viewModel.disconnect()
        super.onDestroy()
    }
}
