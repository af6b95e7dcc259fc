/*
 * Composable lazy-list item showing a "Показать ещё" text button that calls vm.moreTickets() when
 * clicked.
 */
package io.callevan.popravim

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

private class TicketListLoadMoreButton(
    private val vm: AppModel,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TextButton(
            onClick = { vm.moreTickets() },
            enabled = !vm.busy,
        ) { Text("Показать ещё") }
    }
}
