/*
 * Holds the worker app's main screens and the plain functions that drive them: the bottom
 * navigation bar, the sign-in form, the task history list, a stat card and the wallet's refresh
 * and withdraw logic. Composables keep their values in MutableState holders and pass those holders
 * to top-level functions, which launch coroutines on the caller's scope and write results back
 * into them. Each API call is wrapped so that a failure becomes a message in state rather than an
 * exception, and the history screen's local "hidden before" cutoff is loaded from SettingsStore
 * before the list is fetched. Starting and stopping the node goes through one shared function that
 * updates settings state, saves it and starts or stops the foreground service.
 */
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Zero-valued statistics shown before any real data has been loaded.
internal val emptyStats = DashboardStats(
    0.0,
    0,
    0,
    0,
    0L,
    null,
    0.0,
    0.0,
    0.0,
    50.0,
    0.0
)

/**
 * Builds a four-item bottom bar in which DASHBOARD is labelled "Worker" and each icon is just the
 * first letter of its label. An item is highlighted only when current equals its screen. The bar
 * keeps no state of its own, so the highlight moves only after the caller handles select and
 * passes a new current.
 */
@Composable
internal fun WorkerNavigation(current: Screen, select: (Screen) -> Unit) {
    NavigationBar(containerColor = mnPanel, contentColor = mnText, tonalElevation = 0.dp) {
        listOf(
            Pair(Screen.DASHBOARD, "Worker"),
            Pair(Screen.SETTINGS, "Settings"),
            Pair(Screen.WALLET, "Wallet"),
            Pair(Screen.HISTORY, "History")
        ).forEach { (screen, label) ->
            NavigationBarItem(
                selected = current == screen,
                onClick = { select(screen) },
                icon = { Text(label.take(1)) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = mnAccentInk,
                    selectedTextColor = mnAccent,
                    indicatorColor = mnAccent,
                    unselectedIconColor = mnMuted,
                    unselectedTextColor = mnMuted,
                )
            )
        }
    }
}

// Sign-in and register form; reports the authenticated session through the callback.
@Composable
internal fun AuthScreen(modifier: Modifier, authenticated: (String) -> Unit) {
  val scope = rememberCoroutineScope()
  var register by remember { mutableStateOf(value = false) }
  var email by remember { mutableStateOf(value = "") }
  var password by remember { mutableStateOf(value = "") }
  var message by remember { mutableStateOf<String?>(value = null) }
  var loading by remember { mutableStateOf(value = false) }
  // The error text is resolved here during composition because stringResource cannot be called
  // from the onClick lambda or from the coroutine that reports failures.
  val authError = stringResource(R.string.auth_error)
  Column(modifier = modifier.fillMaxSize().background(mnBg).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      Image(painter = painterResource(R.drawable.mobilenode_mark), contentDescription = null, modifier = Modifier.size(54.dp))
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "Android Cloud", color = mnAccent, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelLarge)
        Text(text = stringResource(R.string.android_compute_node), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
      }
    }
    Card(modifier = Modifier.fillMaxWidth(), colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
      Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text(text = stringResource(R.string.auth_intro), color = mnMuted)
        OutlinedTextField(value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, colors = mobileNodeTextFieldColors())
        OutlinedTextField(value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, colors = mobileNodeTextFieldColors())
        message?.let { text ->
          Text(text = text, color = MaterialTheme.colorScheme.error)
        }
        Button(onClick = {
          if (email.isNotBlank() && password.length >= 8) {
            // Setting loading disables the button through enabled = !loading, so a second tap
            // cannot start a parallel request while this one is in flight.
            loading = true
            scope.launch {
              // The register flag is read when the coroutine runs, and the token the chosen call
              // returns goes straight to the callback; a refusal shows the server's message.
              runCatching { if (register) EvneZoApi.register(email, password) else EvneZoApi.login(email, password) }
                .onSuccess { authenticated(it) }
                .onFailure { message = it.message ?: authError }
              // Runs after either outcome, so the button is enabled again whether the call
              // succeeded or failed.
              loading = false
            }
          } else {
            message = authError
          }
        }, modifier = Modifier.fillMaxWidth().height(48.dp), enabled = !loading) {
          // The label reads the current register flag, so it changes at once when the mode toggle
          // below is pressed.
          Text(if (loading) stringResource(R.string.authenticating) else stringResource(if (register) R.string.create_account else R.string.sign_in))
        }
        // Only shows an informational message; no request is made and the entered fields are left
        // untouched.
        TextButton(onClick = { message = "Password recovery is available from the web client. This Android node never changes account credentials locally." }, modifier = Modifier.fillMaxWidth()) {
          Text("Forgot password?")
        }
        // Switching between sign-in and register also clears any old error, so a message from one
        // mode does not linger in the other.
        OutlinedButton(onClick = { register = !register; message = null }, modifier = Modifier.fillMaxWidth(), border = mobileNodeCardBorder(), content = { Text(if (register) stringResource(R.string.have_account_sign_in) else stringResource(R.string.no_account_create)) })
      }
    }
  }
}

