/*
 * Binds each OverallGeneral in the given array to one RecyclerView row inflated from
 * row_review_score_by_time. onCreateViewHolder only inflates the row, and onBindViewHolder fills
 * its three labels from the item at that position.
 */
package com.peldenix.swellandroid.ui.dashboard

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.R

import com.peldenix.swellandroid.Model.OverallGeneral

class ReviewOverviewAdapter(private val listOverviewGeneral: Array<OverallGeneral>) :
    RecyclerView.Adapter<ReviewOverviewAdapter.MyViewOverview>() {

    class MyViewOverview(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewOverviewAdapter.MyViewOverview {
        /**
         * The row is inflated with attachToRoot false because RecyclerView attaches it itself, and
         * the cast requires the layout's root to be a ConstraintLayout.
         */
        val rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_review_score_by_time, parent, false) as ConstraintLayout
        return MyViewOverview(
            rowView
        )
    }

    override fun getItemCount(): Int {
        return listOverviewGeneral.size
    }

    override fun onBindViewHolder(myViewOverview: MyViewOverview, position: Int) {
        val overallGeneral = listOverviewGeneral[position]

        if (overallGeneral != null) {
            myViewOverview.rowView.findViewById<TextView>(R.id.lblTime).text = overallGeneral.title
            // lblUsername shows the review count and lblAverage the average score with a star
            // appended, so an average printing as 4.5 reads "4.5 ★".
            myViewOverview.rowView.findViewById<TextView>(R.id.lblUsername).text = overallGeneral.totalReviews.toString()
            myViewOverview.rowView.findViewById<TextView>(R.id.lblAverage).text = overallGeneral.avgScore.toString() + " ★"

        }
    }
}
