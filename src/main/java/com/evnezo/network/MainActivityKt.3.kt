package com.evnezo.network

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file is an excerpt of the MainActivityKt top-level declarations. It holds the wallet
// screen's state readers, its data refresh, and the withdraw-click handler. The following
// members are declared elsewhere in the file and are used here:
//   private fun setStats(state: MutableState<SolanaStats?>, stats: SolanaStats?)
//   private fun setRate(state: MutableState<SolanaRate?>, rate: SolanaRate?)
//   private fun setHistory(state: MutableState<List<WithdrawalHistoryItem>>, list: List<WithdrawalHistoryItem>)
//   fun setMessage(state: MutableState<String?>, s: String?)

private fun getStats(state: MutableState<SolanaStats?>): SolanaStats? = state.value

private fun getRate(state: MutableState<SolanaRate?>): SolanaRate? = state.value

private fun getHistory(state: MutableState<List<WithdrawalHistoryItem>>): List<WithdrawalHistoryItem> = state.value

fun getAddress(state: MutableState<String>): String = state.value

private fun getAmount(state: MutableState<String>): String = state.value

private fun getMessage(state: MutableState<String?>): String? = state.value

fun refresh(
    scope: CoroutineScope,
    stats: MutableState<SolanaStats?>,
    rate: MutableState<SolanaRate?>,
    history: MutableState<List<WithdrawalHistoryItem>>,
    message: MutableState<String?>
) {
    scope.launch {
        // The three calls run in order in one block, so a failure stops the rest: if the stats
        // call throws, rate and history keep their old values and only the message changes.
        runCatching {
            setStats(stats, ApiClient.service.getSolanaStats().data)
            setRate(rate, ApiClient.service.getSolanaRate().data)
            setHistory(history, ApiClient.service.withdrawalHistory().data.orEmpty())
        }.onFailure { setMessage(message, it.message) }
    }
}

// Validates the entered amount and address against the minimum withdrawal before submitting.
private fun onWithdrawClick(
    minWithdrawal: Double?,
    fallbackMessage: String,
    scope: CoroutineScope,
    amountText: MutableState<String>,
    address: MutableState<String>,
    message: MutableState<String?>,
    currency: String,
    stats: MutableState<SolanaStats?>,
    rate: MutableState<SolanaRate?>,
    history: MutableState<List<WithdrawalHistoryItem>>
) {
    val amount = getAmount(amountText).toDoubleOrNull()
    // Every rejection shows the minimum text when a minimum is known, including a blank address. A
    // null minimum blocks all withdrawals. An amount equal to the minimum passes; "0,5" fails to
    // parse.
    if (amount == null || amount <= 0.0 || getAddress(address).isBlank() || minWithdrawal == null || amount < minWithdrawal) {
        setMessage(
            message,
            if (minWithdrawal != null) "Minimum withdrawal: %.2f credits".format(minWithdrawal) else fallbackMessage
        )
    } else {
        scope.launch {
            runCatching {
                ApiClient.service.withdraw(amount, currency, getAddress(address))
            }.onSuccess {
                // The amount is cleared only after the server accepts the withdrawal; on failure
                // the typed text stays so it can be retried.
                amountText.value = ""
                refresh(scope, stats, rate, history, message)
            }.onFailure { setMessage(message, it.message) }
        }
    }
}
