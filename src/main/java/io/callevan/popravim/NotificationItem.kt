/*
 * One notification as a card with its title, text and date; tapping it opens its ticket.
 */
package io.callevan.popravim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun NotificationItem(item: JSONObject, model: AppModel) {
    // The card's first argument is its click handler, so a ticketId of "42" navigates to route
    // "ticket/42".
    Card({ model.go("ticket/${s(item, "ticketId")}") }, Modifier.fillMaxWidth()) {
        // Stacks title, text and date with 4dp between each, inside 12dp padding.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(s(item, "title"), style = MaterialTheme.typography.titleMedium)
            Text(s(item, "text"))
            // The createdAt string passes through date before display, in the smaller bodySmall
            // style.
            Text(date(s(item, "createdAt")), style = MaterialTheme.typography.bodySmall)
        }
    }
}
