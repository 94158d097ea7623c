/*
 * Shows a searchable list of team users and lets the user pick some, passing each clicked row to
 * the view model's selectUser. onCreate attaches observers to the view model's error, loading and
 * user-list LiveData, then starts the first fetch. Each list emission may swap in a new adapter,
 * and it sets the save button's visibility from selectUsers(). Search input triggers findUsers,
 * and any exception during setup closes the screen.
 */
package com.peldenix.swellandroid.ui.team

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.Model.User
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.ViewModel.TeamViewModel
import com.peldenix.swellandroid.ui.messages.MessageChatParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TeamUsersActivity : AppCompatActivity() {


    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Set by the search listener and cleared after every list emission; while true, the next
     * emission builds a new adapter, because TeamUsersAdapter keeps the fixed array it was given.
     */
    private var isSearching = false
    private lateinit var viewModelTeam : TeamViewModel
    private lateinit var adapterUsers  : RecyclerView.Adapter<TeamUsersAdapter.MyViewContact>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_users)

        try
        {
            viewModelTeam = TeamViewModel(applicationContext)

            // setup the recyclerViewContacts
            viewManager = LinearLayoutManager(this)

            findViewById<RecyclerView>(R.id.teamUserRecyclerView).apply {
                layoutManager = viewManager
            }

            // Any error message is shown as a toast and then closes the screen, both posted to the
            // main thread.
            viewModelTeam.errorMessage.observe(this, Observer { message ->
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                    finish()
                }
            })

            viewModelTeam.isLoading.observe(this, Observer { loading ->
                findViewById<View>(R.id.teamUserViewLoading).visibility  = if (loading) View.VISIBLE else View.GONE
            })

            // teamUsers is nullable; when it is null, no list observer is attached and the list
            // never fills.
            viewModelTeam.teamUsers?.observe(this, Observer { data ->
                Log.i("TOTAL","> "+data.size)
                // Example: an empty first emission builds no adapter, and a later one with 3 users
                // builds it; after that, non-search emissions only call notify on the old adapter,
                // whose array does not change.
                if ((data.isNotEmpty() && findViewById<RecyclerView>(R.id.teamUserRecyclerView).adapter == null) || isSearching){
                    // specify an viewAdapter
                    adapterUsers = TeamUsersAdapter(data.toTypedArray())

                    (adapterUsers as TeamUsersAdapter).onItemClick =  {selectedUser ->
                        viewModelTeam.selectUser(selectedUser, null)
                    }

                    findViewById<RecyclerView>(R.id.teamUserRecyclerView).apply {
                        setHasFixedSize(true)
                        adapter = adapterUsers
                    }
                }
                // No adapter exists yet while only empty lists have arrived.
                if (::adapterUsers.isInitialized) adapterUsers.notifyDataSetChanged()
                isSearching = false

                // With 0 selected the save button hides, with 2 it shows; a null result leaves its
                // visibility as it was.
                viewModelTeam.selectUsers()?.also { users ->
                    findViewById<Button>(R.id.btnTeamUserSave).visibility = if(users.size > 0) View.VISIBLE else View.GONE
                }
            })

            findViewById<SearchView>(R.id.searchTeamUser).setOnQueryTextListener(object: SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String): Boolean {
                    isSearching = true
                    viewModelTeam.findUsers(query)
                    // Returning false leaves SearchView's own handling in place.
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    isSearching = true
                    viewModelTeam.findUsers(newText)
                    return false
                }
            })

            findViewById<Button>(R.id.btnTeamUserSave).setOnClickListener {
                // Stores the selection in the shared MessageChatParam instance, which the fetch at
                // the end of onCreate reads on the next visit.
                MessageChatParam.instance.selectedUsers = viewModelTeam.selectUsers() as MutableList<User>
                onBackPressed()
            }

            // The first fetch uses an empty query and passes the selection saved by an earlier
            // visit.
            viewModelTeam.fetchUsers("", MessageChatParam.instance.selectedUsers)
        }
        catch (ex:Exception){
            ex.printStackTrace()
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        finish()
        // Called right after finish so this exit uses the given animations.
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
    }
}
