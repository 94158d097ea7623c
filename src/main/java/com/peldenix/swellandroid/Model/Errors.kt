package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

/**
 * File-private, so this instance cannot clash with the same name elsewhere.
 */
private val klaxon = Klaxon()
