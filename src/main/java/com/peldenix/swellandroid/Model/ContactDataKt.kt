@file:JvmName("ContactDataKt")

package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

// Klaxon instance used for ContactData JSON conversion
internal val contactDataKlaxon = Klaxon()