// The wallet screen's state readers and writers, its data refresh, and the withdraw-click handler.
private fun setStats(state: MutableState<SolanaStats?>, stats: SolanaStats?) { state.value = stats }

private fun setRate(state: MutableState<SolanaRate?>, rate: SolanaRate?) { state.value = rate }

private fun setHistory(state: MutableState<List<WithdrawalHistoryItem>>, list: List<WithdrawalHistoryItem>) { state.value = list }

/**
 * Unlike the other accessors here, this setter and getAddress are public and can be used outside
 * this file.
 */
fun setMessage(state: MutableState<String?>, s: String?) { state.value = s }

private fun getStats(state: MutableState<SolanaStats?>): SolanaStats? = state.value

private fun getRate(state: MutableState<SolanaRate?>): SolanaRate? = state.value

private fun getHistory(state: MutableState<List<WithdrawalHistoryItem>>): List<WithdrawalHistoryItem> = state.value

fun getAddress(state: MutableState<String>): String = state.value

private fun getAmount(state: MutableState<String>): String = state.value

private fun getMessage(state: MutableState<String?>): String? = state.value

/**
 * Loads stats, rate and withdrawal history one after another inside a single runCatching. If one
 * call throws, the calls after it are skipped and the states already written keep their new
 * values. The exception's message is then stored, and an exception with no message sets the
 * message to null. A null history payload is stored as an empty list.
 */
fun refresh(
    scope: CoroutineScope,
    stats: MutableState<SolanaStats?>,
    rate: MutableState<SolanaRate?>,
    history: MutableState<List<WithdrawalHistoryItem>>,
    message: MutableState<String?>
) {
    scope.launch {
        runCatching {
            setStats(stats, ApiClient.service.getSolanaStats().data)
            setRate(rate, ApiClient.service.getSolanaRate().data)
            setHistory(history, ApiClient.service.withdrawalHistory().data.orEmpty())
        }.onFailure { setMessage(message, it.message) }
    }
}

// Validates the entered amount and address against the minimum withdrawal before submitting.
internal fun onWithdrawClick(
    minWithdrawal: Double?,
    fallbackMessage: String,
    scope: CoroutineScope,
    amountText: MutableState<String>,
    address: MutableState<String>,
    message: MutableState<String?>,
    createdMessage: String,
    stats: MutableState<SolanaStats?>,
    rate: MutableState<SolanaRate?>,
    history: MutableState<List<WithdrawalHistoryItem>>
) {
    val amount = getAmount(amountText).toDoubleOrNull()
    // When minWithdrawal is known, every rejection shows the minimum text, including a rejection
    // caused by a blank address. For example, with a minimum of 10.0 and the amount "7.5", the
    // message is "Minimum withdrawal: 10.00 credits". When the minimum is null, fallbackMessage is
    // shown and no withdrawal can be submitted.
    if (amount == null || amount <= 0.0 || getAddress(address).isBlank() || minWithdrawal == null || amount < minWithdrawal) {
        setMessage(
            message,
            if (minWithdrawal != null) "Minimum withdrawal: %.2f credits".format(minWithdrawal) else fallbackMessage
        )
    } else {
        scope.launch {
            runCatching {
                // The payout currency is SOL. A refusal arrives as the envelope's error and is shown
                // like any other failure.
                ApiClient.service.requestWithdrawal(WithdrawalRequest(amount, "SOL", getAddress(address))).error?.let { error(it) }
            }.onSuccess {
                // Only the amount is cleared; the address stays filled in for the next request.
                amountText.value = ""
                setMessage(message, createdMessage)
                // Reloads stats, rate and history on the same scope so that the new withdrawal and
                // the changed balance appear. A failure during that reload replaces
                // createdMessage.
                refresh(scope, stats, rate, history, message)
            }.onFailure { setMessage(message, it.message) }
        }
    }
}

/**
 * Shows the task history newest-cutoff-filtered: tasks whose id is below a stored cutoff are
 * hidden, and the delete button raises that cutoff past the newest visible task. Data is loaded
 * once when the screen enters composition, through refreshHistory.
 */
