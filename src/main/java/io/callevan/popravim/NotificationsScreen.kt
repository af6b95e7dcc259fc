/*
 * Shows a fixed header with a read-all button above a scrolling list of notifications, all drawn
 * from AppModel state. Pressing the button passes a NotificationsReadAction to model.action. The
 * list adds one row per notification and, when more can be loaded, a trailing loader item.
 */
package io.callevan.popravim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun Notifications(model: AppModel) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The header lives in the outer Column rather than the LazyColumn, so it stays in place
        // while the list scrolls.
        Column(modifier = Modifier.padding(20.dp)) {
            Heading("Уведомления")
            TextButton(
                onClick = { model.action(NotificationsReadAction(model)) },
                enabled = model.unread > 0 && !model.busy
            ) {
                Text("Прочитать всё")
            }
        }
        LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The placeholder and the loader item can both appear when the list is empty but the
            // cursor is not.
            if (model.notifications.isEmpty()) {
                item { Text(text = "Новых уведомлений нет") }
            }
            // Keys from notificationKey keep each row's state tied to its notification as the list
            // changes, so they must be unique within the list.
            items(model.notifications, key = { item -> notificationKey(item) }) { item ->
                NotificationItem(item, model)
            }
            // A non-empty cursor means more notifications can be loaded.
            if (model.notificationsCursor.isNotEmpty()) {
                item { NotificationsLoadMoreButton(model) }
            }
        }
    }
}
