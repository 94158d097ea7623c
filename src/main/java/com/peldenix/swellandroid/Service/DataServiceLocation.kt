package com.peldenix.swellandroid.Service

import android.content.Context
import com.peldenix.swellandroid.Model.LocationData
import com.peldenix.swellandroid.ViewModel.CurrentUser

class DataServiceLocation {
    /**
     * An empty url asks for the first page of the team's locations; otherwise url is a next link.
     */
    fun requestFetchLocation(url: String, context: Context, completion: (LocationData?, String?) -> Unit) {
        val urlRequest = if (url.isEmpty()) "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/locations" else url
        DataService.get(urlRequest, LocationData.serializer(), context, completion)
    }
}
