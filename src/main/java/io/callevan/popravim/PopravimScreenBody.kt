/*
 * Lays out the main app screen as a row: a navigation rail on wide layouts, beside a content
 * column that stacks status banners above one route screen. The banners are a progress bar, an
 * error box and a reconnecting notice. Every choice here is read from `vm`: `busy`, `error`,
 * `user`, `online`, `ready` and `route` each decide what is drawn, and the function itself holds
 * no state.
 */
package io.callevan.popravim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PopravimScreenBody(
    insets: PaddingValues,
    wide: Boolean,
    destinations: List<Destination>,
    vm: AppModel,
) {
    Row(
        modifier = Modifier
            .padding(insets)
            .imePadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The rail appears only when the layout is wide and at least one destination exists, so
        // narrow layouts get no navigation from this function.
        if (wide && destinations.isNotEmpty()) {
            NavigationRail {
                PopravimNavigationItems(destinations, vm)
            }
        }
        // `weight(1f)` gives the column whatever width the rail leaves. `widthIn` then caps it at
        // 900dp, so very wide windows do not stretch the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .widthIn(max = 900.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (vm.busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // An error made only of whitespace counts as blank, so it shows no banner.
            if (vm.error.isNotBlank()) {
                Surface(color = MaterialTheme.colorScheme.errorContainer) {
                    PopravimErrorText(vm)
                }
            }
            // The reconnecting notice needs both a signed-in user and a lost connection; a
            // signed-out user sees nothing while offline.
            if (vm.user != null && !vm.online) {
                Text(
                    "Соединение восстанавливается…",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Until the model is ready, a centred spinner takes the place of any route screen, but
            // the banners above are still drawn.
            if (!vm.ready) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // The branches are checked in order. Any route that matches none of them,
                // including an empty route, falls through to `Profile`.
                when {
                    vm.route == "home" -> Welcome(vm)
                    vm.route == "login" -> Login(vm)
                    vm.route == "new" -> NewTicket(vm)
                    vm.route == "tickets" -> TicketList(vm)
                    // Only the text after the first slash is passed on, so "ticket/42" gives "42"
                    // and "ticket/42/x" gives "42/x".
                    vm.route.startsWith("ticket/") -> TicketScreen(vm, vm.route.substringAfter('/'))
                    vm.route == "notifications" -> Notifications(vm)
                    vm.route == "users" -> Users(vm)
                    vm.route == "manage" -> ManageOrders(vm)
                    else -> Profile(vm)
                }
            }
        }
    }
}
