/*
 * Wraps a list of team elements and converts it to and from a JSON array with a shared Klaxon
 * parser.
 */
package com.peldenix.swellandroid.Model

import com.beust.klaxon.Klaxon

private val klaxon = Klaxon()

class Team(elements: Collection<TeamElement>): ArrayList<TeamElement>(elements) {
    companion object {
        /**
         * Throws if Klaxon returns null instead of a list.
         */
        public fun fromJson(json: String): Team = Team(klaxon.parseArray<TeamElement>(json)!!)
    }

    public fun toJson() = klaxon.toJsonString(this)
}
