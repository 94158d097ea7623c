/*
 * Wraps an optional list of DashboardPublicOverview entries, null by default, and converts it to
 * and from JSON with a Klaxon instance private to this file.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon
import java.lang.reflect.InvocationTargetException
import kotlin.jvm.Throws

private val klaxon = Klaxon()

@kotlinx.serialization.Serializable
data class DashboardPublicOverviewData (

        val data: List<DashboardPublicOverview>? = null


) {

    fun toJson() = klaxon.toJsonString(this)

    companion object {
        // Klaxon's parse returns a nullable result, so callers must handle a null
        // DashboardPublicOverviewData; @Throws exposes the listed reflection exceptions to Java
        // callers.
        @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
        fun fromJson(json: String) = klaxon.parse<DashboardPublicOverviewData>(json)
    }
}
