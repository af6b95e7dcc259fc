/*
 * Shows the ticket list screen: a stage filter, an admin-only search panel, and a lazily built
 * list of ticket cards with a paging button. All state lives in the AppModel passed in. The screen
 * writes filter and criteria values into it and asks it to reload through vm.action {
 * vm.refresh() }. It then renders whatever vm.tickets and vm.ticketsCursor hold. Opening a ticket
 * is also handed to the model.
 */
package io.callevan.popravim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TicketList(vm: AppModel) {
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Heading(if (vm.admin) "Все заявки" else "Мои заявки")
            // Team members get "all", then every entry of statuses, then the two waiting stages;
            // everyone else gets four broader groups. Picking an option reloads at once, unlike
            // the admin criteria below.
            Select(
                "Показать",
                vm.filter,
                if (vm.team) linkedMapOf("all" to "Все стадии") + statuses + mapOf(
                    "reply" to "Ожидают ответа",
                    "access" to "Ожидают доступов"
                ) else linkedMapOf(
                    "all" to "Все",
                    "action" to "Нужно ваше действие",
                    "active" to "В работе",
                    "closed" to "Закрытые"
                )
            ) {
                vm.filter = it
                vm.action { vm.refresh() }
            }
        }
        // Search criteria panel, shown to admins only.
        if (vm.admin) {
            // rememberSaveable keeps the panel open or closed across configuration changes; the
            // panel starts hidden.
            val show = rememberSaveable { mutableStateOf(false) }
            TextButton({ show.value = !show.value }) { Text(if (show.value) "Скрыть параметры" else "Поиск и фильтры") }
            if (show.value) Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each criteria value is read as a nullable String, so a missing key shows as an
                // empty field. Edits only update vm.criteria, and nothing reloads until Apply is
                // pressed.
                Field("Номер или контакт клиента", vm.criteria["q"] ?: "", change = {
                    vm.criteria["q"] =
                        it
                })
                Field("Дата (ГГГГ-ММ-ДД)", vm.criteria["date"] ?: "", change = {
                    vm.criteria["date"] =
                        it
                })
                // The empty-string key means this criterion places no restriction.
                Select("Тип", vm.criteria["type"] ?: "", mapOf(
                    "" to "Все",
                    "fixed" to "Услуга каталога",
                    "custom" to "Индивидуальная задача"
                )) {
                    vm.criteria["type"] = it
                }
                Select(
                    "Оплата",
                    vm.criteria["paymentStatus"] ?: "",
                    mapOf("" to "Все") + financial
                ) {
                    vm.criteria["paymentStatus"] = it
                }
                Select(
                    "Возврат",
                    vm.criteria["refundStatus"] ?: "",
                    mapOf(
                        "" to "Все",
                        "none" to "Не запрошен"
                    ) + refundLabels
                ) {
                    vm.criteria["refundStatus"] = it
                }
                // Collapses the panel, then reloads with whatever filter and criteria the model
                // holds at that moment.
                OutlinedButton({
                    show.value = false; vm.action { vm.refresh() }
                }) {
                    Text("Применить")
                }
            }
        }
        LazyColumn(
            contentPadding = PaddingValues(
                start = 20.dp,
                end = 20.dp,
                bottom = 100.dp
            ),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            if (vm.tickets.isEmpty()) item { TicketListEmptyText(vm) }
            // Rows are keyed by their id string, and LazyColumn requires these keys to be unique
            // within the list.
            items(vm.tickets, key = { it.optString("id") }) { row ->
                Card({}) {
                    Row(
                        Modifier.padding(
                            10.dp,
                            10.dp
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1.0f)) {
                            // Blank parts are dropped before joining, so id 12 with no order date
                            // and service "Audit" gives "№ 12 • Audit". The second line maps
                            // status through statuses and falls back to the raw status code. The
                            // urgent badge appears whether the flag is the string "true" or the
                            // boolean true.
                            Text(
                                listOf(
                                    "№ ${row.opt("id")}",
                                    s(row, "order_date"),
                                    s(row, "service_name")
                                ).filter { it.isNotBlank() }.joinToString(" • ")
                            ); Text(
                            statuses[s(
                                row,
                                "status"
                            )] ?: s(row, "status")
                        ); if (row.opt("urgent") == "true" || row.opt("urgent") == true) BadgeText("Срочно")
                        }
                        TextButton(TicketOpenAction(vm, row)) { Text("Откр.") }
                    }
                }
            }
            // While the model holds a non-empty cursor, Next asks moreTickets for the following
            // page.
            if (vm.ticketsCursor.isNotEmpty()) item {
                OutlinedButton(
                    { vm.moreTickets() },
                    Modifier.fillMaxWidth(),
                    enabled = !vm.busy
                ) { Text("Дальше") }
            }
        }
    }
}
