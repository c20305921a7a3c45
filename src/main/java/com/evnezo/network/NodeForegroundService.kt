/*
 * Keeps node cycles running as a foreground data-sync service. Each start command registers the
 * notification channel, enters the foreground with a starting notice and launches at most one loop
 * coroutine on a shared scope. The loop rereads the stored settings before every cycle, runs
 * ComputeWorker.runNodeCycle, rewrites the same notification with the outcome and waits 30
 * seconds. It stops the service once the node is disabled. onDestroy cancels the scope, which ends
 * a running loop, and start and stop in the companion are how other code launches and ends the
 * service.
 */
package com.evnezo.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs node cycles one after another while the stored settings keep the node enabled, with a
 * notification that shows the last cycle's outcome.
 */
class NodeForegroundService : Service() {
    /**
     * SupervisorJob keeps a failing child from cancelling the whole scope, and the Default
     * dispatcher keeps node cycles off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW)
        )
        // Runs on every start command, even when a loop is already running, because a service
        // started with startForegroundService has to enter the foreground promptly.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(getString(R.string.notification_starting)), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // A repeated start while the loop is active only refreshes the foreground notice, while a
        // finished or never-started loop (null) is launched anew.
        if (loop?.isActive != true) loop = scope.launch {
            // The settings are read again before each cycle, so disabling the node ends the loop
            // after the current cycle and its pause.
            while (isActive && SettingsStore(applicationContext).get().enabled) {
                val text = when (val result = ComputeWorker.runNodeCycle(applicationContext)) {
                    is NodeCycleResult.Completed -> getString(R.string.notification_completed, result.credits)
                    is NodeCycleResult.Error -> getString(R.string.notification_error, result.reason)
                    is NodeCycleResult.Idle -> getString(R.string.notification_status, result.reason)
                    is NodeCycleResult.Paused -> getString(R.string.notification_status, result.reason)
                }
                // Reusing NOTIFICATION_ID replaces the ongoing notification instead of adding one
                // per cycle.
                getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
                delay(CYCLE_PAUSE_MS)
            }
            stopSelf()
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the loop
        // then starts again from the enabled check.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.mobilenode_mark)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(text)
            .setOngoing(true)
            .build()

    companion object {
        internal const val CHANNEL = "node"
        private const val NOTIFICATION_ID = 1
        private const val CYCLE_PAUSE_MS = 30_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, NodeForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, NodeForegroundService::class.java))
        }
    }
}
