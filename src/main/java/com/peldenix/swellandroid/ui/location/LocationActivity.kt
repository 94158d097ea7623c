/*
 * Shows a list of locations for the user to pick from. onCreate builds a LocationViewModel,
 * registers observers on its errorMessage and isLoading values, then calls fetchLocations. Each
 * isLoading update reads allLocations and rebuilds the RecyclerView with a new LocationAdapter.
 * Choosing a row writes the location into the shared FilterForm and ContactParam instances and
 * closes the screen, while going back clears the MessageChatParam template instead.
 */
package com.peldenix.swellandroid.ui.location

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.ViewModel.LocationViewModel
import com.peldenix.swellandroid.ui.contact.ContactParam
import com.peldenix.swellandroid.ui.filter.FilterForm
import com.peldenix.swellandroid.ui.messages.MessageChatParam

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LocationActivity : AppCompatActivity() {

    lateinit var viewmodelLocation: LocationViewModel
    lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<LocationAdapter.MyViewLocation>
    lateinit var viewManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        try {

            viewmodelLocation = LocationViewModel(SwellContext.appContext)

            // Toasts use the application context and are posted on the main dispatcher.
            viewmodelLocation.errorMessage.observe(this, Observer {
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(SwellContext.appContext, it, Toast.LENGTH_SHORT).show()
                }
            })

            // The list is rebuilt on every loading change, not only the last one. While
            // allLocations is null nothing past the loading view runs; once it is set, each later
            // change replaces the layout manager and adapter with new ones.
            viewmodelLocation.isLoading.observe(this, Observer {
                val loadingView = findViewById<View>(R.id.locationViewLoading)
                loadingView.visibility = if (it) View.VISIBLE else View.GONE

                viewManager = LinearLayoutManager(this)
                viewmodelLocation.allLocations?.let {
                    val background = findViewById<View>(R.id.locationViewBackground)
                    // The background view stands in for the list when zero locations came back: an
                    // empty list shows it, and three locations hide it.
                    background.visibility = if (it.size == 0) View.VISIBLE else View.GONE

                    recyclerView = findViewById<RecyclerView>(R.id.overviewRecyclerView).apply {
                        setHasFixedSize(true)
                        layoutManager = viewManager
                        // Passing false turns off the adapter's selected and unselected
                        // backgrounds and makes each row wrap its content.
                        adapter = LocationAdapter(it.toTypedArray(), false)
                    }


                    try {
                        // The click handler has to be set again on each new adapter, because
                        // onItemClick starts uninitialized.
                        val myAdapter = recyclerView.adapter as LocationAdapter
                        // Picking a location stores it in both FilterForm and ContactParam, then
                        // leaves without onBackPressed, so a pending template is kept for the
                        // screen that asked for the location.
                        myAdapter.onItemClick = {
                            FilterForm.instance.location = it
                            ContactParam.instance.location = it
                            finish()
                            overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
                        }

                    } catch (e: Exception) {
                        Log.e("Error", e.localizedMessage.toString())
                    }
                }

            })

            // This is called after both observers are registered, so the first updates it causes
            // reach them.
            viewmodelLocation.fetchLocations()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Backing out of this screen resets the MessageChatParam template to null.
     */
    override fun onBackPressed() {
        MessageChatParam.instance.template = null
        finish()
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
    }
}
