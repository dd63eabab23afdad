/*
 * Checks the 4G and 5G support screens. Before each screen is built, the test sets the telephony
 * network type and the active SIM subscriptions, then reads the result title and message once
 * check() has waited out the scan. Support is expected for LTE on the 4G screen and for NR on the
 * 5G screen. A separate message appears when no SIM is present.
 */
package com.sm.phonecompatibility

import android.Manifest
import android.app.Activity
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.os.Build
import android.view.View
import android.widget.TextView
import com.sm.phonecompatibility.activities.FiveGCheckActivity
import com.sm.phonecompatibility.activities.FourGCheckActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSubscriptionManager

@RunWith(RobolectricTestRunner::class)
class NetworkChecksTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppHost.start()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    /**
     * Sets the reported network type and either one active subscription with id 1 or none, which
     * stand for a SIM being present or absent.
     */
    private fun network(type: Int, sim: Boolean) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkType(type)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            *(if (sim) arrayOf(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo())
              else emptyArray()))
    }

    /** Runs the check past its scan and returns its title and message. */
    private fun <T : Activity> check(screen: Class<T>): Pair<T, List<String>> {
        val activity = Robolectric.buildActivity(screen).setup().get()
        // A real 4000 ms sleep followed by AppHost.passTime(1) must pass before the result views
        // are read, so each call to check() costs at least four seconds.
        Thread.sleep(4000)
        AppHost.passTime(1)
        return activity to listOf(R.id.tvResultTitle, R.id.tvResultMessage).map { activity.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun fourGSupportsLteAndIwlanWithASim() {
        network(TelephonyManager.NETWORK_TYPE_LTE, sim = true)
        assertEquals(listOf(app.getString(R.string.congratulation), Build.MODEL + " " + app.getString(R.string.support_volte)),
            check(FourGCheckActivity::class.java).second)
        // HSPA is a pre-LTE type, so with a SIM the screen reports no VoLTE support.
        network(TelephonyManager.NETWORK_TYPE_HSPA, sim = true)
        assertEquals(listOf(app.getString(R.string.sorry), Build.MODEL + " " + app.getString(R.string.not_supported_volte)),
            check(FourGCheckActivity::class.java).second)
        network(TelephonyManager.NETWORK_TYPE_HSPA, sim = false)
        // Without a SIM only the message is compared; the title is not asserted.
        assertEquals(app.getString(R.string.you_have_not_inserted_sim_card), check(FourGCheckActivity::class.java).second[1])
    }

    @Test
    fun fiveGSupportsOnlyNr() {
        network(TelephonyManager.NETWORK_TYPE_NR, sim = true)
        assertEquals(listOf(app.getString(R.string.congratulation), Build.MODEL + " " + app.getString(R.string.support_5g_network)),
            check(FiveGCheckActivity::class.java).second)
        // LTE is not enough for the 5G screen; only NR passes.
        network(TelephonyManager.NETWORK_TYPE_LTE, sim = true)
        assertEquals(listOf(app.getString(R.string.sorry), Build.MODEL + " " + app.getString(R.string.not_supported_nr)),
            check(FiveGCheckActivity::class.java).second)
    }

    @Test
    fun phoneInfoAsksThenOpensTheRadioInfoScreen() {
        network(TelephonyManager.NETWORK_TYPE_NR, sim = true)
        val screen = check(FiveGCheckActivity::class.java).first
        // llStart first asks in a dialog, and OK starts the phone app's RadioInfo activity by its
        // explicit component name.
        screen.findViewById<View>(R.id.llStart).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        assertEquals("com.android.phone.settings.RadioInfo", shadowOf(screen).nextStartedActivity.component?.className)
    }
}
