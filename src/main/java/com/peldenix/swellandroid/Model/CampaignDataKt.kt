@file:JvmName("CampaignDataKt")

package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

/**
 * One module-internal Klaxon instance, reused by CampaignData's toJson and fromJson.
 */
internal val klaxon = Klaxon()
