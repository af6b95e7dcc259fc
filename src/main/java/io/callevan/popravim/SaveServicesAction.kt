/*
 * Builds a save callback that sends availability, revision and the edited fields to catalog, then
 * reloads every service and clears the selection.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

internal fun SaveServicesAction(
    vm: AppModel,
    current: JSONObject?,
    fields: SnapshotStateMap<String, String>,
    enabled: MutableState<Boolean>,
    items: MutableState<List<JSONObject>>,
    selected: MutableState<String>
) = {
    vm.action {
        val body = obj("available" to enabled.value, "revision" to current?.s("revision"))
        // Fields go in last, so a field key named available or revision overwrites that entry.
        fields.forEach { (k, v) -> body.put(k, v) }
        vm.api.call("catalog", body)
        items.value = vm.api.call("catalog?all=1").arr("services")
        selected.value = ""
        vm.info = "Услуга сохранена"
    }
}
