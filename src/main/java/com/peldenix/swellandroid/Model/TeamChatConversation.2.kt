package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

/**
 * Private to this file, so reusing the name klaxon across model files causes no clash.
 */
private val klaxon = Klaxon()
