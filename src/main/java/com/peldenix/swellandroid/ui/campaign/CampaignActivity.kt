/*
 * Shows a searchable list of campaigns from CampaignViewModel, loads more when scrolled to the
 * end, and stores the tapped campaign in FilterForm before closing. onCreate sets up the
 * RecyclerView and observes the view model's error, loading and campaign LiveData, then asks for
 * the first batch. Each list the view model emits builds a new CampaignAdapter, scrolls back to
 * lastItemShowed and installs a fresh scroll listener that asks for more data. Submitting a search
 * calls fetchCampaigns with the query and true. Any exception during setup shows a toast and
 * closes the screen.
 */
package com.peldenix.swellandroid.ui.campaign

import android.os.Bundle
import android.view.View
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.ViewModel.CampaignViewModel
import com.peldenix.swellandroid.ui.filter.FilterForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CampaignActivity : AppCompatActivity() {

    private lateinit var viewmodelCampaign: CampaignViewModel

    private lateinit var viewManager : LinearLayoutManager

    private lateinit var adapterCompaign: RecyclerView.Adapter<CampaignAdapter.MyViewCampaign>

    /**
     * Index of the first fully visible row, saved on every scroll state change and used to restore
     * the position after the list is rebuilt; starts at 0, the top.
     */
    private var lastItemShowed : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_campaign)

        try {

            viewmodelCampaign = CampaignViewModel(applicationContext)

            viewManager = LinearLayoutManager(this)

            // The layout manager is attached now, because a RecyclerView shows no rows until it
            // has one.
            findViewById<RecyclerView>(R.id.campaignRecyclerView).apply {
                layoutManager = viewManager
            }

            /**Observer** */
            viewmodelCampaign.errorMessage.observe(this, Observer {message ->
                GlobalScope.launch(Dispatchers.Main) {
                    // Each error message from the view model is shown as a short toast on the main
                    // dispatcher.
                    Toast.makeText(applicationContext,message, Toast.LENGTH_SHORT).show()
                }
            })


            viewmodelCampaign.isLoading.observe(this, Observer { showLoading ->
                	findViewById<View>(R.id.campaignViewLoading).visibility = if (showLoading)
                        View.VISIBLE
                    else
                        View.GONE
            })

            // The safe call skips observing if campaigns is null. An empty list (count 0) shows
            // the empty background; any other count hides it.
            viewmodelCampaign.campaigns?.observe(this, Observer { it ->
                findViewById<View>(R.id.campaignViewBackground).visibility = if (it.count() == 0)
                    View.VISIBLE
                else
                    View.GONE
                // A new adapter is built from the whole list on every emission rather than
                // updating the old one, so the click handler and scroll position must be set up
                // again below.
                adapterCompaign = CampaignAdapter(it.toTypedArray())
                adapterCompaign.notifyDataSetChanged()
                (adapterCompaign as CampaignAdapter).onItemClick = { campaign ->
                    FilterForm.instance.campaign = campaign
                    onBackPressed()
                }
                findViewById<RecyclerView>(R.id.campaignRecyclerView).apply {
                    // improve performance if you know that changes in context
                    // won't change the layout size.
                    setHasFixedSize(true)

                    // specify an adapter
                    adapter = adapterCompaign
                }
                // Brings the user back to the row they last had fully in view before the list was
                // replaced.
                findViewById<RecyclerView>(R.id.campaignRecyclerView).scrollToPosition(lastItemShowed)
                // Each new list replaces the paging listener of the last one.
                findViewById<RecyclerView>(R.id.campaignRecyclerView).clearOnScrollListeners()
                findViewById<RecyclerView>(R.id.campaignRecyclerView).addOnScrollListener(object: RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION
                        // (-1) when no row is fully visible.
                        lastItemShowed = viewManager.findFirstCompletelyVisibleItemPosition()

                        // canScrollVertically(1) is false only at the bottom; fetching waits for
                        // the idle state, so one fling fetches once when it stops rather than on
                        // each state change.
                        if (!recyclerView.canScrollVertically(1)) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE){
                                viewmodelCampaign.fetchCampaigns("")
                            }
                        }
                    }

                })
            })

            /**Controls Actions**/
            findViewById<SearchView>(R.id.searchCampaign).setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // Returning false lets the SearchView also carry out its default submit
                    // action.
                    viewmodelCampaign.fetchCampaigns(query, true)
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    return false
                }


            })

            // Called last, after every observer is registered, to request the first batch.
            viewmodelCampaign.fetchCampaigns("")

        } catch (ex: Exception){ //Error en tiempo de ejecucion
            // Any failure in the setup above ends up here, so the user sees the message and leaves
            // the screen.
            Toast.makeText(this, "Error: ${ex.localizedMessage}", Toast.LENGTH_SHORT).show()
            onBackPressed()
        }
    }

    /**
     * Also used after a campaign is picked; the transition set right after finish() animates the
     * close.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
    }
}
