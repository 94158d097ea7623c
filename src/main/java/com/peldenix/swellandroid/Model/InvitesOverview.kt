package com.peldenix.swellandroid.Model

import kotlinx.serialization.Serializable

/**
 * Represents statistical data related to invites, including a descriptive name,
 * a label for context, and a numeric value.
 * @property name Identifier or title for the statistical entry.
 * @property label Descriptive label providing context.
 * @property value Numerical value associated with the statistic.
 */

@Serializable
data class InvitesOverview(
    val name: String,
    val label:String,
    val value: Long
)
