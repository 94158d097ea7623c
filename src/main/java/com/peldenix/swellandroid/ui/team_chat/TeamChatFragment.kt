/*
 * Shows a paged, searchable list of team chat conversations and opens a conversation, or starts a
 * new group or direct one, from a floating options menu. onCreateView inflates the view, binds
 * LiveData observers of TeamChatViewModel and asks for the first page. Each emitted list rebuilds
 * the adapter and a scroll listener that fetches more once the user stops at the bottom. Screens
 * hand data to each other through the shared TeamChatParam.instance: it is cleared, filled with a
 * message or a direct-message flag, and then the next activity starts. onResume reads it back to
 * reopen a conversation or create a direct one, while isOptionsOpen tracks the menu that
 * showOptions and closeOptions toggle.
 */
package com.peldenix.swellandroid.ui.team_chat

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.Model.Status
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.ViewModel.TeamChatViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics

class TeamChatFragment : Fragment() {

    lateinit var viewModel: TeamChatViewModel
    lateinit var viewManager: LinearLayoutManager
    lateinit var messageAdapter: TeamChatMessageAdapter
    private var status: Status? = null
    /**
     * btnOptions toggles on this flag, and the end of the close animation checks it, so a menu
     * reopened mid-animation is not hidden.
     */
    var isOptionsOpen: Boolean = false
    /**
     * Set to the first fully visible row when a page fetch starts and restored after the next list
     * arrives, so the user stays near that row instead of jumping to the top.
     */
    var lastItemShowed: Int = 0
    private var textSearch: String = ""

    /**
     * Set in onCreateView and read by every helper below, so showOptions or closeOptions called
     * before that would throw.
     */
    lateinit var root: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        root = inflater.inflate(R.layout.fragment_team_chat, container, false)
        // Runs before the view model exists, since it only touches views: the menu starts closed,
        // and its rows are hidden once the close animation ends.
        closeOptions()
        viewModel = TeamChatViewModel(root.context)
        viewManager = LinearLayoutManager(context)
        root.findViewById<RecyclerView>(R.id.listRecycleView).apply {
            layoutManager = viewManager
        }

        // Errors reported by the view model appear as a short toast.
        viewModel.errorMessage.observe(this, Observer { message ->
            showMessage(message)
        })
        viewModel.isLoading.observe(this, Observer { loading ->
            root.findViewById<ProgressBar>(R.id.viewLoading).visibility =
                if (loading) View.VISIBLE else View.GONE

        })
        // The shared parameters are cleared before the new message is stored, so flags or users
        // left by an earlier pick do not reach the chat screen.
        viewModel.newTeamChatMessage.observe(this, Observer { message ->
            TeamChatParam.instance.destroy()
            TeamChatParam.instance.teamChatMessage = message
            startActivity(Intent(this.context, TeamChatActivity::class.java))
        })

