/*
 * A list of strings that converts to and from JSON through one file-private Klaxon instance.
 * fromJson parses a JSON array and copies its elements into a new Origins, and toJson writes the
 * list back out. The overridden members only pass each call on to ArrayList.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

import java.lang.reflect.InvocationTargetException

// To parse the JSON, install Klaxon and do:
//
//   val origins = Origins.fromJson(jsonString)

class Origins: ArrayList<String> {
    constructor(elements : Collection<String>) : super(elements)
    public override fun contains(element: String): Boolean {
        return super.contains(element)
    }

    public override fun indexOf(element: String): Int {
        return super.indexOf(element)
    }

    public override fun lastIndexOf(element: String): Int {
        return super.lastIndexOf(element)
    }

    public override fun remove(element: String): Boolean {
        return super.remove(element)
    }

    public override fun removeAt(index: Int): String {
        return super.removeAt(index)
    }

    fun toJson() = originsKlaxon.toJsonString(this)

    companion object {
        // The !! turns a null result from parseArray into a NullPointerException instead of
        // returning null.
        @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)

        public fun fromJson(json: String) : Origins = originsKlaxon
            .parseArray<String>(json)!!
            .let { Origins(it) }

    }


}

/**
 * A single instance shared by toJson and fromJson.
 */
private val originsKlaxon = Klaxon()
