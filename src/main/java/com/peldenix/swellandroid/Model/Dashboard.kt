/*
 * The dashboard reply: trending figures plus per-period trending and invite overview lists, all
 * optional.
 */
package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

@Serializable
data class Dashboard (
    val trending: Trending? = null,
    val trendingOverTime: List<TrendingOverTime>? = null,
    val invitesOverview: List<InvitesOverview>? = null
)
