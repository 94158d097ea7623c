@file:JvmName("CommentKt")

package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

/**
 * File-private Klaxon instance, separate from commentDataKlaxon, which CommentData's conversions
 * use.
 */
private val commentKlaxon = Klaxon()
