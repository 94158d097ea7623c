/*
 * Extension properties that turn ISO offset timestamp strings into relative-age text or a one-day
 * check, plus an http-to-https rewrite. Parsing needs java.time, so below Android O formatDate
 * returns "---" and hasOneDayPassed returns false. getRelationTime uses DateUtils for spans up to
 * a week and its own week, month and year arithmetic beyond that.
 */
@file:JvmName("StringKt")

package com.peldenix.swellandroid.Util

import android.os.Build
import android.text.format.DateUtils

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date

val String.formatDate: String
    get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val dateTimeFormatter = java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME
            // LocalDateTime keeps the clock fields and drops the offset, so the time is then read
            // as if it were UTC.
            val date = java.time.LocalDateTime.parse(this, dateTimeFormatter)
            date.getRelationTime
        }else{
            "---"
        }
    }

val LocalDateTime.getRelationTime: String
    get() {
            val unixTimeLastUpdate: Long = this.atZone(ZoneOffset.UTC).toInstant().toEpochMilli()
            val unixTimeNow: Long = Date().time
            val timespan: Long = unixTimeNow - unixTimeLastUpdate
            // Picks the unit for DateUtils. A 90-second span is over a minute but under an hour,
            // so minutes are used. A future time gives a negative span and falls into the seconds
            // branch.
            val minUnit: Long = if (timespan <= 1000 * 60) {
               1000L
            } else if (timespan <= 1000 * 60 * 60) {
                 1000L * 60
            } else if (timespan <= 1000 * 60 * 60 * 24) {
                1000L * 60 * 60
            } else if (timespan <= 1000 * 60 * 60 * 24 * 7) {
                1000L * 60 * 60 * 24
            } else if (timespan <= AVERAGE_MONTH_IN_MILLIS) {
                // From 8 to 30 days, whole weeks by integer division: 20 days gives 2.
                return ((timespan / (1000 * 60 * 60 * 24 * 7)).toInt().toString() + " weeks(s) ago")
            } else if (timespan <= 1000L * 60 * 60 * 24 * 7 * 52) {
                // Up to 364 days, whole 30-day months: 100 days gives 3.
                return ((timespan / AVERAGE_MONTH_IN_MILLIS).toInt().toString() + " month(s) ago")
            } else {
                return ((timespan / (1000L * 60 * 60 * 24 * 7 * 52)).toInt().toString() + " year(s) ago")
            }
            return DateUtils.getRelativeTimeSpanString(unixTimeLastUpdate, unixTimeNow, minUnit).toString()

    }
    val String.hasOneDayPassed: Boolean
    get() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val dateTimeFormatter = java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME
            val date = java.time.LocalDateTime.parse(this, dateTimeFormatter)
            val unixTime: Long = date.atZone(ZoneOffset.UTC).toInstant().toEpochMilli()
            val unixTimeNow: Long = Date().time
            val timespan: Long = unixTimeNow - unixTime
            // True once at least 24 hours have passed, with the same UTC reading as formatDate.
            return timespan >= (1000 * 60 * 60 * 24)

        }else {
            return false
        }
    }

val String.onlyHttps: String?
    get() = if(this.isNotBlank()) {
        this.replace("http://", "https://")
    } else{
        null
    }

const val AVERAGE_MONTH_IN_MILLIS: Long = (30L * (1000 * 60 * 60 * 24))
