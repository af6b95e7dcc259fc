/*
 * Shows an admin-only screen that loads the full catalog and an analytics report once, then lets
 * the admin pick or add a service and edit it. The chosen id drives everything else: a form map
 * and availability flag, both rebuilt on each pick and filled from the matching catalog entry.
 * Saving hands these to SaveServicesAction with the holders so it can replace the list and the
 * selection. The
 * report is shown read-only below, with zeros for missing keys.
 */
package io.callevan.popravim

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import org.json.JSONObject

// The ManageOrders screen lets an admin pick a catalog service, edit its fields, save it, and view order reports.
@Composable
fun ManageOrders(vm: AppModel) {
    // Non-admins get nothing rendered, and no loading is started.
    if (!vm.admin) return
    val items = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var report by remember { mutableStateOf(JSONObject()) }
    val selectedId = rememberSaveable { ManageOrdersSelectedInitializer() }
    // Keyed on selectedId, so each new pick starts with a fresh empty map.
    val values = remember(selectedId.value) { mutableStateMapOf<String, String>() }
    val enabled = remember(selectedId.value) { mutableStateOf(true) }
    val fields = linkedMapOf(
        "id" to "Код услуги", "title" to "Название", "description" to "Описание", "scope" to "Что входит",
        "exclusions" to "Что не входит", "deadline" to "Срок", "price" to "Цена, ₽")
    // Both calls share one runCatching, so an analytics failure leaves the loaded items but an
    // empty report.
    LaunchedEffect(Unit) {
        runCatching {
            items.value = arr(vm.api.call("catalog?all=1"), "services")
            report = vm.api.call("analytics")
        }.onFailure { vm.error = "Не удалось загрузить управление заказами" }
    }
    // Null for the placeholder "" and for "+" unless an item has that id, which means a new
    // service is being created.
    val selected = items.value.firstOrNull { s(it, "id") == selectedId.value }
    LaunchedEffect(selectedId.value, items.value) {
        // A new service gets blank fields and, below, availability on by default.
        fields.keys.forEach { values[it] = if (selected == null) "" else s(selected, it) }
        enabled.value = selected == null || selected.optBoolean("available")
    }
    Page {
        Heading("Каталог услуг")
        Select("Услуга", selectedId.value, mapOf("" to "Выберите услугу", "+" to "Добавить услугу") + items.value.associate { s(it, "id") to s(it, "title") }, SelectedServiceSetter(selectedId))
        if (selectedId.value.isNotEmpty()) {
            fields.forEach { (key, label) ->
                Field(label, values[key].orEmpty(), FieldValueSetter(values, key), enabled = key != "id" || selected == null)
            }
            Consent("Доступна для заказа", enabled.value, EnabledSetter(enabled))
            // Every field must be non-blank, so a price of "0" passes but "" does not.
            Primary("Сохранить", !vm.busy && fields.keys.all { values[it].isNullOrBlank().not() }, SaveServicesAction(vm, selected, values, enabled, items, selectedId))
        }
        Heading("Заказы за всё время")
        report.optJSONObject("counts")?.let { Text("Индивидуальные: ${it.optInt("custom")} · Из каталога: ${it.optInt("fixed")}") }
        report.optJSONObject("source")?.let { Text("Сайт: ${it.optInt("site")} · Android: ${it.optInt("android")}") }
        listOf("offered" to "Предложений на сумму", "paid" to "Оплачено", "refunded" to "Возвращено")
            .forEach { (key, label) -> Text("$label · ${money(report.optDouble(key, 0.0))}") }
        report.optJSONObject("stages")?.let { stages ->
            listOf("created" to "Создано", "offer" to "Предложение", "agree" to "Согласовано", "paid" to "Оплачено", "work" to "В работе", "completed" to "Завершено")
                .forEach { (key, label) -> Text("$label · ${stages.optInt(key)}") }
        }
        Text("Ошибки оплаты: ${report.optInt("failures")} · Повторные попытки: ${report.optInt("retries")}")
    }
}
