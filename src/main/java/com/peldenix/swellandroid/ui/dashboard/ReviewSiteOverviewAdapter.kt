/*
 * Shows one RecyclerView row per DashboardPublicOverview, with an average, a label, a bracketed
 * data value and an icon. Rows come from row_review_site_overview, and onBindViewHolder writes the
 * texts first and then picks the icon through ImageUtil.getImage using the label's text and the
 * row's context.
 */
package com.peldenix.swellandroid.ui.dashboard

import android.view.ViewGroup
import android.view.LayoutInflater
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.Model.DashboardPublicOverview
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.ImageUtil
import com.mikhaellopez.circularimageview.CircularImageView

class ReviewSiteOverviewAdapter(private val siteOverviews: List<DashboardPublicOverview>) :
    RecyclerView.Adapter<ReviewSiteOverviewAdapter.MyViewOverview>() {

    class MyViewOverview(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewSiteOverviewAdapter.MyViewOverview {
        val rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_review_site_overview, parent, false) as ConstraintLayout
        return MyViewOverview(
            rowView
        )
    }

    override fun getItemCount(): Int {
        return siteOverviews.size
    }

    override fun onBindViewHolder(myViewOverview: MyViewOverview, position: Int) {
        val siteOverview = siteOverviews[position]

        if (siteOverview != null) {
            // The average gets a star appended, and data is wrapped in brackets, so data printing
            // as 12 reads "#(12)".
            myViewOverview.rowView.findViewById<TextView>(R.id.lblAverage).text = siteOverview.average + " ★"
            myViewOverview.rowView.findViewById<TextView>(R.id.lblTeamElement).text = siteOverview.label
            myViewOverview.rowView.findViewById<TextView>(R.id.lblUsername).text = "#(" + siteOverview.data + ")"

            // The icon is looked up from the label text. When none is found, imgFrom is cleared.
            var siteIcon = ImageUtil.getImage(siteOverview.label.toString(), myViewOverview.rowView.context)
            // Holders are reused across positions, so the null branch must reset imgFrom;
            // otherwise a row without an icon would keep the icon of whichever item was bound to
            // that holder before.
            if (siteIcon != null) {
                myViewOverview.rowView.findViewById<CircularImageView>(R.id.imgFrom).setImageResource(siteIcon)
            } else myViewOverview.rowView.findViewById<CircularImageView>(R.id.imgFrom).setImageDrawable(null)
        }
    }
}
