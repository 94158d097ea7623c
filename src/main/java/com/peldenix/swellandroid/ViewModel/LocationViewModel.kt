/*
 * Loads every page of locations from a paged service, accumulates them and publishes them to
 * observers through LiveData, along with loading and error state. fetchLocations follows each
 * page's next link on the main thread until none is left, then posts the combined list.
 * searchLocation and selectLocation work on that combined list, and both clear the selection
 * first.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.Location
import com.peldenix.swellandroid.Model.LocationData
import com.peldenix.swellandroid.Service.DataServiceLocation
import com.peldenix.swellandroid.Util.onlyHttps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocationViewModel(context: Context) {
    //Data
    private var dataService = DataServiceLocation()
    /**
     * Holds every fetched page. Null means nothing has loaded yet. An empty list makes
     * fetchLocations stop without a request when there is no next link.
     */
    var allLocations: ArrayList<Location>? = null
    var locationData: LocationData? = null
    private var context: Context

    //Observers
    val locations:  MutableLiveData<ArrayList<Location>> by lazy { MutableLiveData<ArrayList<Location>>() }
    val isLoading : MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val errorMessage : MutableLiveData<String> by lazy { MutableLiveData<String>() }

    init {
        //reset loading - inicia en falso
        isLoading.value = false
        this.context = context
    }

    fun fetchLocations(resetPaging: Boolean = false) {
        isLoading.value = true

        if(resetPaging){
            locationData = null
            allLocations = null
        }

        //step1: preparar url para el request
        var url: String = ""
        val next = locationData?.links?.next
        val nextUrl = if (next != null) next.onlyHttps else null
        if(nextUrl != null){
            url = nextUrl
        }else if(allLocations?.size== 0){
            // Reached only when there is no next link and the loaded list is empty. A null list
            // still goes on to the request.
            isLoading.value = false
            return
        }

        //step2: Hacer llamada al servicio para recibir la data
        dataService.requestFetchLocation(url,context) {locations, error ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    // Keeps the earlier paging data when the response has none, so a failed call
                    // does not lose the next link.
                    this@LocationViewModel.locationData = locations ?: this@LocationViewModel.locationData
                    if(error != null){
                        // On error, observers get whatever pages have already been gathered.
                        this@LocationViewModel.locations.value = allLocations
                        errorMessage.value = error
                    }else{
                        this@LocationViewModel.locationData = locations
                        locations?.data?.let {
                            if(allLocations == null){
                                allLocations = ArrayList(it)
                            }else{
                                allLocations?.addAll(ArrayList(it))
                            }
                            // While an https next link exists, the next page is fetched before
                            // anything is published. Observers therefore see one complete list,
                            // and isLoading stays true until the last page arrives.
                            if(this@LocationViewModel.locationData?.links?.next != null && locationData?.links?.next!!.onlyHttps != null){
                                fetchLocations(false)
                                // The next page's request keeps the loading state on.
                                return@withContext
                            }else{
                                 this@LocationViewModel.locations.value = allLocations
                            }
                        }
                    }
                    isLoading.value = false
                }
            }
        }
    }

    fun searchLocation(text: String) {
        resetSelection()
        allLocations?.let {
            // Matches a case-insensitive substring of the second destructured property. Entries
            // where it is null are dropped.
            this.locations.value = ArrayList(it.filter { (_, name) -> name?.toLowerCase()?.contains(text.toLowerCase()) == true })
        }
    }

    fun resetSelection() {
        allLocations?.forEach {
            it.isSelected = false
        }
    }

    fun selectLocation(location: Location) {
         resetSelection()
        // Reads location.isSelected after resetSelection. If location is the same object held in
        // allLocations, it is now false, so the match becomes true.
        allLocations?.firstOrNull { (id) -> id != null && id == location.id }?.isSelected = !location.isSelected
        this.locations.value = allLocations
    }
}
