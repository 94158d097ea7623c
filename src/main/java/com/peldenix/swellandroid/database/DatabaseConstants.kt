/*
 * Holds the SQL text, table and column names and selection strings that the SQLite helper uses to
 * build, rebuild, clear and query the contact and location tables. The _2 schema statements add an
 * idTeam column so every row belongs to a team, and each selection string pairs its filter with
 * that team id.
 */
package com.peldenix.swellandroid.database

object DatabaseConstants {
    const val SQL_CREATE_CONTACT = """
    CREATE TABLE DBContacts
    (id INT PRIMARY KEY,
     email TEXT,
     name TEXT,
     phone_number TEXT);
    """

    /**
     * Unlike the first contact table, id is not a primary key here, so rows with the same id can
     * coexist, for example under different teams.
     */
    const val SQL_CREATE_CONTACT_2 = """
    CREATE TABLE DBContacts
    (id INT,
     idTeam INT,
     email TEXT,
     name TEXT,
     phone_number TEXT);
    """

    const val SQL_DROP_CONTACT_2 = """
    DROP TABLE DBContacts; 
    """

    const val SQL_CREATE_LOCATION = """
    CREATE TABLE DBLocation
    (id INT ,
     idContact INT NOT NULL,
     name TEXT,
     address TEXT);
    """

    const val SQL_CREATE_LOCATION_2 = """
    CREATE TABLE DBLocation
    (id INT ,
     idTeam INT ,
     idContact INT NOT NULL,
     name TEXT,
     address TEXT);
    """

    const val SQL_DROP_LOCATION_2 = """
    DROP TABLE DBLocation; 
    """

    const val CONTACT_TABLE_NAME = "DBContacts"
    const val CONTACT_COLUMN_ID = "id"
    const val CONTACT_COLUMN_NAME = "name"
    const val CONTACT_COLUMN_EMAIL = "email"
    const val CONTACT_COLUMN_PHONE_NUMBER = "phone_number"
    const val CONTACT_COLUMN_TEAM_ID = "idTeam"

    /**
     * Sorts contacts by name in descending order, so Zoe is listed before Adam.
     */
    const val CONTACT_ORDER_BY_NAME = "name DESC"

    const val LOCATION_TABLE_NAME = "DBLocation"
    const val LOCATION_COLUMN_ID = "id"
    const val LOCATION_COLUMN_NAME = "name"
    const val LOCATION_COLUMN_ID_CONTACT = "idContact"
    const val LOCATION_COLUMN_TEAM_ID = "idTeam"
    const val LOCATION_COLUMN_ADDRESS = "address"
    const val SQL_LOCATION_TRUNCATE = "DELETE FROM DBLocation"
    const val SQL_CONTACT_TRUNCATE = "DELETE FROM DBContacts"

    const val DATABASE_NAME = "swell"
    const val DATABASE_VERSION = 2
    const val LOCATION_WHERE_BY_CONTACT_ID_AND_TEAM_ID = "idContact = ? AND idTeam = ?"
    /**
     * Expands to four placeholders bound in order: three LIKE patterns for name, email and
     * phone_number, then the team id. The parentheses keep the OR group from absorbing the team
     * filter.
     */
    const val CONTACT_WHERE_BY_NAME_OR_EMAIL_OR_PHONE_AND_TEAM_ID = "( " + CONTACT_COLUMN_NAME + " LIKE ? OR " + CONTACT_COLUMN_EMAIL + " LIKE ? OR " + CONTACT_COLUMN_PHONE_NUMBER + " LIKE ? ) AND idTeam = ? "
    const val CONTACT_WHERE_TEAM_ID = "idTeam = ? "
    const val CONTACT_WHERE_CONTACT_ID_AND_TEAM_ID = "id = ? AND idTeam = ? "
}
