/*
 * Shows the reviews list from ReviewViewModel, loads more as the user scrolls, and lets the user
 * reply to a review through an inline message box. onCreateView builds the view model and wires
 * observers for errors, loading, the review list and the current team. Each new list rebuilds the
 * adapter and the paging scroll listener. fetchReviews passes the resetPaging flag, which onResume
 * and a team change set to true and reaching the list's end sets to false. A chat tap stores the
 * review in ReviewReplyParam.instance; the Enter key or the send button then posts the comment for
 * it.
 */
package com.peldenix.swellandroid.ui.reviews

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.Model.Review
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.ViewModel.CurrentUser
import com.peldenix.swellandroid.ViewModel.ReviewViewModel
import com.peldenix.swellandroid.ui.filter.FilterForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReviewsFragment: Fragment() {

    private lateinit var viewModel: ReviewViewModel
    private lateinit var reviewAdapter: ReviewAdapter
    private lateinit var viewManager: LinearLayoutManager
    /**
     * Created with the constructing thread's looper; used only to queue the keyboard-show step
     * behind the message box becoming visible.
     */
    private val mHandler = Handler()
    /**
     * First fully visible row, saved on each scroll state change and scrolled back to after a list
     * rebuild or a sent comment, so the list does not jump to the top.
     */
    private var lastItemShowed = 0
    private var resetPaging = false;
    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_reviews, container, false)

        try{
        val context = this.context
        val activity = this.activity
        if (context != null) {
            viewModel = ReviewViewModel(context)
            viewManager = LinearLayoutManager(context)
            var recycleView = root.findViewById<RecyclerView>(R.id.reviewRecycleView)
            recycleView.layoutManager = viewManager

            val viewMessage = root.findViewById<ConstraintLayout>(R.id.viewTextMessage)
            viewMessage.visibility = View.GONE
            // If activity is null this cast throws, and the outer catch skips all remaining setup.
            val manager: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager


            // observers
            viewModel.errorMessage.observe(this, Observer { error ->
                GlobalScope.launch(Dispatchers.Main) {
                    // Toasts are shown on the main dispatcher whatever thread the error value came
                    // from.
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                }
            })
            var btnFilter = root.findViewById<Button>(R.id.btnFilter)
            btnFilter.setOnClickListener{
                val intent = Intent(context, ReviewFilterActivity::class.java)
                startActivity(intent)
            }

            viewModel.isLoading.observe(this, Observer { loading ->
                requireView().findViewById<View>(R.id.reviewViewLoading).visibility = if(loading) View.VISIBLE else View.GONE
            })

            // The safe call skips all list wiring when the view model exposes no reviews LiveData.
            viewModel.reviews?.observe(this, Observer { reviews ->

                requireView().findViewById<View>(R.id.reviewViewBackground).findViewById<TextView>(R.id.lblResultDetail).text = ""
                // An empty list shows the placeholder with the filter description; INVISIBLE
                // rather than GONE keeps its space in the layout.
                requireView().findViewById<View>(R.id.reviewViewBackground).visibility = if(reviews.size == 0)View.VISIBLE else View.INVISIBLE

                requireView().findViewById<View>(R.id.reviewViewBackground).findViewById<TextView>(R.id.lblResultDetail).text = viewModel.getDecriptionFilter()

                try {
                    // A fresh adapter is built for every emitted list, so the saved position is
                    // restored below.
                    reviewAdapter = ReviewAdapter(reviews.toTypedArray<Review>())
                    reviewAdapter.notifyDataSetChanged()
                    // Stores the tapped review for the Enter handler below and opens the message
                    // box.
                    reviewAdapter.onChatClick = { review ->
                        ReviewReplyParam.instance.review = review
                        viewMessage.visibility = View.VISIBLE

                        mHandler.post {
                            // Runs on a later loop pass, after the box is visible, so the forced
                            // keyboard and focus target an on-screen field.
                            manager.toggleSoftInputFromWindow(
                                root.findViewById<EditText>(R.id.txtMessage).applicationWindowToken,
                                InputMethodManager.SHOW_FORCED, 0
                            )
                            root.findViewById<EditText>(R.id.txtMessage).requestFocus()
                        }
                    }
                    root.findViewById<RecyclerView>(R.id.reviewRecycleView).setHasFixedSize(true)
                    root.findViewById<RecyclerView>(R.id.reviewRecycleView).adapter = reviewAdapter
                    root.findViewById<RecyclerView>(R.id.reviewRecycleView).scrollToPosition(lastItemShowed)
                    // Paging Scroller
                    // Each new list replaces the paging listener of the last one.
                    root.findViewById<RecyclerView>(R.id.reviewRecycleView).clearOnScrollListeners()
                    root.findViewById<RecyclerView>(R.id.reviewRecycleView)
                        .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                                super.onScrollStateChanged(recyclerView, newState)
                                // Can be -1 when no row is fully visible.
                                lastItemShowed = viewManager.findFirstCompletelyVisibleItemPosition()
                                // check if scroll reach the end
                                if(!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    // Reached only when the list cannot scroll further down and
                                    // has stopped moving, so each fling to the bottom requests the
                                    // next page once.
                                    resetPaging = false
                                    fetchReviews(context)

                                }
                            }
                        })
                }catch (e: Exception){
                    Log.e("Log", e.localizedMessage)
                }
            })

            // Only Enter is handled and only on ACTION_UP; every other key, including Enter's
            // ACTION_DOWN, returns false so the EditText handles it.
            root.findViewById<EditText>(R.id.txtMessage)?.setOnKeyListener { _, keyCode, event ->
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        // Blank or whitespace-only text sends nothing and just hides the keyboard.
                        if(root.findViewById<EditText>(R.id.txtMessage).text.trim().isEmpty()){

                            // hide keyboard
                            manager.hideSoftInputFromWindow(view!!.windowToken, 0)
                        }else{
                            // With no stored review or a review without an id, nothing is sent,
                            // but the event is still consumed.
                            val review = ReviewReplyParam.instance.review
                            if (review != null) {
                                val id = review.id
                                if(id != null) {
                                    // On failure the box stays open with the typed text kept; on
                                    // success it is cleared, closed and the list scrolled back.
                                    viewModel.sendComment(
                                        root.findViewById<EditText>(R.id.txtMessage)?.text.toString(),
                                        id, context)
                                    {success ->
                                        if(success){
                                            root.findViewById<EditText>(R.id.txtMessage).setText("")
                                            viewMessage.visibility = View.GONE

                                            // hide keyboard
                                            manager.hideSoftInputFromWindow(view!!.windowToken, 0)

                                            root.findViewById<RecyclerView>(R.id.reviewRecycleView).scrollToPosition(lastItemShowed)

                                        }
                                    }
                                }

                            }

                        }
                        return@setOnKeyListener true
                    }
                }
                return@setOnKeyListener false
            }

            // send message by clicking button
            root.findViewById<ImageView>(R.id.btnSendMessage)?.setOnClickListener{
                // A synthetic Enter ACTION_UP makes the button reuse the key listener's send path.
                root.findViewById<EditText>(R.id.txtMessage)?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            }

            // LiveData also delivers the current team once the fragment starts, if one is set, so
            // this can fetch in addition to the initial call below.
            CurrentUser.team.observe(this, Observer {
                resetPaging = true
                fetchReviews(context)
            })

            // fetch reviews
            fetchReviews(context)
        }

        } catch (e: Exception){
            // Any setup failure is only logged; the inflated view is still returned.
            Log.e("error", e.localizedMessage)
            e.printStackTrace()
        }

        return root
    }

    override fun onResume(){
        // Set before fetching so returning to the screen reloads from the start with the current
        // filter.
        resetPaging = true
        val context = this.context
        if(context != null)
            fetchReviews(context)

        super.onResume()
    }

    /**
     * Filter values are read from the shared FilterForm.instance at each call, so changes to it
     * take effect on the next fetch, such as the one in onResume after coming back from the filter
     * screen.
     */
    fun fetchReviews(context: Context){
        val filter = FilterForm.instance
        viewModel.fetchReviews(resetPaging, filter.location, filter.campaign, filter.fromDate, filter.toDate, filter.origin, context)
    }


}
