package com.peldenix.swellandroid.Service

import android.content.Context
import com.peldenix.swellandroid.Model.CampaignData
import com.peldenix.swellandroid.ViewModel.CurrentUser
import java.net.URLEncoder

class DataServiceCampaign {
    /**
     * An empty link asks for the first page of the team's campaigns; otherwise link is a next link.
     */
    fun requestFetchCampaigns(search: String, link: String, context: Context, completion: (CampaignData?, String?) -> Unit) {
        val base = if (link.isEmpty()) "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/campaigns?" else link
        val url = if (search.isEmpty()) base else base + "&search=" + URLEncoder.encode(search, "UTF-8")
        DataService.get(url, CampaignData.serializer(), context, completion)
    }
}