@Composable
internal fun HistoryScreen(modifier: Modifier) {
    val scope = rememberCoroutineScope()
    // The store is created once per composition from the application context and is shared by the
    // refresh and hide helpers.
    val store = remember { SettingsStore(AppContextHolder.context) }
    // The state objects are kept as MutableState holders, not only as delegates, so they can be
    // passed to refreshHistory and hideAllHistory, which write into them.
    val tasksState = remember { mutableStateOf<List<TaskHistoryItem>>(emptyList()) }
    val tasks by tasksState
    val hiddenBeforeState = remember { mutableStateOf(0L) }
    var hiddenBeforeId by hiddenBeforeState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState

    // The stored cutoff, the session's token and the list from taskHistory() are read in one
    // refresh.
    fun refresh() = refreshHistory(scope, store, tasksState, hiddenBeforeState, messageState)

    // Keying on Unit makes the load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        refresh()
    }

    // A task is shown only if its id is at least the cutoff. For example, a cutoff of 43 hides ids
    // 1 to 42 and keeps 43 and above, and the default of 0 shows everything.
    val visible = tasks.filter { it.id >= hiddenBeforeId }

    Column(
        modifier = modifier.fillMaxSize().background(mnBg).padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.task_history), modifier = Modifier.weight(1f), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
            OutlinedButton(
                onClick = {
                    // Hides the listed tasks locally; nothing is deleted on the server.
                    val latestId = visible.maxOfOrNull { it.id }
                    if (latestId != null && latestId > 0) {
                        // State is set first so the list empties at once. The copy hideAllHistory
                        // stores is what survives the next refresh.
                        hiddenBeforeId = latestId + 1
                        // Passes the visible list, so the stored cutoff is computed from the same
                        // tasks as latestId above.
                        hideAllHistory(visible, scope, store, hiddenBeforeState, tasksState)
                        // The confirmation is shown for 2.5 seconds and then cleared, unless
                        // another write to message has replaced it by then.
                        scope.launch(Dispatchers.IO) {
                            message = "History cleared"
                            delay(2500)
                            message = null
                        }
                    }
                },
                enabled = visible.isNotEmpty(),
                border = mobileNodeCardBorder(),
            ) { Text(stringResource(R.string.delete)) }
        }
        message?.let {
            // The colour is chosen from the text itself: a message containing "cleared" is shown
            // in the success colour and every other message in the error colour.
            Text(it, color = if (it.contains("cleared", ignoreCase = true)) mnSuccess else MaterialTheme.colorScheme.error)
        }
        if (visible.isEmpty()) {
            Text(stringResource(R.string.no_tasks), color = mnMuted)
        } else {
            // Every card is composed inside the scrolling Column, so with a long history all items
            // are built at once.
            visible.forEach { task ->
                Card(modifier = Modifier.fillMaxWidth(), colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(task.title, fontWeight = FontWeight.Bold)
                        // Renders as type · status · done/total; for example, 3 of 10 chunks
                        // finished shows "3/10".
                        Text(
                            "${task.task_type} · ${task.status} · ${task.completed_chunks}/${task.total_chunks}",
                            color = mnMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // created_at is shown exactly as the server sends it, without formatting.
                        Text(task.created_at, color = mnMuted, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

/**
 * Renders the dashboard inside the navigation scaffold using emptyStats, fixed device values and
 * no-op callbacks, so the preview needs no network or storage.
 */
@Preview(showBackground = true)
@Composable
fun AppPreview() {
    MobileNodeTheme {
        Scaffold(
            bottomBar = {
                WorkerNavigation(Screen.DASHBOARD) {}
            },
        ) { innerPadding ->
            DashboardScreen(
                Modifier.padding(innerPadding), ComputeSettings(), DeviceState(80, true, ConnectionType.WIFI, 30f, 0), emptyStats,
                null, 0, 0, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
            )
        }
    }
}

// Loads the hidden-history marker, restores the token from the session if needed and fetches the task history.
private fun refreshHistory(
    scope: CoroutineScope,
    store: SettingsStore,
    tasksState: MutableState<List<TaskHistoryItem>>,
    hiddenBeforeState: MutableState<Long>,
    messageState: MutableState<String?>,
) {
    // The cutoff is loaded first, so the filter is already in place when the task list arrives.
    scope.launch {
        try {
            hiddenBeforeState.setHistoryHiddenBefore(store.getHiddenHistoryBeforeTaskId())
            val session = store.getSession()
            // The token is copied from the stored session only when the holder is empty, so a
            // token already in memory is not overwritten.
            if (TokenHolder.token.isNullOrBlank()) TokenHolder.token = session.token
            // Still blank here means that neither memory nor the stored session had a token: an
            // expired-session message is shown and no request is sent.
            if (TokenHolder.token.isNullOrBlank()) {
                messageState.value = "Сессия истекла. Войдите в аккаунт снова."
                return@launch
            }
            val response = ApiClient.service.taskHistory()
            // An error in the envelope is shown and the current list is kept. A successful
            // response with null data clears the list.
            if (response.error != null) messageState.value = response.error
            else tasksState.value = response.data ?: emptyList()
        } catch (t: Throwable) {
            // Any failure whose message contains "401" is shown as an expired session asking for a
            // fresh sign-in. Other failures show their raw message, which may be null.
            messageState.value = if (t.message?.contains("401") == true) "Сессия истекла. Выйдите и войдите снова." else t.message
        }
    }
}

// Hides every task up to and including the newest one currently listed.
private fun hideAllHistory(
    tasks: List<TaskHistoryItem>,
    scope: CoroutineScope,
    store: SettingsStore,
    hiddenBeforeState: MutableState<Long>,
    tasksState: MutableState<List<TaskHistoryItem>>,
) {
    // For example, ids 5, 9 and 12 give a cutoff of 13. An empty list gives 1, which hides only
    // ids of 0 or below.
    val hiddenBefore = (tasks.maxOfOrNull { it.id } ?: 0L) + 1L
    scope.launch {
        // The cutoff is persisted before the state is updated, so a later refreshHistory reads the
        // same value back.
        store.setHiddenHistoryBeforeTaskId(hiddenBefore)
        hiddenBeforeState.setHistoryHiddenBefore(hiddenBefore)
        // Clearing the list means the screen stays empty until the next refresh refills it, and
        // the stored cutoff then filters it.
        tasksState.value = emptyList()
    }
}

/**
 * A shared setter used by refreshHistory and hideAllHistory to update the cutoff state.
 */
internal fun MutableState<Long>.setHistoryHiddenBefore(value: Long) { this.value = value }

private val MutableState<Long>.historyHiddenBefore get() = value

private val MutableState<String?>.historyMessage get() = value

private val MutableState<List<TaskHistoryItem>>.historyTasks get() = value

/**
 * Shows a small muted label above a large bold value; the caller's modifier sets the card's size
 * and weight in its row.
 */
@Composable
internal fun StatCard(label: String, value: String, modifier: Modifier) {
    Card(modifier = modifier, colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top) {
            Text(label, color = mnMuted, style = MaterialTheme.typography.labelMedium)
            Text(value, color = mnText, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/**
 * Starts or stops the node: stores `enabled` (which schedules or cancels the worker), starts or
 * stops the foreground service and refreshes the dashboard.
 */
private fun setNodeEnabled(
    enabled: Boolean,
    activity: MainActivity,
    settingsState: MutableState<ComputeSettings>,
    scope: CoroutineScope,
    store: SettingsStore,
    statsState: MutableState<DashboardStats?>,
    chatUnreadState: MutableState<Int>,
    hrAttentionState: MutableState<Int>,
    deviceState: MutableState<DeviceState?>,
) {
    val next = settingsState.value.copy(enabled = enabled)
    // State is updated before the save is launched, so the UI shows the new enabled value at once.
    settingsState.value = next
    // The save runs in its own coroutine, and the service start or stop on the next line does not
    // wait for it to finish.
    scope.launch { SaveSettingsAction(store, next, activity, false)() }
    if (enabled) NodeForegroundService.start(activity) else NodeForegroundService.stop(activity)
    refresh(scope, activity, statsState, chatUnreadState, hrAttentionState, deviceState)
}

/**
 * Thin wrappers that fix the enabled flag, so callers cannot pass the wrong boolean; both forward
 * every holder unchanged.
 */
internal fun startNode(
    activity: MainActivity, settingsState: MutableState<ComputeSettings>, scope: CoroutineScope, store: SettingsStore,
    statsState: MutableState<DashboardStats?>, chatUnreadState: MutableState<Int>, hrAttentionState: MutableState<Int>, deviceState: MutableState<DeviceState?>,
) = setNodeEnabled(true, activity, settingsState, scope, store, statsState, chatUnreadState, hrAttentionState, deviceState)

internal fun stopNode(
    activity: MainActivity, settingsState: MutableState<ComputeSettings>, scope: CoroutineScope, store: SettingsStore,
    statsState: MutableState<DashboardStats?>, chatUnreadState: MutableState<Int>, hrAttentionState: MutableState<Int>, deviceState: MutableState<DeviceState?>,
) = setNodeEnabled(false, activity, settingsState, scope, store, statsState, chatUnreadState, hrAttentionState, deviceState)
