/*
 * Builds the dashboard URLs under the current team's API path and fetches them through
 * DataService.get. The public overview reply arrives wrapped, and it is unwrapped so that callers
 * receive its data list directly.
 */
package com.peldenix.swellandroid.Service

import android.content.Context
import com.peldenix.swellandroid.Model.DashboardPublicOverview
import com.peldenix.swellandroid.Model.DashboardPublicOverviewData
import com.peldenix.swellandroid.ViewModel.CurrentUser
import com.peldenix.swellandroid.Model.Dashboard

class DataServiceDashboard {
    /**
     * This is a getter, so each request uses whichever team CurrentUser holds at that moment.
     */
    private val urlDashboard get() = "${DataService.urlBaseApi}${CurrentUser.team.value?.id}/dashboard"

    fun requestDashboard(type: String, context: Context, completion: (Dashboard?, String?) -> Unit) {
        DataService.get("$urlDashboard/$type", Dashboard.serializer(), context, completion)
    }

    fun requestDashboardPublicOverview(context: Context, completion: (List<DashboardPublicOverview>?, String?) -> Unit) {
        // A failed request passes a null list along with the error. A reply that decodes but has
        // no data gives a null list and no error.
        DataService.get("$urlDashboard/public-overview", DashboardPublicOverviewData.serializer(), context) { data, error ->
            completion(data?.data, error)
        }
    }
}
