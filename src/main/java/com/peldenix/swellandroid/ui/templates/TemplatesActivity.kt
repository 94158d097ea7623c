/*
 * Shows a pageable list of text templates and hands the chosen one back to the previous screen.
 * onCreate builds a TemplateViewModel and watches three of its values: error text becomes a toast,
 * the loading flag toggles a progress view, and each template list becomes a fresh
 * TextTemplateAdapter. It also installs a scroll listener that asks for more once the user reaches
 * the bottom. loadTemplates reads the template type from the shared MessageChatParam.instance and
 * starts a fetch only when that type is set. A tap stores the template on the same shared object
 * and closes the screen, so the caller reads the choice from there.
 */
package com.peldenix.swellandroid.ui.templates

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.Model.TextTemplate
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.ViewModel.TemplateViewModel
import com.peldenix.swellandroid.ui.messages.MessageChatParam

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TemplatesActivity : AppCompatActivity() {

    private lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var viewAdapter: TextTemplateAdapter
    private lateinit var viewModel : TemplateViewModel

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_texttemplates)



        viewModel = TemplateViewModel(this.baseContext)

        // The layout manager is attached once here, while the adapter is swapped in later for
        // every list the view model emits.
        viewManager =LinearLayoutManager(this.baseContext)
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.texttemplateRecyclerView).apply{
            layoutManager = viewManager
        }

        //Binding Data
        viewModel.errorMessage.observe(this, Observer { data ->
            GlobalScope.launch(Dispatchers.Main) {
                // The toast uses SwellContext.appContext rather than this activity and is posted
                // on the main dispatcher.
                Toast.makeText(SwellContext.appContext, data, Toast.LENGTH_SHORT).show()
            }
        })

        viewModel.isLoading.observe(this, object: Observer<Boolean> {
            override fun onChanged(loading: Boolean?) {
                // True shows the progress view; false sets it to GONE, so it takes no space in the
                // layout.
                findViewById<View>(R.id.texttemplateLoading).visibility = if (loading!!) View.VISIBLE else View.GONE
            }
        })

        // The safe call means no list observer is attached when templates is null, and the list
        // then stays empty.
        viewModel.templates?.observe(this, object: Observer<ArrayList<TextTemplate>> {
            override fun onChanged(templates: ArrayList<TextTemplate>?) {
                try {
                    // Every emission builds a new adapter from an array copy of the list, so the
                    // screen shows exactly that list; rows from earlier pages appear only if the
                    // emitted list still holds them.
                    viewAdapter = TextTemplateAdapter(templates!!.toTypedArray())
                    viewAdapter.notifyDataSetChanged()
                    // The choice is left on the MessageChatParam singleton before onBackPressed,
                    // so it is in place when the previous screen resumes.
                    viewAdapter.onItemClick = { template ->

                        MessageChatParam.instance.template = template
                        onBackPressed()

                    }
                    findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.texttemplateRecyclerView).apply {
                        setHasFixedSize(true)
                        adapter = viewAdapter
                    }
                    // Each new list replaces the paging listener of the last one.
                    findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.texttemplateRecyclerView).clearOnScrollListeners()
                    findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.texttemplateRecyclerView).addOnScrollListener(object :
                        RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            super.onScrollStateChanged(recyclerView, newState)

                            // Runs only once the list can no longer scroll down and scrolling has
                            // settled. It then asks for more
                            // templates.
                            if (!recyclerView.canScrollVertically(1)) {
                                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    Log.d("-----", "end")
                                    loadTemplates()
                                }
                            }
                        }
                    })
                } catch (e: Exception){
                    // If building or installing the adapter throws, the error is only logged and
                    // the previous adapter stays on screen.
                    e.printStackTrace()
                    Log.e("Log",e.localizedMessage.toString())
                }
            }
        })


        // This first fetch runs after all observers are attached; later fetches come from the
        // scroll listener.
        loadTemplates()
    }

    /**
     * It is called from onCreate and from each idle scroll at the bottom, and nothing here skips a
     * call while a fetch is still running.
     */
    public fun loadTemplates() {
        val templateType = MessageChatParam.instance.templateType

        // With no template type set, no fetch starts and the list keeps what it has.
        if (templateType != null) {
            viewModel.fetchTeamplates(applicationContext, templateType)
        }
    }
}
