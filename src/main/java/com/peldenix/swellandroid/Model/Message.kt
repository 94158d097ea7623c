package com.peldenix.swellandroid.Model

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.StringReader
import java.lang.reflect.InvocationTargetException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

private val klaxon = Klaxon()

/**
 * Every property has a default, so a key missing from the JSON leaves that property null, or false
 * for read.
 */
@Serializable
data class Message(
    var id: Long? = null,

    @SerialName("date_sent")
    val dateSent: String? = null,

    val text: String? = null,
    val read: Boolean? = false,
    val direction: String? = null,

    @SerialName("unread_count")
    val unreadCount: Long? = null,

    var status: String? = null,
    val origin: String? = null,

    @SerialName("message_type")
    val messageType: String? = null,

    @SerialName("web_chat_name")
    val webChatName: String? = null,

    @SerialName("web_chat_group_id")
    val webChatGroupId: Long? = null,

    @SerialName("web_chat_group_name")
    val webChatGroupName: String? = null,

    @SerialName("web_chat_url_origin")
    val webchatOriginUrl: String? = null,

    @SerialName("media_type")
    val mediaType: String? = null,
    var contact: Contact? = null,

    @SerialName("team_id")
    val teamID: Long? = null,

    @SerialName("contact_id")
    val contactID: Long? = null,

    @SerialName("facebook_page")
    val facebookPage: Long? = null,

    @SerialName("assigned_users")
    val assignedUsers: List<User>? = null,
    val user: User? = null,

    @SerialName("appointment_request")
    val appointmentRequest: AppointmentRequest? = null,

    @SerialName("appointment_request_settings")
    val appointmentRequestSettings: AppointmentRequestSettings? = null,
    val message: String? = null,
    val errors: Errors? = null
) {
    /**
     * Writes through the shared klaxon instance, the same one fromJson reads with, rather than
     * kotlinx.serialization.
     */
    public fun toJson() = klaxon.toJsonString(this)

    companion object {
        // Declared so Java callers can catch these checked reflection exceptions. Input whose top
        // level is not a JSON object fails the JsonObject cast with ClassCastException.
        @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
        public fun fromJson(json: String) = (klaxon.parser(Message::class).parse(StringReader(json)) as JsonObject).let { jsonObject -> klaxon.fromJsonObject(jsonObject, Message::class.java, Message::class) as Message }
    }
}
