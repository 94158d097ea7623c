/*
 * Pages through reviews from DataServiceReview, adds each page to allReviews and publishes the
 * list through the reviews LiveData, with isLoading and errorMessage for UI state. fetchReviews
 * uses the last page's meta and next link in reviewData to decide whether to request more, and a
 * reset clears both before the request. Service callbacks switch to the main dispatcher before
 * touching any LiveData, since setValue must run on the main thread. sendComment posts a comment
 * and adds it to the matching review in the same list.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import android.icu.text.SimpleDateFormat
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.Campaign
import com.peldenix.swellandroid.Model.Location
import com.peldenix.swellandroid.Model.Review
import com.peldenix.swellandroid.Model.ReviewData
import com.peldenix.swellandroid.Service.DataServiceReview
import com.peldenix.swellandroid.Util.onlyHttps
import com.peldenix.swellandroid.ui.filter.FilterForm
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReviewViewModel(context:Context) {

    val reviews: MutableLiveData<ArrayList<Review>> by lazy { // live data
        MutableLiveData<ArrayList<Review>>()
    }
    val isLoading: MutableLiveData<Boolean> by lazy { // live data
        MutableLiveData<Boolean>()
    }
    val errorMessage: MutableLiveData<String> by lazy { // live data
        MutableLiveData<String>()
    }

    /**
     * Holds the most recent successfully fetched page, whose meta and links drive the next fetch.
     */
    var reviewData:ReviewData? = null
    /**
     * Every review fetched since the last reset; stays null until the first page arrives.
     */
    var allReviews:ArrayList<Review>? = null

    private var dataService : DataServiceReview = DataServiceReview()

    private var context:Context

    init {
        // setValue requires the main thread, so the view model must be constructed there.
        isLoading.setValue(false)
        this.context = context
    }

    /**
     * Each present filter field adds a line that starts with a newline, e.g. only a location
     * "North" gives "\nLocation: North". Without a FilterForm instance the result is an empty
     * string.
     */
    fun getDecriptionFilter():String{
        var result = StringBuilder("")

        FilterForm.instance?.let { filter ->
            filter.location?.let { result.append("\nLocation: ${it.name}") }
            filter.campaign?.let { result.append("\nCampaign: ${it.name}") }
            filter.origin?.let { result.append("\nOrigin: ${it}") }
            try {
                val formatter = SimpleDateFormat("yyyy-MM-dd",Locale.US)
                // The date range line is added only when both dates are set; a formatting
                // exception drops it but keeps the lines already appended.
                FilterForm.instance?.fromDate?.let { fromDate ->
                    val from = formatter.format(fromDate)
                    FilterForm.instance?.toDate?.let { toDate ->
                        result.append("\nDate Range: " +
                                "${from} - ${formatter.format(toDate)}")
                    }
                }
            } catch (e: Exception) {
                Log.e("decriptionFilter Error",e.localizedMessage)
            }


        }
        return result.toString()
    }

    fun fetchReviews(resetPaging:Boolean = false,
                     location: Location?,
                     campaign: Campaign?,
                     fromDate: Date?,
                     toDate: Date?,
                     origin:String?,
                     context:Context
    ){
        // Fetch Data from Service
        // set the result in LiveData
        if (isLoading.value == true) return;

        // Clearing both fields makes the paging checks below behave as a first fetch.
        if (resetPaging) {
            reviewData = null
            allReviews = null
        }

        // On the last page this returns before isLoading is set, so no request is made and only
        // the error message changes.
        reviewData?.meta?.let { meta ->
            if (meta.currentPage == meta.lastPage) {
                Log.i("Error","No More Pages")
                errorMessage.setValue("No more reviews")
                return
            }
        }
        isLoading.setValue(true)
        var nextUrl = reviewData?.links?.next?.onlyHttps
        // Without a next link, an empty allReviews stops here, while a null one, as after a reset,
        // goes on to request with an empty URL.
        if (nextUrl==null) {
            if (allReviews?.count()==0) {
                isLoading.setValue(false)
                return
            }
            nextUrl="";
        }
        dataService.requestFetchReviews(nextUrl,
            location,
            campaign,
            fromDate,
            toDate,
            origin,
            context){ pageData, erroString ->
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        // A failed page leaves the paging state as it was, so the next fetch asks
                        // for that page again.
                        reviewData = pageData ?: reviewData
                        // On error, the reviews collected so far are republished before the
                        // message.
                        erroString?.let {
                            allReviews?.let { reviews.setValue(it) }
                            errorMessage.setValue(it)
                        } ?: pageData?.let {data->
                              reviewData = data
                              data.data?.let {
                                    // Appends the page to the existing list, e.g. 20 held plus 20
                                    // new gives 40, or starts a new list when none exists yet.
                                    allReviews?.addAll(ArrayList<Review>(it)) ?: run {
                                        allReviews = ArrayList<Review>(it)
                                    }
                                    reviews.setValue(allReviews)
                              }
                            }

                        // Runs on both the error and success paths, so a new fetch is possible
                        // afterwards.
                        isLoading.setValue(false)
                    }
                }

            }
    }

    fun sendComment(message:String, review_id:Long,  context: Context,completion: (Boolean)->Unit){
        // Send the comment through the service
        // and update the reviews LiveData
        isLoading.setValue(true)
        // completion is called on the main thread, after the reviews and error LiveData are
        // updated.
        dataService.sendComment(message,review_id,context) { comment, error ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    if (error == null) {
                        // POST the comment and added corretly to the review

                        comment?.let {
                            // add the new comment to the matching review's comments
                            allReviews?.filter { (id) -> id == review_id }?.firstOrNull()?.let { review ->
                                review.comments?.add(it)
                            }
                            // Publishes the same list object again so observers see the added
                            // comment.
                            reviews.setValue(allReviews)
                        }

                        // Success is reported whenever the service returns no error, even if it
                        // also returns no comment.
                        completion(true)
                    } else {
                        errorMessage.setValue(error)
                        completion(false)
                    }
                    isLoading.setValue(false)
                }
            }
        }
    }
}
