@file:JvmName("MessageKt")

package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

private val klaxon = Klaxon()
