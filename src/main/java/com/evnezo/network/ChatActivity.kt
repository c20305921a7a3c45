/*
 * Starts a chat screen: it stores the application context and reapplies the saved language before
 * any UI is built, then hands composition to ChatNavigation. ChatScreen keeps its loading, error,
 * thread-list, open-chat and draft state in holders it shares with ChatPanel. Each fetch first
 * restores the session token from SettingsStore when needed, then calls the chat API and writes
 * the results into those holders. A background loop refreshes whichever view is showing.
 */
package com.evnezo.network

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Locale

class ChatActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContextHolder.setContext(applicationContext)
        // The locale is set before setContent, so the first composition already resolves strings
        // in the stored language.
        applyStoredLanguage()
        setContent { MobileNodeTheme { ChatNavigation(this) } }
    }

    private fun applyStoredLanguage() {
        // runBlocking holds the main thread until the settings are read, so the locale is known
        // before the next line runs.
        val stored = runBlocking { SettingsStore(this@ChatActivity).get() }
        val locale = when (stored.language) {
            // AUTO keeps the device default, so only an explicit choice overrides it.
            AppLanguage.AUTO -> Locale.getDefault()
            AppLanguage.ENGLISH -> Locale.ENGLISH
            AppLanguage.RUSSIAN -> Locale("ru")
        }
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    @Composable
    fun ChatScreen(initialThreadId: Long) {
        val scope = rememberCoroutineScope()
        // The holders are handed to the panel and the helpers, which write them directly.
        val loadingState = remember { mutableStateOf(false) }
        val errorState = remember { mutableStateOf<String?>(null) }
        val threadsState = remember { mutableStateOf<List<ChatThread>>(emptyList()) }
        val activeState = remember { mutableStateOf<ChatPayload?>(null) }
        val draftState = remember { mutableStateOf("") }
        var loading by loadingState
        var error by errorState
        var threads by threadsState
        var active by activeState

        val context = this@ChatActivity

        suspend fun ensureSession() {
            // The token is read from storage only when the in-memory one is null or blank. Every
            // request path below calls this first.
            if (TokenHolder.token.isNullOrBlank()) {
                val stored = SettingsStore(context).getSession()
                TokenHolder.token = stored.token
            }
        }

        fun refreshThreads() {
            scope.launch {
                loading = true
                error = null
                try {
                    ensureSession()
                    // A response with null data shows an empty list instead of failing. An
                    // exception with no message leaves error null.
                    threads = ApiClient.service.chatThreads().data ?: emptyList()
                } catch (e: Throwable) {
                    error = e.message
                } finally {
                    loading = false
                }
            }
        }

        fun openThread(id: Long) {
            scope.launch {
                loading = true
                error = null
                try {
                    ensureSession()
                    active = ApiClient.service.chatMessages(id).data
                } catch (e: Throwable) {
                    error = e.message
                } finally {
                    loading = false
                }
            }
        }

        // Opens the chat that belongs to the given assignment.
        fun openAssignmentChat(assignmentId: Long) {
            scope.launch {
                loading = true
                error = null
                try {
                    ensureSession()
                    // The holders themselves are passed, so the seven-argument openAssignmentChat
                    // can write active, loading, threads and error. The thread list is cleared
                    // afterwards.
                    openAssignmentChat(assignmentId, context, scope, activeState, loadingState, threadsState, errorState)
                    threads = emptyList()
                } catch (e: Throwable) {
                    error = e.message
                } finally {
                    loading = false
                }
            }
        }

        LaunchedEffect(Unit) {
            // A positive id opens the chat through openAssignmentChat. Zero or a negative id loads
            // the thread list instead.
            if (initialThreadId > 0) {
                openAssignmentChat(initialThreadId)
            } else {
                refreshThreads()
            }
        }

        val activeThreadId = active?.thread?.id
        // Polls the open chat, or the thread list when no chat is open, every five seconds.
        LaunchedEffect(activeThreadId) {
            // The effect is keyed on the open thread's id, so switching chats cancels this loop
            // and starts a new one. The first poll then comes five seconds after the switch.
            while (true) {
                delay(5000L)
                // Failures are ignored, and neither loading nor error is touched, so polling stays
                // silent and keeps going.
                try {
                    ensureSession()
                    val thread = active?.thread
                    if (thread != null) {
                        active = ApiClient.service.chatMessages(thread.id).data
                    } else {
                        threads = ApiClient.service.chatThreads().data ?: emptyList()
                    }
                } catch (_: Throwable) { }
            }
        }

        Surface(modifier = Modifier.fillMaxSize(), color = mnBg) {
            // The value ChatPanel returns is invoked at once with no arguments.
            ChatPanel(
                scope = scope,
                activity = this@ChatActivity,
                loading = loadingState,
                threads = threadsState,
                error = errorState,
                active = activeState,
                message = draftState
            )()
        }
    }
}
