package com.evnezo.network

/** Persists the new settings, then starts or stops the worker and applies a changed language. */
class SaveSettingsAction(private val store: SettingsStore, private val next: ComputeSettings, private val activity: MainActivity, private val languageChanged: Boolean) {
    suspend operator fun invoke(): Unit {
        // Saved first, so if storing throws, the worker is neither scheduled nor stopped and the
        // language stays unchanged.
        store.set(next)
        if (next.enabled) ComputeWorker.schedule(activity, next) else ComputeWorker.stop(activity)
        if (languageChanged) activity.applyLanguage(next.language)
    }
}
