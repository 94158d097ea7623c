/*
 * Shows a team dashboard by inflating one layout and filling it from DashboardViewModel's LiveData
 * streams: summary labels, two recycler lists, five invite counters and a combined column/line
 * chart. onCreateView builds the view models and registers observers on isLoading, errorMessage,
 * dashboard and dashboardPublicOverview. It then requests the data, and it requests it again each
 * time CurrentUser.team emits. The inflated view is kept in root so observers and showGraph can
 * reach its children. listTrendingOverTime must be assigned before showGraph runs, and the
 * dashboard observer keeps that order.
 */
package com.peldenix.swellandroid.ui.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aachartmodel.aainfographics.AAInfographicsLib.AAChartConfiger.AAChartAnimationType
import com.aachartmodel.aainfographics.AAInfographicsLib.AAChartConfiger.AAChartModel
import com.aachartmodel.aainfographics.AAInfographicsLib.AAChartConfiger.AAChartSymbolStyleType
import com.aachartmodel.aainfographics.AAInfographicsLib.AAChartConfiger.AAChartSymbolType
import com.aachartmodel.aainfographics.AAInfographicsLib.AAChartConfiger.AAChartType
import com.aachartmodel.aainfographics.AAInfographicsLib.AAChartConfiger.AAChartView
import com.aachartmodel.aainfographics.AAInfographicsLib.AAChartConfiger.AASeriesElement
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.ViewModel.CurrentUser
import com.peldenix.swellandroid.ViewModel.DashboardViewModel
import com.peldenix.swellandroid.ViewModel.PushViewModel
import com.google.firebase.iid.FirebaseInstanceId
import com.vaibhavlakhera.circularprogressview.CircularProgressView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import com.peldenix.swellandroid.Model.TrendingOverTime

/**
 * Holds no data of its own beyond the last trending list. Everything shown is re-derived on each
 * LiveData emission.
 */
class DashboardFragment : Fragment() {

    private lateinit var dashboardViewModel: DashboardViewModel
    private lateinit var pushViewModel: PushViewModel
    /**
     * Assigned first thing in onCreateView, before any observer can fire, so later reads never hit
     * an uninitialised lateinit.
     */
    private lateinit var root : View

    lateinit var overviewViewManager: RecyclerView.LayoutManager
    lateinit var overviewRecyclerView: RecyclerView
    lateinit var reviewViewManager: RecyclerView.LayoutManager
    lateinit var reviewRecyclerView: RecyclerView
    /**
     * Written by the dashboard observer immediately before showGraph reads it. Calling showGraph
     * before any dashboard arrives would throw UninitializedPropertyAccessException.
     */
    lateinit var listTrendingOverTime: List<TrendingOverTime>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        root = inflater.inflate(R.layout.fragment_dashboard, container, false)

