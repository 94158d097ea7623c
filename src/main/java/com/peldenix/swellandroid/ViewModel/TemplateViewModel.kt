/*
 * Holds template-screen state in LiveData. fetchTeamplates asks DataServiceTextTemplate for
 * templates of one TemplateType, then publishes the result, a loading flag and any error on the
 * main thread. fetchTemplatesTypes builds the list of type choices, and selectTemplateTypeObj
 * marks at most one of them as selected, so it has no effect until that list exists.
 */
package com.peldenix.swellandroid.ViewModel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.peldenix.swellandroid.Model.TemplateType
import com.peldenix.swellandroid.Model.TemplateTypeObj
import com.peldenix.swellandroid.Model.TextTemplate
import com.peldenix.swellandroid.Model.TextTemplateData
import com.peldenix.swellandroid.Service.DataServiceTextTemplate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A ViewModel that fetches data from [DataServiceTextTemplate] to provide a list of
 * template types and templates, with their templateData, loading state and error messages.
 */

class TemplateViewModel(context: Context) {

    private val dataService = DataServiceTextTemplate()
    private val context: Context

    val templatesType: MutableLiveData<ArrayList<TemplateTypeObj>> by lazy {
        MutableLiveData<ArrayList<TemplateTypeObj>>()
    }
    val templates: MutableLiveData<ArrayList<TextTemplate>> by lazy {
        MutableLiveData<ArrayList<TextTemplate>>()
    }
    val isLoading: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }
    val errorMessage: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    /**
     * Last response from fetchTeamplates; it is replaced only when a call returns no error and a
     * non-null template.
     */
    var templateData: TextTemplateData? = null
    /**
     * The same list instance that templatesType publishes, so selection flags change on it in
     * place.
     */
    var allTemplatesType: ArrayList<TemplateTypeObj>? = null

    init {
        isLoading.value = false
        this.context = context
    }

    fun fetchTeamplates(context: Context, typeTemplate: TemplateType,){
        isLoading.value = true

        // The callback switches to Dispatchers.Main because LiveData.value may only be set on the
        // main thread. An error wins over a template, and if both are null only the loading flag
        // is cleared.
        dataService.fetchTemplates("", typeTemplate, context) { template: TextTemplateData?, error: String? ->
            GlobalScope.launch {
                withContext(Dispatchers.Main) {

                    isLoading.value = false
                    if (error != null) {
                        errorMessage.value = error
                    } else if (template != null) {
                        templateData = template
                        templateData?.data?.let { templates.value = ArrayList(it) }

                    }
                }
            }
        }
    }

    fun fetchTemplatesTypes() {
        // Rebuilding the list drops any earlier selection.
        allTemplatesType = arrayListOf(TemplateTypeObj(TemplateType.Workflow, "Workflow"),
                                       TemplateTypeObj(TemplateType.Default, "Default"))

        templatesType.value = allTemplatesType
    }

    fun selectTemplateTypeObj(template: TemplateTypeObj) {
        allTemplatesType?.forEach { it.isSelected = false }

        val index = allTemplatesType?.indexOfFirst { it.type == template.type } ?: -1

        if (index != -1) {
            // If the argument is the list's own entry, the reset above has already set its flag to
            // false, so it ends up selected.
            allTemplatesType!![index].isSelected = !template.isSelected
        }

        templatesType.value = allTemplatesType
    }

}
