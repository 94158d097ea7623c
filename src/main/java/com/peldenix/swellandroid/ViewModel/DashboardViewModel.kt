/*
 * Fetches dashboard data through DataServiceDashboard and exposes the results, the loading flag
 * and error text as LiveData for observers. The public fetch starts two independent requests. Each
 * callback switches to the main dispatcher before writing values, because MutableLiveData.value
 * may only be set on the main thread. Both requests share isLoading, so whichever finishes first
 * clears it while the other may still be pending.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.DashboardPublicOverview
import com.peldenix.swellandroid.Service.DataServiceDashboard
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.peldenix.swellandroid.Model.Dashboard

class DashboardViewModel(private val context: Context) {

    val dashboard by lazy { MutableLiveData<Dashboard?>() }
    val dashboardPublicOverview by lazy { MutableLiveData<List<DashboardPublicOverview>?>() }
    val isLoading by lazy { MutableLiveData<Boolean>() }
    val errorMessage by lazy { MutableLiveData<String?>() }
    private val dataService: DataServiceDashboard = DataServiceDashboard()

    /**
     * Gives observers a defined false before any fetch starts.
     */
    init {
        isLoading.value = false
    }

    /**
     * The string in type is the value passed to the service to choose a dashboard.
     */
    enum class DashboardType(val type: String) {
        publicType("public"),
        cxType("cx"),
        npsType("nps"),
    }

    private fun fetchDashboard(dashboardType: DashboardType) {
        this.isLoading.value = true
        dataService.requestDashboard(dashboardType.type, context) { response, error ->
            kotlinx.coroutines.GlobalScope.launch {
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    // An error wins over a response, and earlier data stays in place. If both are
                    // null, nothing is published, but loading is still cleared below.
                    if (error != null) this@DashboardViewModel.errorMessage.value = error
                    else if (response != null)
                        response.let {
                            this@DashboardViewModel.dashboard.value = it
                        }
                    this@DashboardViewModel.isLoading.value = false
                }
            }
        }
    }

    private fun fetchDashboardPublicOverview() {
        this.isLoading.value = true
        dataService.requestDashboardPublicOverview(context) { response, error ->
            kotlinx.coroutines.GlobalScope.launch {
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    if (error != null) this@DashboardViewModel.errorMessage.value = error
                    else if (response != null)
                        response.let {
                            this@DashboardViewModel.dashboardPublicOverview.value = it
                        }
                    this@DashboardViewModel.isLoading.value = false
                }
            }
        }
    }

     /**
      * Both requests start at once without waiting, so the order in which their results arrive is
      * not fixed.
      */
     fun fetchDashboard() {
        fetchDashboard(DashboardType.publicType)
        fetchDashboardPublicOverview()
    }
}
