/*
 * Sets up the process-wide application: it stores itself in a static instance, initialises
 * preferences and window dimensions, observes the whole-process lifecycle and starts the battery
 * receiver, then settles the night mode. Process lifecycle events keep a static visibility flag
 * read through isAppVisible, and each move to the background re-allows the app-open ad unless
 * AppFlags suppresses it. The night mode is seeded from the system setting once and replayed from
 * preferences on every launch.
 */
package com.sm.phonecompatibility.application

import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import androidx.multidex.MultiDexApplication
import androidx.multidex.MultiDex

import base.BaseActivity

import com.common.module.storage.AppPref
import com.common.module.utils.setBaseWindowDimensions
import com.sm.phonecompatibility.batteryAlerts.PowerConnectionReceiver

import app.util.AppFlags

import java.util.Date
import java.util.Random

class BaseApplication : MultiDexApplication(), LifecycleEventObserver {

    companion object {

        /**
         * Set in onCreate; reading it before the application object is created throws, as with any
         * unset lateinit.
         */
        lateinit var instance: BaseApplication
        private var appVisible: Boolean = true

        fun isAppVisible(): Boolean {
            return appVisible
        }
    }

    /**
     * Driven by ProcessLifecycleOwner, so ON_START and ON_STOP mean the whole app entering or
     * leaving the foreground, not a single activity.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {

            Lifecycle.Event.ON_START -> appVisible = true
            Lifecycle.Event.ON_STOP -> {
                appVisible = false
                if (!AppFlags.isAppOpenAdSuppressed()) {
                    BaseActivity.setAppOpenAdAllowed(true)
                }
            }
            else -> {

            }
        }
    }

    /**
     * Returns the current time in whole seconds modulo Int.MAX_VALUE, so calls within the same
     * second give equal ids; the fallback yields 10 to 9008.
     */
    fun generateId(): Int {
        return try {
            (Date().time / 1000L % Int.MAX_VALUE).toInt()
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            val rnd = Random()
            10 + rnd.nextInt(9000 - 1)
        }
    }


    override fun onCreate() {
        super.onCreate()
        instance = this
        MultiDex.install(this)

        AppPref.initialize(this)
        setBaseWindowDimensions(this)

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // BATTERY_CHANGED reaches only a receiver registered at run time: the full-charge alert
        // listens for as long as the app runs.
        registerReceiver(PowerConnectionReceiver(), IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        //------------- THEME MANAGE --------------
        var firstTime: Boolean = AppPref.instance.sharedPreferences.getBoolean("firstThemeCheck", false)
        // Runs once: system night mode maps to change_mode 1 (dark) and undefined to 0 (light);
        // any other mode stores nothing, so the read below falls back to 0.
        if (!firstTime) {
            when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    AppPref.instance.setValue("change_mode", 0)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    AppPref.instance.setValue("change_mode", 1)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
            firstTime = true
            AppPref.instance.setValue("firstThemeCheck", firstTime)
        }

        // Re-read on every launch, the first included; any change_mode other than 1 gives light
        // mode.
        firstTime = AppPref.instance.sharedPreferences.getBoolean("firstThemeCheck", false)
        if (firstTime) {

            when (AppPref.instance.sharedPreferences.getInt("change_mode", 0)) {
                1 -> { //dark
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                else -> { //light
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }


    }


}
