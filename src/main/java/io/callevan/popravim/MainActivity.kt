/*
 * Hosts the Compose UI and turns launch and later intents into a pending ticket id. The id is
 * passed to the screen, which can reset it to empty.
 */
package io.callevan.popravim

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so setting it from onNewIntent recomposes the screen with the new id.
     */
    var pendingTicket by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity keeps its launch intent, which was already handled.
        if (savedInstanceState == null) handleIntent(intent)
        setContent {
            PopravimTheme {
                // The lambda clears pendingTicket back to "" when the screen calls it.
                PopravimScreen(viewModel(), pendingTicket) { pendingTicket = "" }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /** Accept a ticket id from the ticketId extra or from an https link to /account/<id>. */
    private fun handleIntent(i: Intent) {
        // The extra wins over the link; with neither, nothing changes. A path without the prefix
        // stays whole and then fails the check.
        val ticket = i.getStringExtra("ticketId")
            ?: i.data
                ?.takeIf { it.scheme == "https" && it.host == "service.example" }
                ?.path
                ?.removePrefix("/account/")
            ?: return
        // Needs exactly 36 lowercase hex digits or hyphens, so "/account/abc" gives "abc" and is
        // ignored.
        if (ticket.matches(Regex("[a-f0-9-]{36}"))) pendingTicket = ticket
    }
}
