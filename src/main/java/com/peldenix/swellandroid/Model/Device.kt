/*
 * Holds a device's identifier, type and OneSignal player ID, each optional and null by default,
 * and converts them to and from JSON with this file's own Klaxon instance.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon
import java.lang.reflect.InvocationTargetException
import kotlin.jvm.Throws
import kotlinx.serialization.SerialName

private val klaxon = Klaxon()

@kotlinx.serialization.Serializable
data class Device (
        val identifier: String? = null,
        @SerialName(value = "device_type")
        val deviceType: String? = null,
        @SerialName(value = "onesignal_player_id")
        val onesignalPlayerID: String? = null
) {
        fun toJson() = klaxon.toJsonString(this)

        companion object {
                // The result is nullable, as Klaxon's parse returns null when it yields no object,
                // so callers must check it before use.
                @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
                fun fromJson(json: String) = klaxon.parse<Device>(json)
        }
}
