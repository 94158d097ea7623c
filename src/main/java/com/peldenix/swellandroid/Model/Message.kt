/*
 * Defines the message record sent and received as JSON, annotated for two libraries at once.
 * Klaxon handles the toJson and fromJson round trip through one shared instance, while the
 * kotlinx.serialization annotations let that library serialize the same class. Each snake_case key
 * is mapped by both a Json and a SerialName annotation, so renaming a key means changing both.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Json
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.StringReader
import java.lang.reflect.InvocationTargetException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shared by toJson and fromJson, and built once rather than on every call.
 */
private val klaxon = Klaxon()

/**
 * Every property has a default value, so a payload may leave out any key. The read field defaults
 * to false and every other field to null.
 */
@Serializable
data class Message(
    var id: Long? = null,

    @Json(name = "date_sent") @SerialName("date_sent")
    val dateSent: String? = null,

    val text: String? = null,
    val read: Boolean? = false,
    val direction: String? = null,

    @Json(name = "unread_count") @SerialName("unread_count")
    val unreadCount: Long? = null,

    var status: String? = null,
    val origin: String? = null,

    @Json(name = "message_type") @SerialName("message_type")
    val messageType: String? = null,

    @Json(name = "web_chat_name") @SerialName("web_chat_name")
    val webChatName: String? = null,

    @Json(name = "web_chat_group_id") @SerialName("web_chat_group_id")
    val webChatGroupId: Long? = null,

    @Json(name = "web_chat_group_name") @SerialName("web_chat_group_name")
    val webChatGroupName: String? = null,

    @Json(name = "web_chat_url_origin") @SerialName("web_chat_url_origin")
    val webchatOriginUrl: String? = null,

    @Json(name = "media_type") @SerialName("media_type")
    val mediaType: String? = null,
    var contact: Contact? = null,

    @Json(name = "team_id") @SerialName("team_id")
    val teamID: Long? = null,

    @Json(name = "contact_id") @SerialName("contact_id")
    val contactID: Long? = null,

    @Json(name = "facebook_page") @SerialName("facebook_page")
    val facebookPage: Long? = null,

    @Json(name = "assigned_users") @SerialName("assigned_users")
    val assignedUsers: List<User>? = null,
    val user: User? = null,

    @Json(name = "appointment_request") @SerialName("appointment_request")
    val appointmentRequest: AppointmentRequest? = null,

    @Json(name = "appointment_request_settings") @SerialName("appointment_request_settings")
    val appointmentRequestSettings: AppointmentRequestSettings? = null,
    val message: String? = null,
    val errors: Errors? = null
) {
    public fun toJson() = klaxon.toJsonString(this)

    companion object {
        // Parses the string into a generic JsonObject first, then maps that object onto Message.
        // The cast throws a ClassCastException if the top-level JSON value is not an object.
        @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
        public fun fromJson(json: String) = (klaxon.parser(Message::class).parse(StringReader(json)) as JsonObject).let { jsonObject -> klaxon.fromJsonObject(jsonObject, Message::class.java, Message::class) as Message }
    }
}
