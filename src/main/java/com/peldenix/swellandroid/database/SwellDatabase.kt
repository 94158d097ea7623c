/*
 * Keeps contacts and their locations in a local SQLite database, with every row tagged by a team
 * id. The helper creates the team-scoped tables on first open and drops and recreates them on
 * upgrade. Callers then clear both tables, insert contacts and locations, update contact details
 * and read contacts back. Reads go contact-first: each contact row found by getContacts triggers a
 * location query with the same team id, and those locations are attached to the contact before it
 * is returned.
 */
package com.peldenix.swellandroid.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.peldenix.swellandroid.Model.Contact
import com.peldenix.swellandroid.Model.Location

class SwellDatabase(context: Context) :
        SQLiteOpenHelper(context,
                DatabaseConstants.DATABASE_NAME,
                null, DatabaseConstants.DATABASE_VERSION){

    /**
     * Builds the version-2 schema directly, so a fresh install never runs onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(DatabaseConstants.SQL_CREATE_LOCATION_2)
        db?.execSQL(DatabaseConstants.SQL_CREATE_CONTACT_2)
    }

    /**
     * With DATABASE_VERSION at 2, any upgrade reaches this branch. Both tables are dropped and
     * recreated, so every stored contact and location is lost and must be saved again.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (newVersion > 1)
        {
            db?.execSQL(DatabaseConstants.SQL_DROP_CONTACT_2)
            db?.execSQL(DatabaseConstants.SQL_CREATE_CONTACT_2)
            db?.execSQL(DatabaseConstants.SQL_DROP_LOCATION_2)
            db?.execSQL(DatabaseConstants.SQL_CREATE_LOCATION_2)
        }
    }

    /**
     * Deletes all rows of both tables for every team, while keeping the tables themselves.
     */
    fun resetContacts(){
        val db = writableDatabase ?: return
        db.execSQL(DatabaseConstants.SQL_CONTACT_TRUNCATE)
        db.execSQL(DatabaseConstants.SQL_LOCATION_TRUNCATE)
    }

    /**
     * teamId must parse as an integer. A non-numeric value throws NumberFormatException inside the
     * try, which is logged, and the contact is not inserted.
     */
    fun saveContact(contact: Contact, teamId:String){
        try {
            val db = writableDatabase ?: return
            var values = ContentValues()
            values.put(DatabaseConstants.CONTACT_COLUMN_ID, contact.id)
            values.put(DatabaseConstants.CONTACT_COLUMN_NAME, contact.name)
            values.put(DatabaseConstants.CONTACT_COLUMN_EMAIL, contact.email)
            values.put(DatabaseConstants.CONTACT_COLUMN_PHONE_NUMBER, contact.phoneNumber)
            values.put(DatabaseConstants.CONTACT_COLUMN_TEAM_ID, teamId.toInt())

            db.insert(DatabaseConstants.CONTACT_TABLE_NAME, null, values)
        }
        catch (ex: Exception) {
            Log.e("ERROR", ex.localizedMessage);
        }
    }

    /**
     * Changes name, email and phone on the rows that match both the contact id and the team id.
     * The id and team columns are left as they are, and when no row matches the table is
     * unchanged.
     */
    fun updateContact(contact: Contact, teamId:String)
    {
        try {
            val db = readableDatabase
            var values = ContentValues()
            values.put(DatabaseConstants.CONTACT_COLUMN_NAME, contact.name)
            values.put(DatabaseConstants.CONTACT_COLUMN_EMAIL, contact.email)
            values.put(DatabaseConstants.CONTACT_COLUMN_PHONE_NUMBER, contact.phoneNumber)
            db.update(DatabaseConstants.CONTACT_TABLE_NAME, values, DatabaseConstants.CONTACT_WHERE_CONTACT_ID_AND_TEAM_ID, arrayOf(contact.id.toString(), teamId))
        }
        catch (ex: Exception) {
            Log.e("ERROR", ex.localizedMessage);
        }
    }

    /**
     * Links the location to its contact through idContact, since the location object carries no
     * contact id of its own. There is no try here, so a non-numeric teamId throws to the caller.
     */
    fun saveLocation(location: Location, contact: Contact, teamId:String){
        val db = writableDatabase ?: return

        val values = ContentValues()
        values.put(DatabaseConstants.LOCATION_COLUMN_ID, location.id)
        values.put(DatabaseConstants.LOCATION_COLUMN_NAME, location.name)
        values.put(DatabaseConstants.LOCATION_COLUMN_ID_CONTACT, contact.id)
        values.put(DatabaseConstants.LOCATION_COLUMN_TEAM_ID, teamId.toInt())
        values.put(DatabaseConstants.LOCATION_COLUMN_ADDRESS, location.address)

        db.insert(DatabaseConstants.LOCATION_TABLE_NAME, null, values)
    }

    /**
     * Both ids are bound as strings; for example, contact 42 in team "7" gives the arguments
     * ["42", "7"]. An empty list comes back when nothing matches.
     */
    fun getContactLocations(contact: Contact, teamId:String):List<Location> {
        val result = mutableListOf<Location>()
        val db = readableDatabase ?: return result
        val cursor = db.query(
                DatabaseConstants.LOCATION_TABLE_NAME,   // The table to query
                null,             // The array of columns to return (pass null to get all)
                DatabaseConstants.LOCATION_WHERE_BY_CONTACT_ID_AND_TEAM_ID,              // The columns for the WHERE clause
                arrayOf(contact.id.toString(), teamId),          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null              // The sort order
        )
        while (cursor.moveToNext()) {
            val location = Location(
                cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseConstants.LOCATION_COLUMN_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(DatabaseConstants.LOCATION_COLUMN_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(DatabaseConstants.LOCATION_COLUMN_ADDRESS)))
            result.add(location)
        }
        cursor.close()

        return result
    }

    fun getContacts(search: String, teamId:String):List<Contact> {
        val result = mutableListOf<Contact>()
        val db = readableDatabase

        if (db == null){
            return result
        }
        // An empty search lists every contact of the team. Otherwise the text is bound to LIKE
        // between % signs, so partial matches are found.
        val queryContacts = if (search.isNotEmpty())
               DatabaseConstants.CONTACT_WHERE_BY_NAME_OR_EMAIL_OR_PHONE_AND_TEAM_ID
           else
               DatabaseConstants.CONTACT_WHERE_TEAM_ID

        // Example: search "ann" with team "7" binds ["%ann%", "%ann%", "%ann%", "7"], which
        // matches any contact in team 7 whose name, email or phone contains ann.
        val queryContactValues = if (search.isNotEmpty())
            arrayOf("%$search%", "%$search%", "%$search%", teamId)
        else
            arrayOf(teamId)

        val cursor = db.query(
                DatabaseConstants.CONTACT_TABLE_NAME,   // The table to query
                null,             // The array of columns to return (pass null to get all)
                queryContacts,              // The columns for the WHERE clause
                queryContactValues,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                DatabaseConstants.CONTACT_ORDER_BY_NAME              // The sort order
        )
        while (cursor.moveToNext()) {
            // The Contact constructor takes the phone number before the email, so the columns are
            // read in that order.
            val contact = Contact(
                cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseConstants.CONTACT_COLUMN_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(DatabaseConstants.CONTACT_COLUMN_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(DatabaseConstants.CONTACT_COLUMN_PHONE_NUMBER)),
                cursor.getString(cursor.getColumnIndexOrThrow(DatabaseConstants.CONTACT_COLUMN_EMAIL)))
            // This runs one extra query per contact, so listing N contacts takes N + 1 queries.
            contact.locations = getContactLocations(contact, teamId)
            result.add(contact)
        }
        cursor.close()

        return result
    }
}
