/*
 * Tests the wallet tab against the seeded backend: the overview figures, a reload after a
 * withdrawal made directly through the API, and the withdrawal form's refusals. The refusals are
 * checked both on screen and by calling onWithdrawClick with plain states. The backend's request
 * log is counted to show which attempts actually reached it. The minimum text is part of the
 * overview, so a second copy on screen means a refusal message is showing.
 */
package com.evnezo.network

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wallet overview from the stand-in, and withdrawals with their calculation and refusals. */
@RunWith(RobolectricTestRunner::class)
class WalletScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A balance of 25 and 40 total deposited, the figures the overview must show.
     */
    private val seed = """{"accounts":[{"email":"w@example.com","password":"password123","balance":25,"stats":{"total_deposited":40}}]}"""
    private val minimum = "Minimum withdrawal: 10.00 credits"
    private fun has(text: String) = compose.onNodeWithText(text).assertExists()
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun submit() = compose.onNodeWithText("Submit SOL withdrawal").performScrollTo().performClick()
    /**
     * Counts the logged backend requests for the withdrawal action.
     */
    private fun withdrawRequests() = TestBackend.requests.count { "app-withdraw-request" in it }

    @Test fun overviewShowsAndRefreshReloads() {
        MainTabs.signIn(seed)
        MainTabs.open(compose, "Wallet").use {
            MainTabs.waitText(compose, "Current rate: 1 SOL = $150.00 · 100.00 credits / USD")
            listOf("25.0", "0.0", "40.0", minimum).forEach(::has)
            // Made through the API without the screen, so only Refresh can bring it in.
            runBlocking { ApiClient.service.requestWithdrawal(WithdrawalRequest(12.0, "SOL", "Addr1")) }
            compose.onNodeWithText("Refresh").performScrollTo().performClick()
            MainTabs.waitText(compose, "12.0 credits · SOL")
            // The balance drops from 25 to 13 after the 12-credit request.
            listOf("13.0", "12.0", "pending").forEach { MainTabs.waitText(compose, it) } // the first load may list it before Refresh ends
        }
    }

    @Test fun withdrawRefusesBelowMinimumShowsAServerRefusalThenSendsAValidRequest() {
        MainTabs.signIn(seed)
        MainTabs.open(compose, "Wallet").use {
            MainTabs.waitText(compose, minimum)
            type("Solana wallet address", "So1anaAddr")
            type("Amount in credits", "5")
            submit()
            // Two copies: the overview's line and the refusal message for 5 credits.
            compose.waitUntil(5_000) { compose.onAllNodesWithText(minimum).fetchSemanticsNodes().size == 2 }
            type("Amount in credits", "30")
            submit()
            MainTabs.waitText(compose, "Not enough credits: 25.00 available")
            type("Amount in credits", "12")
            // At 100 credits per USD and 150 USD per SOL, 12 credits is 0.12 USD, or 0.0008 SOL.
            // The 2% fee is 0.000016, leaving 0.000784.
            has("Calculation: 0.00080000 SOL − 0.00001600 SOL fee (2.00%) = 0.00078400 SOL to send")
            // The 30-credit attempt reached the server; the 5-credit one did not.
            assertEquals(1, withdrawRequests())
            submit()
            MainTabs.waitText(compose, "12.0 credits · SOL")
            listOf("Withdrawal request created.", "13.0").forEach(::has)
            // A successful request clears the amount field.
            compose.onNode(hasSetTextAction() and hasText("Amount in credits")).assertTextEquals("Amount in credits", "")
        }
        assertEquals(2, withdrawRequests())
        assert(TestBackend.requests.any { "\"method\":\"SOL\"" in it && "So1anaAddr" in it }) { TestBackend.requests }
    }

    @Test fun eachRefusalShowsTheMinimumAndSendsNothing() {
        // Empty, non-numeric, zero and below-minimum amounts and a blank address each get the
        // minimum message; with no minimum known the passed invalid text is shown instead.
        for ((amount, address, min) in listOf(Triple("", "A", 10.0), Triple("ten", "A", 10.0), Triple("0", "A", 10.0),
                Triple("9.99", "A", 10.0), Triple("12", " ", 10.0), Triple("12", "A", null))) {
            val scope = CoroutineScope(Job())
            val message = mutableStateOf<String?>(null)
            val amountText = mutableStateOf(amount)
            onWithdrawClick(min, "invalid", scope, amountText, mutableStateOf(address), message, "created",
                mutableStateOf(null), mutableStateOf(null), mutableStateOf(emptyList()))
            assertEquals(if (min == null) "invalid" else minimum, message.value)
            // A refused amount is left as typed.
            assertEquals(amount, amountText.value)
            // No child job in the scope means no request was launched.
            assertEquals(0, scope.coroutineContext[Job]!!.children.count())
        }
    }
}
