/*
 * Binds a fixed array of Review objects into row_review rows for a RecyclerView. Each bind looks
 * its views up on the row's ConstraintLayout and rewrites every visibility, image, tint, text and
 * color it touches, so a recycled row keeps nothing from its previous review. Chat button taps go
 * to the onChatClick callback, which callers set after construction.
 */
package com.peldenix.swellandroid.ui.reviews

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.peldenix.swellandroid.Model.Review
import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.formatDate

class ReviewAdapter(private val reviews: Array<Review>):RecyclerView.Adapter<ReviewAdapter.MyViewReview>() {
    /**
     * Receives the review of the tapped row; while it is null, taps do nothing.
     */
    var onChatClick:((review:Review)->Unit)? =null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewReview {
        // The row is inflated without attaching because RecyclerView attaches rows itself; the
        // cast throws if row_review's root is not a ConstraintLayout.
        val wrapper = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.row_review,parent, false) as ConstraintLayout
        return MyViewReview(wrapper)
    }

    override fun onBindViewHolder(holder: MyViewReview, position: Int) {
        val rootView= holder.rowView
        val review = reviews[position]
        with(rootView) {
            val starIds= arrayOf(R.id.imgStar1,R.id.imgStar2,R.id.imgStar3,R.id.imgStar4,R.id.imgStar5)
            val stars: ArrayList<ImageView> = arrayListOf(*starIds.map{
                rootView.findViewById<ImageView>(it)
            }.toTypedArray())
            val starCount=stars.size
            // A missing rating counts as zero, so no star is filled.
            val calificationScore= (review.rating?:0)
            val btnChat= rootView.findViewById<Button>(R.id.btnChat)
            btnChat.visibility=if(review.toHiddenChat()){
               View.GONE
            }else {
               View.VISIBLE
            }
            for (k in 0 until starCount) {
                val star = stars[k]
                // Stars show only when a rating exists, but a non-null showRatings then overrides
                // that and forces them visible or hidden.
                star.visibility=if(review.rating != null){ View.VISIBLE}else{View.GONE}
                review.showRatings.let {
                    star.visibility=if(it!=null){if(it){ View.VISIBLE}else{View.GONE}}else{star.visibility}}
                // Every star is reset to the outline first and filled when its index is below the
                // rating, so a rating of 3 fills stars 0 to 2 and leaves 3 and 4 outlined.
                star.setImageResource(R.drawable.img_star_out)
                if (k.toLong() < calificationScore) {
                    star.setImageResource(R.drawable.img_star_fill)
                }
            }

            val imgFrom=rootView.findViewById<ImageView>(R.id.imgFrom)
            // Clears any tint left on a recycled row, so only the one matching icon URL below gets
            // tinted.
            imgFrom.setColorFilter(0x00000000)

            if(review.urlIcon != null){
                val iconUrl=review.urlIcon
                Glide.with(rootView).load(iconUrl).into(imgFrom)

                // The tint is set on the view, so it also applies to the image Glide loads later.
                if(iconUrl=="https://cdn.example/img/logo-small-white.png"){
                    imgFrom.setColorFilter(ContextCompat.getColor(rootView.context,R.color.colorBaseSwell))
                }
            }
            rootView.findViewById<TextView>(R.id.lblUsername).text=
                review.reviewerName
            // The date follows the reviewer's name on a second line.
            if(review.reviewDate!=null) {
                rootView.findViewById<TextView>(R.id.lblUsername).append(
                    "\n" + review.reviewDate.formatDate)
            }
            val body = review.body
            if(body!=null){
                 rootView.findViewById<TextView>(R.id.lblReview).text=body
                // paintFlags are assigned, not combined, in both branches, so a recycled row never
                // keeps the other branch's flags.
                rootView.findViewById<TextView>(R.id.lblReview).paintFlags=  android.graphics.Paint.ANTI_ALIAS_FLAG
                rootView.findViewById<TextView>(R.id.lblReview).setTextColor(ContextCompat.getColor(rootView.context, R.color.black_overlay))
            }else{
                rootView.findViewById<TextView>(R.id.lblReview).text="no feedback"
                rootView.findViewById<TextView>(R.id.lblReview).paintFlags=  android.graphics.Paint.ANTI_ALIAS_FLAG  or android.graphics.Paint.FILTER_BITMAP_FLAG
                rootView.findViewById<TextView>(R.id.lblReview).setTextColor(ContextCompat.getColor(rootView.context, R.color.colorNoFeedback))
            }
             // Non-null replies with non-blank bodies are joined, each followed by three line
             // breaks; the label is hidden when none qualify.
             var replyStringBuilder= StringBuilder("")
            review.comments?.forEach(){
                if(it!=null) {
                    val bodyText = it.body
                    if (bodyText != null && bodyText.isNotBlank()) {
                        replyStringBuilder.append(bodyText)
                        replyStringBuilder.append("\n\n\n")
                    }
                }
            }
            rootView.findViewById<TextView>(R.id.lblReply).text=replyStringBuilder
            rootView.findViewById<TextView>(R.id.lblReply).visibility=if(replyStringBuilder.isEmpty()){View.GONE}else{
                View.VISIBLE}
            // Falls back to "No location" when the review has no location or the location has no
            // name.
            rootView.findViewById< TextView>(R.id.lblLocation).text=
                 review.location?.name?:"No location"
            // The listener reads reviews at the position captured during this bind; exceptions
            // from the callback are logged and not rethrown.
            rootView.findViewById<Button>(R.id.btnChat).setOnClickListener {
                try{
                   onChatClick?.invoke(reviews[position])
                }catch (ex:Exception){
                    Log.e("Error",ex.localizedMessage.toString())
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return reviews.size
    }

    /**
     * Holds only the row root; child views are looked up on every bind.
     */
    class MyViewReview(val rowView: ConstraintLayout) : RecyclerView.ViewHolder(rowView) {

    }
}
