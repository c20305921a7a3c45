package com.evnezo.network

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The dashboard screen's layout: the node status card, the earnings and task stat rows,
// the device benchmark and status cards, and the action buttons.
@Composable
private fun DashboardScreen(
    modifier: Modifier,
    settings: ComputeSettings,
    device: DeviceState,
    stats: DashboardStats,
    benchmark: LocalBenchmark?,
    chatUnread: Int,
    hrAttention: Int,
    onSaveBenchmark: (LocalBenchmark) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onTasksClick: () -> Unit,
    onAction4: () -> Unit,
    onAction5: () -> Unit,
    onAction6: () -> Unit,
    onHrClick: () -> Unit,
    onChatClick: () -> Unit,
    onHelpClick: () -> Unit
) {
    // The context is read here during composition because LocalContext.current cannot be read
    // inside the onClick lambda, which is not composable. The click handler then hands it to
    // BenchmarkRunner.run.
    val context = LocalContext.current
    // This holds the last benchmark failure message and is shown under the benchmark card. It uses
    // remember rather than rememberSaveable, so it is lost on configuration change.
    var benchmarkError by remember { mutableStateOf<String?>(null) }
    // The column scrolls because the stacked cards and buttons can exceed the screen height. The
    // background is applied before the padding so the padded margin is filled too.
    Column(modifier = modifier.fillMaxSize().background(mnBg).padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Card(modifier = Modifier.fillMaxWidth(), colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
            Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(painter = painterResource(R.drawable.mobilenode_mark), contentDescription = null, modifier = Modifier.size(44.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.safe_compute), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                    Text(if (settings.enabled) "Online worker node" else "Paused worker node", style = MaterialTheme.typography.bodyMedium, color = if (settings.enabled) mnSuccess else mnMuted)
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // String.format uses the default locale, so the decimal separator follows the device,
            // for example 12.5 shows as "12.50" or "12,50". The same applies to every %.2f and
            // %.1f stat below.
            StatCard(stringResource(R.string.credits), String.format("%.2f", stats.balance), Modifier.weight(1f))
            StatCard(stringResource(R.string.pending_balance), String.format("%.2f", stats.pending_balance), Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatCard(stringResource(R.string.completed), stats.completed_tasks.toString(), Modifier.weight(1f))
            StatCard(stringResource(R.string.active), stats.active_tasks.toString(), Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatCard(stringResource(R.string.today_earnings), String.format("%.2f", stats.today_earnings), Modifier.weight(1f))
            StatCard(stringResource(R.string.month_earnings), String.format("%.2f", stats.month_earnings), Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatCard(stringResource(R.string.queue), stats.queued_tasks.toString(), Modifier.weight(1f))
            // The rating is shown with one decimal place, so 4.16 shows as "4.2".
            StatCard(stringResource(R.string.device_rating), String.format("%.1f", stats.device_rating), Modifier.weight(1f))
        }
        Card(colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Device benchmark", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (benchmark == null) {
                    Text("Benchmark is required before joining the node network.", color = mnMuted)
                    Button(
                        onClick = {
                            try {
                                // A Throwable with a null message sets benchmarkError back to
                                // null, so such a failure shows no error text. A successful run
                                // never clears an earlier error.
                                onSaveBenchmark(BenchmarkRunner.run(context))
                            } catch (e: Throwable) {
                                benchmarkError = e.message
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(46.dp)
                    ) { Text("Run local benchmark") }
                } else {
                    Text("Verified locally · ${benchmark.cpuCores} cores · ${benchmark.availableRamMb} MB RAM", color = mnMuted)
                }
                benchmarkError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        Card(colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(if (settings.enabled) "Node is running" else "Node is stopped", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // A numeric temperature is shown as, for example, "31°C". When temperatureC is
                // null, temperatureLabel is shown in its place.
                Text("Battery ${device.battery}% · ${device.connection.name} · ${device.temperatureC?.let { "$it°C" } ?: device.temperatureLabel}", color = mnMuted)
                Text("Load: ${settings.workerThreads()} threads", color = mnMuted)
            }
        }
        // Only one of Stop or Start is shown, chosen by settings.enabled, the same flag that
        // drives the status texts above.
        if (settings.enabled) {
            Button(onClick = onStop, modifier = Modifier.fillMaxWidth().height(48.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                Text("Stop Node")
            }
        } else {
            // Start stays disabled until a benchmark exists, which enforces the "required before
            // joining" rule shown in the benchmark card. Stop is never gated, so a running node
            // can always be stopped.
            Button(onClick = onStart, modifier = Modifier.fillMaxWidth().height(48.dp), enabled = benchmark != null) {
                Text("Start Node")
            }
        }
        Button(onClick = onHrClick, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text(stringResource(R.string.hr_entrance_title), fontWeight = FontWeight.ExtraBold)
        }
        // This second HR entry appears only for a positive count, and it opens the same onHrClick
        // destination as the plain HR button.
        if (hrAttention > 0) {
            Button(onClick = onHrClick, modifier = Modifier.fillMaxWidth().height(48.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                Text("! ${stringResource(R.string.hr_rejected_disputes)} · ${stringResource(R.string.hr_rejected_count, hrAttention)}", fontWeight = FontWeight.ExtraBold)
            }
        }
        // The chat button switches to the error colour and appends the unread count only when
        // chatUnread is positive. Zero or a negative count shows the plain title.
        Button(
            onClick = onChatClick,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = if (chatUnread > 0) ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error) else ButtonDefaults.buttonColors()
        ) {
            Text(stringResource(R.string.chat_title) + if (chatUnread > 0) " ! ${stringResource(R.string.chat_unread, chatUnread)}" else "", fontWeight = FontWeight.ExtraBold)
        }
        OutlinedButton(onClick = onTasksClick, modifier = Modifier.fillMaxWidth(), border = mobileNodeCardBorder()) { Text("Tasks") }
        OutlinedButton(onClick = onHelpClick, modifier = Modifier.fillMaxWidth(), border = mobileNodeCardBorder()) { Text(stringResource(R.string.help_menu_title)) }
    }
}