        viewModel.teamChatMessageList.observe(this, Observer { messageList ->
            try {

                // A fresh adapter is built for each emitted list, so its click handler, the
                // adapter binding and the scroll position must be set again every time.
                messageAdapter = TeamChatMessageAdapter(messageList.toTypedArray())
                messageAdapter.notifyDataSetChanged()
                messageAdapter.onItemClick = { message ->
                    if (viewModel.isLoading.value != true) {
                        TeamChatParam.instance.destroy()
                        TeamChatParam.instance.teamChatMessage = message
                        startActivity(Intent(context, TeamChatActivity::class.java))
                    }
                }

                root.findViewById<RecyclerView>(R.id.listRecycleView).setHasFixedSize(true)
                root.findViewById<RecyclerView>(R.id.listRecycleView).adapter = messageAdapter

                root.findViewById<RecyclerView>(R.id.listRecycleView)
                    .scrollToPosition(lastItemShowed)
                // Each new list replaces the paging listener of the last one.
                root.findViewById<RecyclerView>(R.id.listRecycleView).clearOnScrollListeners()
                root.findViewById<RecyclerView>(R.id.listRecycleView)
                    .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(
                            recyclerView: RecyclerView,
                            newState: Int
                        ) {
                            super.onScrollStateChanged(recyclerView, newState)

                            // False means the list cannot move 2 pixels further down, i.e. it sits
                            // at the bottom; together with the idle state, one fetch fires when
                            // scrolling stops there.
                            if (!recyclerView.canScrollVertically(2))
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    lastItemShowed =
                                        viewManager.findFirstCompletelyVisibleItemPosition()
                                    if (viewModel.isLoading.value != true) {
                                        try {
                                            // Sends the current search text with false, where the
                                            // first load, the search and the refreshes send true.
                                            viewModel.fetchFetchListConvesation(
                                                "",
                                                root.findViewById<EditText>(
                                                    R.id.txtSearch
                                                )?.text.toString(),
                                                false
                                            )
                                        } catch (e: Exception) {
                                            showMessage("Error on fetch messages")
                                            FirebaseCrashlytics.getInstance()
                                                .log("addOnScrollListener > ${e.localizedMessage}")
                                        }
                                    }
                                }

                        }
                    })
            } catch (e: Exception) {
                // A failure while building the list is only logged, and the previous adapter stays
                // in place.
                e.printStackTrace()
                Log.e("Log", e.localizedMessage)
            }
        })

        // The first load uses an empty search text.
        viewModel.fetchFetchListConvesation("", "", true)



        root.findViewById<FloatingActionButton>(R.id.btnOptions)
            .setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    if (!isOptionsOpen) {
                        showOptions()
                    } else {
                        closeOptions()
                    }
                }
            })
        // directMessage false makes onResume skip conversation creation on return and just refresh
        // the list.
        root.findViewById<FloatingActionButton>(R.id.btnGroupMessage)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    closeOptions()
                    TeamChatParam.instance.destroy()
                    TeamChatParam.instance.directMessage = false
                    startActivity(Intent(context, TeamChatUsersActivity::class.java))
                }
            })
        // directMessage true makes onResume create a conversation from the chosen users on return.
        root.findViewById<FloatingActionButton>(R.id.btnDirectMessage)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    closeOptions()
                    TeamChatParam.instance.destroy()
                    TeamChatParam.instance.directMessage = true
                    startActivity(Intent(context, TeamChatUsersActivity::class.java))
                }
            })

        root.findViewById<EditText>(R.id.txtSearch)?.let { editText ->
            editText.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
                    // The Enter key-down returns false and passes on; only the key-up starts a
                    // search and is consumed.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) if (event.action == KeyEvent.ACTION_UP) {
                        // While loading, Enter is still consumed but no search starts.
                        if (viewModel.isLoading.value != true)
                            viewModel.fetchFetchListConvesation("", editText.text.toString(), true)
                        return true
                    }
                    return false
                }
            })
        }

        return root;
    }

    override fun onResume() {
        // Reopen a pending conversation or create a direct one from the selected user; otherwise refresh the list
        TeamChatParam.instance.let { param ->


            if (param.teamChatMessage != null) {
                startActivity(Intent(this.context, TeamChatActivity::class.java))
            } else if (param.directMessage) {
                // Only a direct pick is created here; TeamChatGroupNameActivity creates a group
                // itself, so a picker closed without saving creates nothing.
                param.selectedUsers?.let { list ->
                    viewModel.createTeamConversation(list, param.chatName)
                    // Clearing the parameters after the create call keeps a later resume from
                    // creating the same conversation again.
                    param.destroy()
                } ?: viewModel.fetchFetchListConvesation("", "", true)
            } else viewModel.fetchFetchListConvesation("", "", true)

        }

        super.onResume()
    }

    private fun showOptions() {
        isOptionsOpen = true
        root.findViewById<ConstraintLayout>(R.id.viewMenu).visibility = ConstraintLayout.VISIBLE
        root.findViewById<LinearLayout>(R.id.viewBtnContacts).visibility =
            LinearLayout.VISIBLE
        root.findViewById<LinearLayout>(R.id.viewBtnMessage).visibility =
            LinearLayout.VISIBLE

        // Turns the button by 45 degrees relative to its current angle; closeOptions sets an
        // absolute 0, so the button always returns upright.
        root.findViewById<FloatingActionButton>(R.id.btnOptions).animate()
            .rotationBy(360f / 8)


        // The contacts row slides 400 pixels up and the message row 200, stacking both above the
        // button; closeOptions slides both back to 0.
        root.findViewById<LinearLayout>(R.id.viewBtnContacts).animate()
            .translationY(-400f)
        root.findViewById<LinearLayout>(R.id.viewBtnMessage).animate()
            .translationY(-200f)


    }

    private fun closeOptions() {
        isOptionsOpen = false

        root.findViewById<FloatingActionButton>(R.id.btnOptions).animate()
            .rotation(0f)


        root.findViewById<LinearLayout>(R.id.viewBtnContacts).animate()
            .translationY(0f)
        // Only the message row's animator carries the listener, and its end is what hides the menu
        // views.
        root.findViewById<LinearLayout>(R.id.viewBtnMessage).animate()
            .translationY(0f).setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {

                }

                override fun onAnimationEnd(animator: Animator) {
                    // The listener stays on this view's animator, so it also fires after
                    // showOptions slides the row up; this check keeps that from hiding a menu that
                    // has just opened.
                    if (!isOptionsOpen) {
                        root.findViewById<ConstraintLayout>(R.id.viewMenu).visibility =
                            ConstraintLayout.GONE
                        root.findViewById<LinearLayout>(R.id.viewBtnContacts).visibility =
                            LinearLayout.GONE
                        root.findViewById<LinearLayout>(R.id.viewBtnMessage).visibility =
                            LinearLayout.GONE
                    }

                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationStart(animator: Animator) {

                }

            })
    }

    fun showMessage(message: String) {
        // Uses the application context, so the toast does not depend on this fragment still being
        // attached.
        Toast.makeText(SwellContext.appContext, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        // Disconnects only if onCreateView got far enough to build the view model.
        if (::viewModel.isInitialized) viewModel.disconnect()
        super.onDestroyView()
    }
}
