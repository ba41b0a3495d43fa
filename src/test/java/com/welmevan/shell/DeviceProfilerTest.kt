/*
 * Checks how DeviceProfiler picks settings: from the chip model that ShadowBuild reports, from a
 * preset key, and from stored settings, which take precedence over detection until resetToDefault.
 * Each call runs on a plain Activity built by Robolectric.
 */
package com.welmevan.shell

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceProfilerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()

    @Test
    fun matchingSocRulePicksItsProfile() {
        ShadowBuild.setSystemOnChipModel("MT6789")

        val s = DeviceProfiler.loadOrDetectSettings(activity, "system")

        assertEquals("balanced", s.profileKey)
        assertEquals("Auto: Helio G99 (MediaTek MT6789) (MT6789)", s.reason)
        assertFalse(s.isManual)
    }

    @Test
    fun unknownProfileKeyTakesBalancedValuesAndKeepsItsKey() {
        val balanced = DeviceProfiler.applyProfilePreset(activity, "balanced", "Manual", true)

        // "turbo" is not a profile key, yet the result equals the balanced settings with only
        // profileKey changed.
        val unknown = DeviceProfiler.applyProfilePreset(activity, "turbo", "Manual", true)

        assertEquals(balanced.copy(profileKey = "turbo"), unknown)
    }

    @Test
    fun storedSettingsWinOverDetectionUntilReset() {
        val high = DeviceProfiler.applyProfilePreset(activity, "high", "Manual", true)
        ShadowBuild.setSystemOnChipModel("MT6789")

        // The stored manual preset wins even though the chip model matches a rule; after the
        // reset, the detected settings are what later loads return.
        assertEquals(high, DeviceProfiler.loadOrDetectSettings(activity, "system"))

        val reset = DeviceProfiler.resetToDefault(activity, "system")
        assertEquals("balanced", reset.profileKey)
        assertFalse(reset.isManual)
        assertEquals(reset, DeviceProfiler.loadOrDetectSettings(activity, "system"))
    }
}
