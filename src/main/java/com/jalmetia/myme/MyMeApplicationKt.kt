/*
 * Top-level holders for the application and the settings store; both are lateinit, so reading app
 * or settingsDataStore before assignment throws.
 */
@file:JvmName("MyMeApplicationKt")

package com.jalmetia.myme

import com.jalmetia.myme.settings.SharedPrefDataStore

lateinit var sharedPrefDataStore: SharedPrefDataStore

val settingsDataStore: SharedPrefDataStore
    get() {
        return sharedPrefDataStore
    }

lateinit var myMeApplication: MyMeApplication

//Get context from everywhere
val app: MyMeApplication
    get() {
        return myMeApplication
    }
