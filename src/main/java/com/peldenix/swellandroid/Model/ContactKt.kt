@file:JvmName("ContactKt")

package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

/**
 * File-private Klaxon instance, separate from contactDataKlaxon, which ContactData's conversions
 * use.
 */
private val contactKlaxon = Klaxon()
