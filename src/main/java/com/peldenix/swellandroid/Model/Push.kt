/*
 * A response model with devices, message and errors, each null by default, so JSON without a key
 * leaves that field null. A file-private Klaxon instance handles both directions, and fromJson
 * returns a nullable Push.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

import java.lang.reflect.InvocationTargetException

import kotlinx.serialization.Serializable

// To parse the JSON, install Klaxon and do:
//
//   val push = Push.fromJson(jsonString)

@Serializable
data class Push (
    val devices: List<Device>? = null,
    val message: String? = null,
    val errors: Errors? = null
){
    fun toJson() = pushKlaxon.toJsonString(this)

    companion object {
        @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)

        fun fromJson(json: String) = pushKlaxon.parse<Push>(json)
    }
}

private val pushKlaxon = Klaxon()
