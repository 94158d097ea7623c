package com.peldenix.swellandroid.ui.messages

import android.animation.Animator
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.Model.Status
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.ViewModel.CurrentUser
import com.peldenix.swellandroid.ViewModel.MessageViewModel
import com.peldenix.swellandroid.ViewModel.PushViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId

class MessagesFragment : Fragment() {

    lateinit var viewModel: MessageViewModel
    lateinit var root: View
    var status: Status? = null
    lateinit var viewManager: LinearLayoutManager
    var lastItemShowed = 0
    var isOptionsOpen = false
    var textSearch = ""
    lateinit var messageAdapter: MessageAdapter


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        root = inflater.inflate(R.layout.fragment_messages, container, false)

        closeOptions()
        try {
            context?.let {

                PushViewModel(SwellContext.appContext).apply {

                    FirebaseInstanceId.getInstance()?.token.let { tokenDevice ->
                        tokenDevice?.let {
                            setToken(it)
                        }
                    }
                }

                viewModel = MessageViewModel(it)

                viewModel.newMessageReceived?.observe(this, newMessageReceivedObserver)

                viewManager = LinearLayoutManager(it)
                root.findViewById<RecyclerView>(R.id.messageRecycleView).apply {
                    layoutManager = viewManager
                }
                try {
                    root.findViewById<TextView>(R.id.lblCountOpen).visibility = View.GONE
                    root.findViewById<TextView>(R.id.lblCountMyConversation).visibility =
                        View.GONE

                    viewModel.messagesUnreadCount.observe(this, Observer {

                        root.findViewById<TextView>(R.id.lblCountOpen).text =
                            it.allMessagesCount.toString()
                        root.findViewById<TextView>(R.id.lblCountOpen).visibility =
                            if (it.allMessagesCount.toInt() == 0) View.GONE else View.VISIBLE

                        root.findViewById<TextView>(R.id.lblCountMyConversation).text =
                            it.myMessagesCount.toString()
                        root.findViewById<TextView>(R.id.lblCountMyConversation).visibility =
                            if (it.myMessagesCount.toInt() == 0) View.GONE else View.VISIBLE
                    })

                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("Log", e.localizedMessage)
                }

                viewModel.errorMessage.observe(this, errorMessageObserver(this))

                viewModel.isLoading.observe(this, Observer {
                    root.findViewById<View>(R.id.messageViewLoading).visibility =
                        if (it) View.VISIBLE else View.GONE
                })

                viewModel.messages?.observe(this, messagesObserver(it, this))


                root.findViewById<EditText>(R.id.txtSearch)?.setOnKeyListener(searchKeyListener(
                    root.findViewById<EditText>(
                        R.id.txtSearch
                    ), this
                ))


                try {

                    if (root.findViewById<ToggleButton>(R.id.tglOpen) != null) {
                        root.findViewById<ToggleButton>(R.id.tglOpen).setOnClickListener {

                            if ((viewModel.isLoading.value == false)) {
                                resetToogle()

                                root.findViewById<ToggleButton>(R.id.tglOpen).isChecked = true

                                fetchMessages(
                                    Status.Open,
                                    root.findViewById<EditText>(R.id.txtSearch)?.text
                                        ?: return@setOnClickListener, true
                                )
                            }
                        }
                    }

                    if (root.findViewById<ToggleButton>(R.id.tglMyConversation) != null) {
                        root.findViewById<ToggleButton>(R.id.tglMyConversation).setOnClickListener {

                            if ((viewModel.isLoading.value == false)) {
                                resetToogle()

                                root.findViewById<ToggleButton>(R.id.tglMyConversation).isChecked =
                                    true

                                fetchMessages(
                                    null,
                                    root.findViewById<EditText>(R.id.txtSearch)?.text
                                        ?: return@setOnClickListener, true
                                )
                            }
                        }
                    }

                    if (root.findViewById<ToggleButton>(R.id.tglUnread) != null) {
                        root.findViewById<ToggleButton>(R.id.tglUnread).setOnClickListener {

                            if ((viewModel.isLoading.value == false)) {
                                resetToogle()

                                root.findViewById<ToggleButton>(R.id.tglUnread).isChecked = true

                                fetchMessages(
                                    null,
                                    root.findViewById<EditText>(R.id.txtSearch)?.text
                                        ?: return@setOnClickListener, true
                                )
                            }
                        }
                    }


                    if (root.findViewById<ToggleButton>(R.id.tglClose) != null) {
                        root.findViewById<ToggleButton>(R.id.tglClose).setOnClickListener {

                            if ((viewModel.isLoading.value == false)) {
                                resetToogle()

                                root.findViewById<ToggleButton>(R.id.tglClose).isChecked = true

                                fetchMessages(
                                    Status.Close,
                                    root.findViewById<EditText>(R.id.txtSearch)?.text
                                        ?: return@setOnClickListener, true
                                )
                            }
                        }

                    }

                } catch (e: Exception) {
                    Log.e("Error", "ERROR " + e.localizedMessage)

                }

                root.findViewById<FloatingActionButton>(R.id.btnNewMessage).setOnClickListener(
                    newMessageClickListener(it, this)
                )

                root.findViewById<FloatingActionButton>(R.id.btnContacts).setOnClickListener(
                    contactsClickListener(it, this)
                )

                root.findViewById<FloatingActionButton>(R.id.btnOptions).setOnClickListener {
                    if (!isOptionsOpen) {
                        showOptions()

                    } else {
                        closeOptions()
                    }
                }


                CurrentUser.team.observe(viewLifecycleOwner, Observer {
                    root.findViewById<ToggleButton>(R.id.tglOpen).performClick()
                })

                // Select the "open" filter once the view has settled, if it is still shown
                Handler().postDelayed(Runnable {
                    view?.findViewById<ToggleButton>(R.id.tglOpen)?.performClick()
                }, 1000)

            }
        } catch (e: Exception) {
            Log.e("Error", "ERROR " + e.localizedMessage)
        }

