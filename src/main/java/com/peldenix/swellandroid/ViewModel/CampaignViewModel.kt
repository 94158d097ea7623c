/*
 * Loads campaigns page by page through DataServiceCampaign, gathers them in allcampaigns and
 * publishes them through LiveData, with local name search and single selection on top.
 * fetchCampaigns follows each https next link by calling itself again, and publishes the whole
 * list only once no next link is left. The service callback moves to the main dispatcher before
 * writing any LiveData. The constructor must run on the main thread, because init sets
 * isLoading.value.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.Campaign
import com.peldenix.swellandroid.Model.CampaignData
import com.peldenix.swellandroid.Service.DataServiceCampaign
import com.peldenix.swellandroid.Util.onlyHttps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CampaignViewModel(context: Context) {
    private var context: Context = context
    var campaignData: CampaignData? = null
    private var dataService = DataServiceCampaign()


    val campaigns: MutableLiveData<ArrayList<Campaign>>by lazy {
        MutableLiveData<ArrayList<Campaign>>()
    }

    var allcampaigns: ArrayList<Campaign>? = null

    val isLoading: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    val errorMessage: MutableLiveData<String>by lazy {
        MutableLiveData<String>()
    }

    fun fetchCampaigns(search: String, resetPaging: Boolean = false) {

        if( resetPaging) {
            campaignData = null
            allcampaigns = null
        }

        // Once the current page is the last one, fetching stops; only resetPaging clears
        // campaignData to allow a fresh pass.
        if(campaignData?.meta != null &&
            campaignData!!.meta!!.currentPage == campaignData!!.meta!!.lastPage) {
            return
        }

        isLoading.value = true


        var link:String? = null


        val next = this.campaignData?.links?.next
        if (next != null) {
            link = next.onlyHttps
        }

        // With no usable next link, an empty link is passed to the service. The exception is when
        // an earlier pass gathered zero campaigns, in which case no request is made.
        if (link == null) {

            if (allcampaigns != null && allcampaigns!!.size == 0 ) {
                this.isLoading.value = false
                return
            }
            link = ""
        }


        this.dataService.requestFetchCampaigns(search, link, context = this.context) { campaign, error ->
            GlobalScope.launch {
                withContext(Dispatchers.Main){

                    // A callback without data keeps the earlier page info, so paging state
                    // survives errors.
                    this@CampaignViewModel.campaignData = campaign ?: this@CampaignViewModel.campaignData

                    if(error != null) {
                        // On error, whatever pages have already arrived are still published.
                        this@CampaignViewModel.allcampaigns?.let { this@CampaignViewModel.campaigns.value = it }
                        this@CampaignViewModel.errorMessage.value = error
                    }
                    else if (campaign != null ) {
                        this@CampaignViewModel.campaignData = campaign
                        if(campaign.data != null) {
                            // addAll gives null only while allcampaigns is null, so the first page
                            // creates the list and later pages append.
                            if (this@CampaignViewModel.allcampaigns?.addAll(campaign.data) == null )  {
                                this@CampaignViewModel.allcampaigns = ArrayList(campaign.data)
                            }

                            // Keep loading while another page is available
                            if(this@CampaignViewModel.campaignData?.links?.next != null && this@CampaignViewModel.campaignData?.links?.next!!.onlyHttps != null  ){
                                // Follow-up pages are requested with an empty search string.
                                this@CampaignViewModel.fetchCampaigns("", false)
                            }
                            else {
                                this@CampaignViewModel.campaigns.value = this@CampaignViewModel.allcampaigns
                            }
                        }
                    }

                    this@CampaignViewModel.isLoading.value = false
                }
            }
        }
    }



    /**
     * Filters the full list, not the shown one, by case-insensitive substring on name; campaigns
     * with a null name never match, so "sum" keeps "Summer Sale".
     */
    fun searchCampaign(text:String) {
        this.resetSelection()
        this.allcampaigns?.let { allcampaigns ->
            this.campaigns.value = ArrayList(allcampaigns.filter{ (id, name) -> name?.toLowerCase()?.contains(text.toLowerCase()) == true }  )
        }

    }

    init {
        this.isLoading.value = false
    }

    fun resetSelection() {
        this.allcampaigns?.forEach{
            it.isSelected = false
        }

    }

    /**
     * Selection is read after the reset, and the full list is published even while a search is
     * shown.
     */
    fun selectCampaign(campaign: Campaign) {
        this.resetSelection()

        val campaignSelected = this.allcampaigns?.firstOrNull {
            it.id!! == campaign.id
        }

        campaignSelected?.isSelected = !campaign.isSelected

        this.campaigns.value = this.allcampaigns
    }

}
