/*
 * Renders the company's user list and lets the operator invite users by email, change their roles
 * and remove them. Role changes never run directly: each button stores an (email, role) pair in
 * local state, and the dialog after the page runs AssignRoleAction only on confirm. Invites and
 * removals go straight to the model, and most buttons are disabled while vm.busy is true.
 */
package io.callevan.popravim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.Pair

// Lists the company's users with their roles; a selected (email, role) pair opens a confirmation dialog.
@Composable
fun Users(vm: AppModel) {
    // Saved with rememberSaveable so the typed address survives recreation, unlike the pending
    // role change below, which plain remember drops then.
    val email = rememberSaveable { mutableStateOf("") }
    // Null means no dialog; a non-null pair holds the target email and the role to assign.
    val roleChange = remember { mutableStateOf<Pair<String, String>?>(null) }
    Page {
        Heading("Пользователи")
        Field("Email пользователя", email.value, { email.value = it }, type = KeyboardType.Email)
        OutlinedButton(enabled = !vm.busy, onClick = {
            if (email.value.isNotBlank()) vm.perform("Приглашение отправлено", "Приглашение не отправлено") {
                invite(email.value.trim())
                email.value = ""
            }
        }) { Text("Пригласить") }
        if (email.value.isNotBlank()) {
            TextButton(onClick = { roleChange.value = email.value.trim() to "admin" }) {
                Text("Назначить администратором")
            }
        }
        vm.users.forEach { user ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(s(user, "email"), style = MaterialTheme.typography.titleMedium)
                Text(
                    when (s(user, "role")) {
                        "owner" -> "Главный администратор"
                        "admin" -> "Администратор"
                        "executor" -> "Исполнитель"
                        else -> "Клиент"
                    }
                )
                // Only admins and clients can toggle: an admin is proposed as "client", and any
                // other role as "admin".
                if (s(user, "role") != "owner" && s(user, "role") != "executor") {
                    TextButton(onClick = {
                        roleChange.value = s(user, "email") to if (s(user, "role") == "admin") "client" else "admin"
                    }) { Text("Сменить роль") }
                }
                // Owners get neither the executor button nor a role change.
                if (s(user, "role") != "owner") {
                    OutlinedButton(
                        enabled = !vm.busy,
                        onClick = { roleChange.value = s(user, "email") to if (s(user, "role") == "executor") "client" else "executor" }
                    ) {
                        Text(if (s(user, "role") == "executor") "Убрать исполнителя" else "Сделать исполнителем")
                    }
                }
                // Removal runs at once, with no confirmation dialog.
                TextButton(enabled = !vm.busy, onClick = { vm.removeUser(user) }) { Text("Удалить из компании") }
                // Lets a user locked out by failed codes ask for a code again.
                TextButton(enabled = !vm.busy, onClick = ResetLoginLimitAction(vm, user)) { Text("Сбросить лимит входа") }
                HorizontalDivider()
            }
        }
    }
    // Destructures the pending pair; only "admin" gets the full-access text, and every other role,
    // including "executor", gets the own-requests message.
    roleChange.value?.let { (changedEmail, role) ->
        AlertDialog(
            onDismissRequest = ClearSelectionAction(roleChange),
            title = { Text("Изменить роль") },
            text = {
                Text(
                    if (role == "admin") "$changedEmail\nПолучит доступ ко всем заявкам и доступам клиентов."
                    else "$changedEmail\nБудет видеть только свои заявки."
                )
            },
            confirmButton = {
                TextButton(onClick = AssignRoleAction(vm, roleChange, changedEmail, role)) { Text("Подтвердить") }
            },
            dismissButton = { TextButton(onClick = ClearSelectionAction(roleChange)) { Text("Отмена") } }
        )
    }
}
