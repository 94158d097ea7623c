/*
 * Keeps the running application in a companion field and lazily builds preferences, a database and
 * a contact repository from it, so onCreate must run before repositoryContact is first read.
 */
package com.peldenix.swellandroid

import android.app.Application
import android.content.SharedPreferences
import com.peldenix.swellandroid.database.SwellDatabase
import com.peldenix.swellandroid.repository.ContactRepository
import com.peldenix.swellandroid.repository.ContactRepositoryImpl

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Every lazy value below reads instance, so reading one before this assignment throws
        // UninitializedPropertyAccessException.
        instance = this
    }

    companion object {

        private const val KEY_PREFERENCES = "SwellPreferences"

        internal lateinit var instance: App

            private val sharedPreferences: SharedPreferences by lazy {
            this.instance.getSharedPreferences(KEY_PREFERENCES, MODE_PRIVATE)
        }

            private val database: SwellDatabase by lazy {
            SwellDatabase(this.instance)
        }

        /**
         * Created once on first read, then reused, sharing the single preferences and database
         * instances.
         */
        val repositoryContact: ContactRepository by lazy {
            ContactRepositoryImpl(sharedPreferences, database)
        }
    }
}
