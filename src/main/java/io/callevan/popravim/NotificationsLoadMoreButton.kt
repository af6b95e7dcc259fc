/*
 * Composable list item showing a "Показать ещё" text button that calls
 * model.moreNotifications() when clicked.
 */
package io.callevan.popravim

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun NotificationsLoadMoreButton(model: AppModel) {
    TextButton(
        onClick = { model.moreNotifications() },
        enabled = !model.busy,
    ) { Text("Показать ещё") }
}
