/*
 * Holds filter choices in one process-wide instance that screens read and write through
 * FilterForm.instance: campaign, contact, location, template, template type, origin and a date
 * range. The private constructor and the HOLDER object keep it a single copy.
 */
package com.peldenix.swellandroid.ui.filter

import com.peldenix.swellandroid.Model.Campaign
import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.Location
import com.peldenix.swellandroid.Model.TemplateType
import com.peldenix.swellandroid.Model.TextTemplate

import java.util.Date

class FilterForm private constructor() {

    /*
        Implements a singleton object without boilerplate code
    */
    private object HOLDER {
        val instance =
            FilterForm()
    }
    companion object {
        val instance: FilterForm by lazy { HOLDER.instance }
    }

    var campaign: Campaign? = null
    var contact: Contact? = null
    var location: Location? = null
    var template: TextTemplate? = null
    var templateType: TemplateType? = null

    var origin: String? = null
    var fromDate: Date? = null
    var toDate: Date? = null

    /**
     * Clears only campaign, contact and location, while the template fields, origin and both dates
     * keep their values.
     */
    fun destroy() {
        campaign = null
        contact = null
        location = null
    }

}
