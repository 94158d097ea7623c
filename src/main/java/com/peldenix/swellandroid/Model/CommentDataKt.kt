@file:JvmName("CommentDataKt")

package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

// Klaxon instance used for CommentData JSON conversion
internal val commentDataKlaxon = Klaxon()
