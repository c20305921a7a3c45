/*
 * Drives MainActivity's settings tab under Robolectric against a freshly seeded backend, then
 * reads each choice back from SettingsStore, from WorkManager and from a second launch of the
 * activity. MainTabs holds the shared sequence, and signIn must run before open. signIn restarts
 * the backend, installs the test WorkManager, clears the token holder and writes a logged-in
 * session plus settings, which the activity reads at launch. Controls are found by their position
 * next to a label, because a row's label and its radio button or switch are separate semantics
 * nodes. WalletScreenTest reuses MainTabs to reach its own tab.
 */
package com.evnezo.network

import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.*
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signs w@example.com in through the stand-in (stored session) and opens MainActivity's tabs. */
internal object MainTabs {
    /**
     * Evaluated on every access rather than cached, so each test sees the application context
     * Robolectric set up for it.
     */
    val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A new SettingsStore on every access, built on the current application context.
     */
    val store get() = SettingsStore(app)
    /**
     * Restarts the backend with the seed, installs the test WorkManager and clears any token from
     * an earlier test. It then logs in over the API and stores the returned token as a logged-in,
     * non-admin session. Finally it resets the stored settings and sets the hidden-history marker
     * to 0, so nothing from an earlier test carries over.
     */
    fun signIn(seed: String, settings: ComputeSettings = ComputeSettings()) = runBlocking {
        TestBackend.start(seed)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        AppContextHolder.context = app
        TokenHolder.token = null
        store.setSession(UserSession(true, false, EvneZoApi.login("w@example.com", "password123")))
        store.set(settings)
        store.setHiddenHistoryBeforeTaskId(0)
    }
    /**
     * Launches the activity, then waits for the tab and clicks it; the caller closes the returned
     * scenario, here through use.
     */
    fun open(c: ComposeTestRule, tab: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { switchTo(c, tab) }
    fun switchTo(c: ComposeTestRule, tab: String) {
        // Waits up to ten seconds because the tab only exists once the launched activity has
        // composed; requiring a click action keeps plain text with the same words from matching.
        c.waitUntil(10_000) { c.onAllNodes(hasText(tab) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        c.onNode(hasText(tab) and hasClickAction()).performClick()
    }
    /**
     * Substring match, so the text also counts when it sits inside a longer line.
     */
    fun waitText(c: ComposeTestRule, text: String) =
        c.waitUntil(10_000) { c.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Every settings choice is saved through SaveSettingsAction; the language recreates the screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Empty rule: each test launches its activities itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val seed = """{"accounts":[{"email":"w@example.com","password":"password123"}]}"""
    /**
     * Builds a context pinned to one locale, so expected strings can be read in English or Russian
     * whatever language the app is currently showing.
     */
    private fun lang(l: Locale) = MainTabs.app.createConfigurationContext(Configuration().apply { setLocale(l) })
    private val ru get() = lang(Locale("ru"))
    /**
     * English resource text, used as the on-screen label while the app's language is English.
     */
    private fun s(id: Int) = lang(Locale.ENGLISH).getString(id)

    /** The radio button or switch on [label]'s row (the row itself is no semantics node). */
    private fun control(label: String, kind: SemanticsMatcher = isSelectable()): SemanticsNodeInteraction {
        // Scrolls the label into view first so its bounds are those of the visible row.
        val top = compose.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot.top
        // Takes the control of the given kind whose top edge is closest to the label's. For
        // example, a label with top 300 and switches at 120, 310 and 500 yields the one at 310.
        val node = compose.onAllNodes(kind).fetchSemanticsNodes().minBy { kotlin.math.abs(it.boundsInRoot.top - top) }
        // Re-queries by semantics id, so the interaction targets exactly that node rather than any
        // node the matcher would also fit.
        return compose.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id })
    }

    @Test fun choicesAreSavedReadBackAndRescheduleTheNode() {
        // Compute is enabled, so there is a scheduled unique work for the settings changes to
        // reschedule, checked at the end.
        MainTabs.signIn(seed, ComputeSettings(enabled = true))
        // Capped at 2 so the chosen count never exceeds the host's cores; on a single-core host it
        // is 1.
        val threads = minOf(2, Runtime.getRuntime().availableProcessors())
        MainTabs.open(compose, "Settings").use {
            control(s(R.string.mobile_data_allowed)).performClick()
            compose.onNodeWithText(s(R.string.mobile_data_warning)).assertExists()
            control(s(R.string.custom_load)).performClick()
            // The first node with a progress action is taken as the thread slider; SetProgress
            // receives the target count as a float.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SetProgress))[0].performSemanticsAction(SetProgress) { it(threads.toFloat()) }
            control(s(R.string.category_website_checks), isToggleable()).performClick()
            // Saving is asynchronous, so the test polls the store until website checks are off
            // before the activity closes.
            compose.waitUntil(5_000) { !runBlocking { MainTabs.store.get().websiteChecks } }
        }
        // A second launch must show every choice from the store, not from the first screen's
        // state.
        MainTabs.open(compose, "Settings").use {
            MainTabs.waitText(compose, s(R.string.mobile_data_warning))
            control(s(R.string.mobile_data_allowed)).assertIsSelected()
            control(s(R.string.custom_load)).assertIsSelected()
            // The label is formatted with the chosen thread count and the host's core count.
            compose.onNodeWithText(MainTabs.app.getString(R.string.worker_threads, threads, Runtime.getRuntime().availableProcessors())).assertExists()
            control(s(R.string.category_website_checks), isToggleable()).assertIsOff()
        }
        // single fails unless exactly one work exists under this unique name.
        val work = WorkManager.getInstance(MainTabs.app).getWorkInfosForUniqueWork("safe_compute").get().single()
        // With mobile data allowed, the rescheduled work requires only a connected network.
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }

    @Test fun russianRecreatesTheScreenInRussian() {
        MainTabs.signIn(seed)
        MainTabs.open(compose, "Settings").use {
            control(s(R.string.language_russian)).performClick()
            // Seeing a Russian string proves the activity was recreated in the new language.
            MainTabs.waitText(compose, ru.getString(R.string.safe_compute))
            // Reselects the settings tab after the recreation.
            MainTabs.switchTo(compose, "Settings")
            control(ru.getString(R.string.language_russian)).assertIsSelected()
            compose.onNodeWithText(ru.getString(R.string.network)).assertExists()
            control(ru.getString(R.string.language_english)).performClick()
            MainTabs.waitText(compose, s(R.string.safe_compute))
        }
        // Switching back to English is stored, not only shown.
        assertEquals(AppLanguage.ENGLISH, runBlocking { MainTabs.store.get().language })
        // A cold start shows the stored language with no change made on screen.
        runBlocking { MainTabs.store.set(ComputeSettings(language = AppLanguage.RUSSIAN)) }
        MainTabs.open(compose, "Settings").use { MainTabs.waitText(compose, ru.getString(R.string.sign_out)) }
    }

    /**
     * Expected results per level and core count: LOW on 8 cores gives 1, MEDIUM gives 1 on 1 core
     * and 2 on 8, HIGH gives 1 on 1 core and 4 on 8. CUSTOM stays within 1 to the core count, so 0
     * becomes 1, 12 on 8 cores becomes 8 and 3 stays 3.
     */
    @Test fun workerThreadsPerLevel() {
        fun at(level: LoadLevel, cores: Int, custom: Int = 1) = ComputeSettings(loadLevel = level, customThreads = custom).workerThreads(cores)
        assertEquals(listOf(1, 1, 2, 1), listOf(at(LoadLevel.LOW, 8), at(LoadLevel.MEDIUM, 1), at(LoadLevel.MEDIUM, 8), at(LoadLevel.HIGH, 1)))
        assertEquals(listOf(4, 1, 8, 3), listOf(at(LoadLevel.HIGH, 8), at(LoadLevel.CUSTOM, 8, 0), at(LoadLevel.CUSTOM, 8, 12), at(LoadLevel.CUSTOM, 8, 3)))
    }

    /**
     * Writes names that match no enum value straight into the preferences and expects those fields
     * to read back as defaults.
     */
    @Test fun storedNamesThatNoLongerMatchFallBack() = runBlocking {
        // The DataStore property is private to SettingsStore.kt, so it is reached by reflection on
        // its getter in the SettingsStoreKt class.
        @Suppress("UNCHECKED_CAST") val prefs = Class.forName("com.evnezo.network.SettingsStoreKt")
            .getDeclaredMethod("getDataStore", Context::class.java).apply { isAccessible = true }
            .invoke(null, MainTabs.app) as DataStore<Preferences>
        // ANY_NETWORK is stored first so the bad name below overwrites a real value, while
        // minBattery 70 must survive.
        MainTabs.store.set(ComputeSettings(minBattery = 70, networkMode = NetworkMode.ANY_NETWORK))
        prefs.edit { it[stringPreferencesKey("network_mode")] = "CELLULAR"; it[stringPreferencesKey("load_level")] = "TURBO"; it[stringPreferencesKey("language")] = "GERMAN" }
        // Matching a default object that differs only in minBattery shows that network mode, load
        // level and language each fell back to their defaults.
        assertEquals(ComputeSettings(minBattery = 70), MainTabs.store.get())
    }
}