        // When the fragment has no activity, no view models or observers are created, and the bare
        // layout is returned.
        activity?.let { activity ->
            dashboardViewModel = DashboardViewModel(context = SwellContext.appContext)
            pushViewModel = PushViewModel(context = SwellContext.appContext)

            // A push token is only sent when one is already available. A null token skips
            // registration.
            FirebaseInstanceId.getInstance().token?.let {
                pushViewModel.setToken(it)
            }

            // All observers are bound to viewLifecycleOwner, so they stop when this view is
            // destroyed. Every emission of the team reloads the whole dashboard.
            CurrentUser.team.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                dashboardViewModel.fetchDashboard()
            })

            dashboardViewModel.isLoading.observe(viewLifecycleOwner, androidx.lifecycle.Observer { isLoading ->
                root.findViewById<View>(R.id.dashboardViewLoading).visibility = if (isLoading) View.VISIBLE else View.INVISIBLE
            })

            dashboardViewModel.errorMessage.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                GlobalScope.launch (Dispatchers.Main) {
                    // Uses the application context, so the toast does not depend on this fragment
                    // still being attached.
                    Toast.makeText(SwellContext.appContext, it, Toast.LENGTH_SHORT).show()
                }
            })

            // Each emission rebuilds the overview list, labels, chart and invite gauges from
            // scratch. Sections whose data is null are left as they were.
            dashboardViewModel.dashboard.observe(viewLifecycleOwner, androidx.lifecycle.Observer { dashboard ->
                root.let { currentView ->
                    dashboard?.trending?.let { trending ->
                        try {
                            GlobalScope.launch (Dispatchers.Main) {
                                // A fresh horizontal layout manager is made for each emission,
                                // since a RecyclerView's manager cannot be shared.
                                overviewViewManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                                overviewRecyclerView = currentView.findViewById<RecyclerView>(R.id.overviewRecyclerView).apply {
                                    setHasFixedSize(true)
                                    layoutManager = overviewViewManager

                                    // The titles are written into the trending objects themselves,
                                    // which the adapter then reads. List order fixes the on-screen
                                    // order: this month, last month, this year.
                                    val thisMonth = trending.thisMonth!!
                                    thisMonth.title = "This Month"
                                    val lastMonth = trending.lastMonth!!
                                    lastMonth.title = "Last Month"
                                    val thisYear = trending.thisYear!!
                                    thisYear.title = "This Year"

                                    val generalList = arrayListOf(
                                        thisMonth,
                                        lastMonth,
                                        thisYear
                                    )

                                    adapter = ReviewOverviewAdapter(generalList.toTypedArray())
                                }

                                // The coroutine writes into the layout this fragment inflated,
                                // which it still holds if the user has left the screen meanwhile.
                                trending.overall?.let { overall ->
                                    currentView.findViewById<ImageView>(R.id.imgFromLastMonthIndicator).setImageResource(
                                        if (overall.hasIncreased) R.drawable.ico_arrow_up else R.drawable.ico_arrow_down)
                                    currentView.findViewById<TextView>(R.id.lblAverageScore).text = "${overall.avgScore}"
                                    // The two spaces before "total reviews" appear verbatim in the
                                    // label.
                                    currentView.findViewById<TextView>(R.id.lblTotalReviews).text = "${overall.totalReviews}  total reviews"
                                    currentView.findViewById<TextView>(R.id.lblFromLastMonth).text = "${overall.fromLastMonth}% from the last month"
                                }
                            }
                        } catch (e: Exception) {
                            Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }

                    // The series is stored first because showGraph reads the field rather than
                    // taking a parameter.
                    dashboard?.trendingOverTime?.let {overtime ->
                        listTrendingOverTime = overtime

                        showGraph()
                    }

                    // Positions are fixed: 0 is the total, then 1 scheduled, 2 opened, 3 clicked
                    // and 4 failed, each drawn as a share of the total. The list needs at least
                    // five entries. For example, a total of 40 with 10 opened gives percent(10,
                    // 40) = 25.
                    dashboard?.invitesOverview?.let { invitesOverviews ->
                        // Avoid dividing by zero when there are no invites
                        val total = if (invitesOverviews[0].value.toInt() == 0) 1 else invitesOverviews[0].value.toInt()

                        // The button shows the raw total, so zero invites displays 0 even though
                        // the divisor became 1.
                        view!!.findViewById<Button>(R.id.btnTotal).text = "${invitesOverviews[0].value.toInt()}"

                        // The second argument asks the view to animate to the new value.
                        view!!.findViewById<CircularProgressView>(R.id.graphScheduled)
                            .setProgress(percent(invitesOverviews[1].value.toInt(), total), true)

                        view!!.findViewById<CircularProgressView>(R.id.graphOpened)
                            .setProgress(percent(invitesOverviews[2].value.toInt(), total), true)

                        view!!.findViewById<CircularProgressView>(R.id.graphClicked)
                            .setProgress(percent(invitesOverviews[3].value.toInt(), total), true)

                        view!!.findViewById<CircularProgressView>(R.id.graphFailed)
                            .setProgress(percent(invitesOverviews[4].value.toInt(), total), true)
                    }
                }
            })

            // The per-site review list is filled independently of the main dashboard payload.
            dashboardViewModel.dashboardPublicOverview.observe(viewLifecycleOwner, androidx.lifecycle.Observer { dashboardPublicOverview ->
                try {
                    root.let { currentView ->
                        GlobalScope.launch (Dispatchers.Main) {
                            reviewViewManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                            reviewRecyclerView = currentView.findViewById<RecyclerView>(R.id.reviewSitesRecyclerView).apply {
                                setHasFixedSize(true)
                                layoutManager = reviewViewManager
                                // A null overview leaves the list with no adapter, so it shows
                                // nothing.
                                adapter = dashboardPublicOverview?.let { ReviewSiteOverviewAdapter(it) }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            })

            // Requests the initial load once all observers are in place, so the first results are
            // not missed.
            dashboardViewModel.fetchDashboard()
        }

        return root
    }

    /**
     * Integer arithmetic truncates. For example, 7 of 30 gives 700 / 30 = 23. A total of 0 would
     * throw ArithmeticException, which is why callers substitute 1.
     */
    fun percent(quantidade: Int, total: Int): Int {
        return (quantidade * 100) / total
    }

    /**
     * Builds three parallel lists in one pass, so index i of categories, reviews and avg_score all
     * describe the same interval.
     */
    fun showGraph() {
        val categories = ArrayList<String>()
        val reviews = ArrayList<Any>()
        val avg_score = ArrayList<Any>()

        listTrendingOverTime.forEach { item ->
            avg_score.add(item.average)
            reviews.add(item.reviews)
            categories.add(item.interval)
        }

        // Both series share the interval categories on the x-axis. Reviews are drawn as columns
        // and the average as a line, and the two theme colours apply in series order. A zero
        // marker radius hides point markers, and a zero title font hides the title.
        val aaChartModel: AAChartModel = AAChartModel()
            .animationType(AAChartAnimationType.Elastic)
            .animationDuration(5000)
            .backgroundColor("#ffffff")
            .categories(categories.toTypedArray())
            .chartType(AAChartType.Line)
            .colorsTheme(arrayOf("#FB0065","#1D70E9"))
            .dataLabelsEnabled(false)
            .legendEnabled(false)
            .titleFontSize(0f)
            .markerSymbolStyle(AAChartSymbolStyleType.InnerBlank)
            .markerSymbol(AAChartSymbolType.Circle)
            .markerRadius(0f)
            .yAxisTitle("")
            .series(
                arrayOf(
                    AASeriesElement()
                        .name("Reviews")
                        .type(AAChartType.Column)
                        .data(reviews.toTypedArray()),
                    AASeriesElement()
                        .name("Average Score")
                        .type(AAChartType.Line)
                        .data(avg_score.toTypedArray())
                )
            )

        // The nullable lookup means a layout without graphView simply draws nothing instead of
        // crashing.
        val aaChartView: AAChartView? = root.findViewById(R.id.graphView)
        aaChartView?.aa_drawChartWithChartModel(aaChartModel)
    }

}
