package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

/**
 * One shared parser instance, visible only within this module.
 */
internal val klaxon = Klaxon()
