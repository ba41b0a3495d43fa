/*
 * Picks a performance profile for the device and keeps it in private shared preferences. On a
 * first load with no stored profile key, it gathers hardware facts and matches them against SoC
 * rules in a bundled JSON asset. If no rule matches, it falls back to a timed CPU loop combined
 * with RAM and core thresholds. It then expands the chosen key into a preset from the same asset
 * and saves it, and later loads simply read those values back.
 */
package com.welmevan.shell

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.util.Locale

object DeviceProfiler {
    private const val PREFS = "p2_perf_prefs"

    fun collectHardwareInfo(activity: Activity, vulkanDriver: String): DeviceHardwareInfo {
        // SOC_MODEL exists only from Android 12 (S), so older devices get an empty string and rule
        // matching then depends on the hardware and board names.
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL ?: "" else ""
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val mi = ActivityManager.MemoryInfo()
        // If the service lookup fails, mi keeps a totalMem of zero, so ramMb is 0 and fails both
        // RAM thresholds in detection.
        am?.getMemoryInfo(mi)
        // Converts bytes to MiB, e.g. 8,589,934,592 bytes gives 8192.
        val ramMb = mi.totalMem / (1024 * 1024)
        val cores = Runtime.getRuntime().availableProcessors()
        // A missing display or any exception while reading the rate yields 60 Hz.
        val hz = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.display?.mode?.refreshRate ?: 60f
            } else {
                val wm = activity.getSystemService(Context.WINDOW_SERVICE) as? android.view.WindowManager
                @Suppress("DEPRECATION")
                wm?.defaultDisplay?.refreshRate ?: 60f
            }
        } catch (_: Throwable) { 60f }
        return DeviceHardwareInfo(soc, Build.HARDWARE ?: "", ramMb, cores, hz, vulkanDriver)
    }

    fun loadProfilesJson(context: Context): JSONObject {
        // Throws if the asset is missing or is not valid JSON; detectAutoProfile catches this, and
        // applyProfilePreset wraps it in runCatching.
        val text = context.assets.open("configs/device_profiles.json").bufferedReader().use { it.readText() }
        return JSONObject(text)
    }

    /**
     * Times 120 passes over 4096 values (491,520 xor-shift-add steps) and returns whole
     * milliseconds, truncated, so a run under 1 ms reports 0.
     */
    private fun runLightBenchmarkMs(): Long {
        val start = System.nanoTime()
        var acc = 0x12345678L
        val n = 4096
        val arr = IntArray(n) { i -> (i * 31) + 7 }
        repeat(120) {
            for (i in arr.indices) {
                val v = arr[i].toLong()
                acc = (acc xor (v shl (i and 7))) + 0x9E3779B9L
            }
        }
        // Keeps the loop result in use
        if (acc == 0L) arr[0] = 1
        return (System.nanoTime() - start) / 1_000_000L
    }

    private fun detectAutoProfile(context: Context, hw: DeviceHardwareInfo): Pair<String, String> {
        return try {
            val root = loadProfilesJson(context)
            val defaultProfile = root.optString("default_profile", "balanced")
            // Matching is a case-insensitive substring test on the joined names. The first rule in
            // array order with a nonblank matching key wins, so rule order sets priority.
            val joined = "${hw.socModel} ${hw.hardware} ${Build.BOARD}".uppercase(Locale.US)
            val rules = root.optJSONArray("soc_rules")
            if (rules != null) {
                for (i in 0 until rules.length()) {
                    // A rule without a match array or profile string throws, which abandons all
                    // detection and lands in the catch that returns balanced.
                    val rule = rules.getJSONObject(i)
                    val matchArr = rule.getJSONArray("match")
                    for (j in 0 until matchArr.length()) {
                        val key = matchArr.getString(j).uppercase(Locale.US)
                        if (key.isNotBlank() && joined.contains(key)) {
                            return Pair(
                                rule.getString("profile"),
                                "Auto: ${rule.optString("reason", key)} (${hw.socModel.ifBlank { hw.hardware }})"
                            )
                        }
                    }
                }
            }
            val bench = runLightBenchmarkMs()
            // Example: 8192 MB, 8 cores and 15 ms gives high. 6000 MB, 6 cores and 40 ms gives the
            // JSON default_profile. Any 4-core device gets power_saver, because the middle branch
            // needs more than four cores.
            when {
                hw.ramMb >= 7500 && hw.cores >= 8 && bench <= 18 ->
                    Pair("high", "Auto: Benchmark ${bench}ms, RAM ${hw.ramMb}MB -> High")
                hw.ramMb >= 3500 && hw.cores > 4 && bench <= 55 ->
                    Pair(defaultProfile, "Auto: Helio G99 Fallback (${hw.socModel.ifBlank { hw.hardware }}, ${bench}ms)")
                else ->
                    Pair("power_saver", "Auto: Benchmark ${bench}ms, RAM ${hw.ramMb}MB -> Power Saver")
            }
        } catch (_: Throwable) {
            Pair("balanced", "Auto: Helio G99 Fallback (detection failed)")
        }
    }

    fun loadOrDetectSettings(activity: Activity, vulkanDriver: String): PerfSettings {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only the presence of profile_key decides whether detection runs. Because every preset
        // application saves that key, detection normally happens once until resetToDefault.
        if (!prefs.contains("profile_key")) {
            val hw = collectHardwareInfo(activity, vulkanDriver)
            val detected = detectAutoProfile(activity, hw)
            return applyProfilePreset(activity, detected.first, detected.second, false)
        }
        return PerfSettings(
            profileKey = prefs.getString("profile_key", "balanced") ?: "balanced",
            profileLabel = prefs.getString("profile_label", "Balanced") ?: "Balanced",
            reason = prefs.getString("reason", "Auto: Helio G99 Default") ?: "Auto: Helio G99 Default",
            isManual = prefs.getBoolean("is_manual", false),
            internalScale = prefs.getInt("internal_scale", 2),
            framerateMode = prefs.getInt("framerate_mode", 0),
            textureFilter = prefs.getInt("texture_filter", 1),
            aaMode = prefs.getInt("aa_mode", 0),
            batterySaver = prefs.getBoolean("battery_saver", false)
        )
    }

    fun applyProfilePreset(
        context: Context,
        profileKey: String,
        reason: String,
        isManual: Boolean
    ): PerfSettings {
        // An unreadable asset or an unknown key falls back to the balanced preset, then to the
        // hard-coded defaults. profileKey is still stored exactly as passed, even when it names no
        // preset.
        val root = runCatching { loadProfilesJson(context) }.getOrNull()
        val profiles = root?.optJSONObject("profiles")
        val preset = profiles?.optJSONObject(profileKey) ?: profiles?.optJSONObject("balanced")
        val settings = PerfSettings(
            profileKey = profileKey,
            profileLabel = preset?.optString("label", "Balanced") ?: "Balanced",
            reason = reason,
            isManual = isManual,
            internalScale = preset?.optInt("internal_scale", 2) ?: 2,
            framerateMode = preset?.optInt("framerate_mode", 0) ?: 0,
            textureFilter = preset?.optInt("texture_filter", 1) ?: 1,
            aaMode = preset?.optInt("aa_mode", 0) ?: 0,
            batterySaver = preset?.optBoolean("battery_saver", false) ?: false
        )
        // Persisting here lets the next loadOrDetectSettings call read these values instead of
        // detecting again.
        saveSettings(context, settings)
        return settings
    }

    fun saveSettings(context: Context, s: PerfSettings) {
        // apply() commits asynchronously, but later reads through SharedPreferences in this
        // process already see the new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("profile_key", s.profileKey)
            .putString("profile_label", s.profileLabel)
            .putString("reason", s.reason)
            .putBoolean("is_manual", s.isManual)
            .putInt("internal_scale", s.internalScale)
            .putInt("framerate_mode", s.framerateMode)
            .putInt("texture_filter", s.textureFilter)
            .putInt("aa_mode", s.aaMode)
            .putBoolean("battery_saver", s.batterySaver)
            .apply()
    }

    /**
     * Unlike loadOrDetectSettings, this ignores stored values, reruns detection and overwrites any
     * manual choice with a result marked not manual.
     */
    fun resetToDefault(activity: Activity, vulkanDriver: String): PerfSettings {
        val hw = collectHardwareInfo(activity, vulkanDriver)
        val detected = detectAutoProfile(activity, hw)
        return applyProfilePreset(activity, detected.first, detected.second, false)
    }
}
