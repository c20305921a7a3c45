package com.evnezo.network

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Wallet screen: the balance cards, the withdrawal form with its calculation,
// and the withdrawal history list.
@Composable
private fun WalletScreen(modifier: Modifier) {
    val scope = rememberCoroutineScope()
    // The MutableState holders are kept alongside the delegates so refreshWallet and
    // submitWithdrawal can write results back into this screen's state.
    val statsState = remember { mutableStateOf<SolanaStats?>(null) }
    val stats by statsState
    val rateState = remember { mutableStateOf<SolanaRate?>(null) }
    val solanaRate by rateState
    val historyState = remember { mutableStateOf(listOf<WithdrawalHistoryItem>()) }
    val history by historyState
    val addressState = remember { mutableStateOf("") }
    var address by addressState
    val amountState = remember { mutableStateOf("") }
    var amount by amountState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    // These strings are resolved during composition because stringResource cannot be called from
    // the onClick lambda.
    val invalid = stringResource(R.string.withdraw_invalid)
    val created = stringResource(R.string.withdraw_created)
    // The Unit key runs the first load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refreshWallet(scope, statsState, rateState, historyState, messageState) }
    Column(modifier.fillMaxSize().background(mnBg).padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        StatCard(stringResource(R.string.available_credits), stats?.available_credits?.toString() ?: "—", Modifier.fillMaxWidth())
        StatCard(stringResource(R.string.pending_credits), stats?.pending_credits?.toString() ?: "—", Modifier.fillMaxWidth())
        StatCard(stringResource(R.string.lifetime_earnings), stats?.total_deposited?.toString() ?: "—", Modifier.fillMaxWidth())
        Text(stringResource(R.string.withdraw_request), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.withdraw_pending), style = MaterialTheme.typography.bodySmall)
        // Empty or non-numeric input parses to null, which hides the calculation line.
        val amountValue = amount.toDoubleOrNull()
        val minWithdrawCredits = solanaRate?.min_withdraw_credits
        // Credits convert to USD and then to SOL, e.g. 500 credits at 100 credits/USD and $50/SOL
        // gives 500 / 100 / 50 = 0.1 SOL. Zero or negative rates yield null, not a division by
        // zero.
        val grossSolAmount = if (amountValue != null && solanaRate != null && solanaRate!!.sol_usd > 0.0 && solanaRate!!.credits_per_usd > 0.0) {
            amountValue / solanaRate!!.credits_per_usd / solanaRate!!.sol_usd
        } else null
        // The fee percent is applied to the gross SOL amount, and a missing percent counts as 0.
        // For example, 2% of 0.1 SOL is a 0.002 SOL fee, leaving 0.098 SOL net.
        val feeSolAmount = grossSolAmount?.let { it * ((solanaRate?.withdraw_fee_percent ?: 0.0) / 100.0) }
        val netSolAmount = if (grossSolAmount != null && feeSolAmount != null) grossSolAmount - feeSolAmount else null
        Text(
            minWithdrawCredits?.let { "Minimum withdrawal: %.2f credits".format(it) } ?: "Loading SOL withdrawal settings…",
            style = MaterialTheme.typography.bodySmall
        )
        solanaRate?.let { rate ->
            Text("Current rate: 1 SOL = $%.2f · %.2f credits / USD".format(rate.sol_usd, rate.credits_per_usd), style = MaterialTheme.typography.bodySmall)
        }
        // Net is non-null only when the amount parsed and a rate is loaded, so solanaRate is set
        // inside this block.
        netSolAmount?.let { net ->
            Text(
                "Calculation: %.8f SOL − %.8f SOL fee (%.2f%%) = %.8f SOL to send".format(grossSolAmount, feeSolAmount, solanaRate!!.withdraw_fee_percent, net),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Solana wallet address") }, colors = mobileNodeTextFieldColors())
        OutlinedTextField(amount, { amount = it }, Modifier.fillMaxWidth(), label = { Text("Amount in credits") }, colors = mobileNodeTextFieldColors())
        Text("Payout currency: SOL", style = MaterialTheme.typography.bodyMedium)
        Button({
            // minWithdrawCredits is still null until the rate has loaded.
            submitWithdrawal(minWithdrawCredits, invalid, scope, amountState, addressState, messageState, created, statsState, rateState, historyState)
        }, Modifier.fillMaxWidth()) {
            Text("Submit SOL withdrawal")
        }
        message?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Text(stringResource(R.string.withdrawal_history), style = MaterialTheme.typography.titleMedium)
        history.forEach { item ->
            Card(Modifier.fillMaxWidth(), colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
                Column(Modifier.padding(12.dp)) {
                    Text("${item.amount} credits · ${item.method.uppercase()}", fontWeight = FontWeight.Bold)
                    Text(item.status, color = mnMuted)
                    Text(item.created_at, color = mnMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        OutlinedButton({ refreshWallet(scope, statsState, rateState, historyState, messageState) }, Modifier.fillMaxWidth(), border = mobileNodeCardBorder()) {
            Text("Refresh")
        }
    }
}
