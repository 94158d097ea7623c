package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

/**
 * One review site of the dashboard: its average (as shown), its label and its review count.
 */
@Serializable
data class DashboardPublicOverview (
    val average: String? = null,
    val label: String? = null,
    val data: Long? = null
)
