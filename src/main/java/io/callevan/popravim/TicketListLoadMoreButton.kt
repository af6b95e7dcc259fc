/*
 * Composable lazy-list item showing a "Показать ещё" text button that calls vm.moreTickets() when
 * clicked.
 */
package io.callevan.popravim

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.TicketListLoadMoreButton(vm: AppModel) {
    TextButton(
        onClick = { vm.moreTickets() },
        enabled = !vm.busy,
    ) { Text("Показать ещё") }
}
