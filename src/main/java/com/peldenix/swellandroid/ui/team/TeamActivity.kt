/*
 * Builds a TeamViewModel, observes its team list and its error text, and only then asks it to
 * fetch teams for this activity. Each team-list emission replaces the RecyclerView adapter. Each
 * row compares its team's id with the view model's current team to show or hide the check mark.
 * Tapping a row switches the team through the view model and closes the screen with the navigation
 * animation.
 */
package com.peldenix.swellandroid.ui.team

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.Model.TeamElement
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.ViewModel.TeamViewModel

/**
 * Lists the user's teams, marks the current one, and makes the picked one current.
 */
class TeamActivity : AppCompatActivity() {

    private lateinit var viewModelTeam: TeamViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team)
        viewModelTeam = TeamViewModel(this)
        val recyclerView = findViewById<RecyclerView>(R.id.teamRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // A null emission shows an empty list instead of keeping the previous adapter.
        viewModelTeam.teams.observe(this, Observer { teams ->
            recyclerView.adapter = TeamAdapter(teams ?: arrayListOf())
        })
        viewModelTeam.errorMessage.observe(this, Observer {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        })
        findViewById<Button>(R.id.btnClose).setOnClickListener { close() }
        viewModelTeam.fetchTeams(this)
    }

    private fun close() {
        finish()
        // Called right after finish, so the navigation animation replaces the default one for this
        // close.
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
    }

    private inner class TeamAdapter(val teams: List<TeamElement>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_team, parent, false)) {}

        override fun getItemCount() = teams.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val team = teams[position]
            holder.itemView.findViewById<TextView>(R.id.txtTitle).text = team.team
            // INVISIBLE rather than GONE keeps the check's space, so titles line up whether or not
            // the row is current. A row is checked only when its id equals the current team's id
            // at bind time.
            holder.itemView.findViewById<ImageView>(R.id.imgTeamCheck).visibility =
                if (team.id == viewModelTeam.currentTeam?.id) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener {
                viewModelTeam.switchTeam(team)
                close()
            }
        }
    }
}