        return root
    }

    private fun showOptions() {
        isOptionsOpen = true
        root.findViewById<ConstraintLayout>(R.id.viewMenu).visibility = View.VISIBLE
        root.findViewById<LinearLayout>(R.id.viewBtnContacts).visibility = View.VISIBLE
        root.findViewById<LinearLayout>(R.id.viewBtnMessage).visibility = View.VISIBLE

        root.findViewById<FloatingActionButton>(R.id.btnOptions).animate().rotationBy(45.0f)
        root.findViewById<LinearLayout>(R.id.viewBtnContacts).animate().translationY(-400.0f)
        root.findViewById<LinearLayout>(R.id.viewBtnMessage).animate().translationY(-200.0f)
    }

    fun closeOptions() {
        isOptionsOpen = false
        root.findViewById<FloatingActionButton>(R.id.btnOptions).animate().rotation(0.0f)
        root.findViewById<LinearLayout>(R.id.viewBtnContacts).animate().translationY(0.0f)
        root.findViewById<LinearLayout>(R.id.viewBtnMessage).animate().translationY(0.0f)
            .setListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // Hide the menu only if it was not reopened during the animation
                        if (!isOptionsOpen) {
                            root.findViewById<ConstraintLayout>(R.id.viewMenu).visibility =
                                View.GONE
                            root.findViewById<LinearLayout>(R.id.viewBtnContacts).visibility =
                                View.GONE
                            root.findViewById<LinearLayout>(R.id.viewBtnMessage).visibility =
                                View.GONE
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
    }

    fun showMessage(message: String) {
        val duration = Toast.LENGTH_SHORT

        val toast = Toast.makeText(SwellContext.appContext, message, duration)
        toast.show()
    }

    fun resetToogle() {
        lastItemShowed = 0
        try {
            listOf<ToggleButton?>(
                view!!.findViewById<ToggleButton?>(R.id.tglOpen),
                view!!.findViewById<ToggleButton?>(R.id.tglMyConversation),
                view!!.findViewById<ToggleButton?>(R.id.tglUnread),
                view!!.findViewById<ToggleButton?>(R.id.tglClose)
            ).forEach {
                it?.apply {
                    isChecked = false
                }
            }
        } catch (e: Exception) {
            showMessage("Error on fetch messages")
            FirebaseCrashlytics.getInstance().log("resetToogle > ${e.localizedMessage}")
        }
    }


    override fun onResume() {
        view!!.findViewById<EditText>(R.id.txtSearch)?.text?.let {

            context?.apply {

                if (status != null) {

                    if (status == Status.Open) {

                        root.findViewById<ToggleButton>(R.id.tglOpen).performClick()
                    } else {
                        fetchMessages(status, it, true)
                    }
                }
            }
        }

        super.onResume()
    }

    fun fetchMessages(status: Status?, search: Editable, reset: Boolean) {

        if (viewModel.isLoading.value == true) {
            return
        }

        this@MessagesFragment.status = status
        textSearch = if (search.isBlank()) "" else "$search"
        viewModel.countUnreadMessages()
        try {
            viewModel.fetchMessages(
                view!!.findViewById<ToggleButton>(R.id.tglMyConversation).isChecked,
                view!!.findViewById<ToggleButton>(R.id.tglUnread).isChecked,
                this@MessagesFragment.status,
                textSearch,
                reset
            )
        } catch (e: Exception) {
            showMessage("Error on fetch messages")
            FirebaseCrashlytics.getInstance().log("fetchMessages > ${e.localizedMessage}")
        }
    }

    override fun onDestroyView() {
        if (::viewModel.isInitialized) viewModel.disconnect()
        super.onDestroyView()
    }
}
