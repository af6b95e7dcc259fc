/*
 * Composable lazy-list item that renders one placeholder Text, picking its message from vm.busy
 * and then vm.filter.
 */
package io.callevan.popravim

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.TicketListEmptyText(vm: AppModel) {
    Text(
        text =
            if (vm.busy) "Загружаем заявки…"
            else {
                // Only the exact filter value "all" gets the invitation to describe a site
                // fix; any other value, such as a stage, gets the no-tickets-at-this-stage
                // text.
                if (vm.filter == "all") "Здесь появятся ваши заявки. Расскажите, что нужно поправить на сайте."
                else "На этой стадии заявок пока нет."
            },
        modifier = Modifier.padding(vertical = 24.dp),
    )
}
