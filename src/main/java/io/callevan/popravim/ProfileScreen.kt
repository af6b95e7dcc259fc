/*
 * Shows the account profile inside a Page. The role label and the navigation buttons come from the
 * model's owner, admin and team flags; cards show what model.user holds, and the name and location
 * are saved through patchProfile. Account deletion is handled by a local confirm flag and a
 * coroutine on the model's scope. Every navigation action clears model.error before calling
 * model.go, so a stale message does not carry over to the next screen. While the delete request
 * runs, model.busy is true, and it is cleared afterwards whether the call succeeds or fails.
 */
package io.callevan.popravim

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Profile screen: role badge, contact settings, admin and owner actions,
// notification info, legal links and the account deletion confirmation.
@Composable
fun Profile(model: AppModel) {
    val context = LocalContext.current
    // confirm is remembered local state, so it survives recomposition; its only job is to decide
    // whether the dialog below is drawn.
    val confirm = remember { mutableStateOf(false) }
    var name by rememberSaveable{mutableStateOf(model.user?.s("name").orEmpty())}
    var location by rememberSaveable{mutableStateOf(model.user?.s("location").orEmpty())}
    val dark=isSystemInDarkTheme()
    Page {
        Heading("\u0412\u0430\u0448 \u043f\u0440\u043e\u0444\u0438\u043b\u044c")
        // Leaves the Page block early, so guests see only the heading and this note.
        if(model.user==null){Text("Профиль появится после первой авторизации");return@Page}
        // The checks run owner, then admin, then team, and the first true flag wins. A model with
        // both owner and admin true gets the first label; one with all three flags false falls
        // through to the last label.
        BadgeText(
            if (model.owner) "\u0413\u043b\u0430\u0432\u043d\u044b\u0439 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440"
            else if (model.admin) "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440"
            else if (model.team) "\u0418\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c"
            else "\u041a\u043b\u0438\u0435\u043d\u0442"
        )
        InfoCard("Имя на вывеске",model.user!!.s("name").ifBlank{"Не задано"})
        InfoCard("Статус",model.user!!.s("user_role").ifBlank{"client"})
        InfoCard("Дата регистрации",model.user!!.s("registered_at").ifBlank{"Не указана"})
        Field("Имя в профиле",name,{name=it})
        Field("Местоположение",location,{location=it})
        // Enabled only when the name or location differs from the stored profile.
        Primary("Сохранить имя и местоположение",name!=model.user?.s("name").orEmpty()||location!=model.user?.s("location").orEmpty()){
            model.action{patchProfile(model,name,"",location);model.info="Профиль обновлён"}
        }
        ContactSettings(model)
        // The catalog button depends only on admin and the users button only on owner, so each
        // flag opens its own destination independently.
        if (model.admin) {
            Primary("\u041a\u0430\u0442\u0430\u043b\u043e\u0433 \u0438 \u043f\u043e\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u0438") {
                model.error = ""; model.go("manage")
            }
        }
        if (model.owner) {
            Primary("\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f\u043c\u0438") {
                model.error = ""; model.go("users")
            }
        }
        Heading("\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f")
        Text("\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u043f\u043e \u0437\u0430\u044f\u0432\u043a\u0430\u043c \u043f\u0440\u0438\u0445\u043e\u0434\u044f\u0442 \u0441\u0440\u0430\u0437\u0443. \u0415\u0441\u043b\u0438 push \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u044b, \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 Android.")
        // The extra notice appears only while pushReady is false; the settings button below is
        // shown either way.
        if (!model.pushReady) {
            Text("\u0421\u0435\u0440\u0432\u0438\u0441 push \u043f\u043e\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u044e\u0442\u0441\u044f \u0432 \u043a\u0430\u0431\u0438\u043d\u0435\u0442\u0435.")
        }
        OutlinedButton(onClick = {
            // Opens the system notification settings for this app
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            )
        }) {
            Text("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439")
        }
        // These legal links are shown for every role and take relative paths.
        WebLink("\u041f\u043e\u043b\u0438\u0442\u0438\u043a\u0430 \u043a\u043e\u043d\u0444\u0438\u0434\u0435\u043d\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0438", "/legal/privacy")
        WebLink("\u0423\u0441\u043b\u043e\u0432\u0438\u044f \u0440\u0430\u0431\u043e\u0442\u044b", "/legal/terms")
        WebLink("\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u044b \u0438 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442\u044b", "/legal/details")
        Text("\u041f\u043e\u043f\u0440\u0430\u0432\u0438\u043c \u00b7 1.1.2", style = MaterialTheme.typography.bodySmall)
        // Ends the session on the server and here.
        Button(ProfileLogoutConfirm(model, confirm),Modifier.fillMaxWidth(),colors=ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error)){Text("Выйти", color = if(dark)Color.White else Color.Unspecified)}
        // This button only raises the dialog; nothing is deleted until its confirm button is
        // pressed.
        OutlinedButton(onClick = ProfileConfirmShow(confirm)) {
            Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043a\u0430\u0431\u0438\u043d\u0435\u0442")
        }
    }
    // The dialog is drawn outside Page. Tapping outside it or pressing the dismiss button only
    // resets confirm and never calls the API.
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = ProfileConfirmDismiss(confirm),
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = false
                    model.viewModelScope.launch {
                        // confirm is cleared before launch, so the dialog closes at once. Inside
                        // the coroutine, busy is set and the old error is cleared before the
                        // request starts.
                        model.busy = true; model.error = ""
                        // runCatching turns any exception from deleteAccount into the failure
                        // branch. Success ends the local session and tells so; failure stores the
                        // exception's message in model.error.
                        runCatching { model.api.deleteAccount() }
                            .onSuccess { model.expire(); model.info = ("\u041a\u0430\u0431\u0438\u043d\u0435\u0442 \u0443\u0434\u0430\u043b\u0451\u043d. \u041c\u043e\u0436\u043d\u043e \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u043d\u043e\u0432\u044b\u0439.") }
                            .onFailure { model.error = it.message.orEmpty() }
                        // Because busy is reset after both branches, it ends up cleared after
                        // logout as well as after a failure.
                        model.busy = false
                    }
                }) {
                    Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c")
                }
            },
            dismissButton = {
                TextButton(onClick = ProfileConfirmDismiss(confirm)) {
                    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
                }
            },
            title = { Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043a\u0430\u0431\u0438\u043d\u0435\u0442?") },
            text = { Text("\u0414\u0430\u043d\u043d\u044b\u0435 \u043a\u0430\u0431\u0438\u043d\u0435\u0442\u0430 \u0431\u0443\u0434\u0443\u0442 \u0443\u0434\u0430\u043b\u0435\u043d\u044b.") }
        )
    }
}

/** Posts the profile fields, then reloads the user so the screen shows what the server holds. */
internal suspend fun patchProfile(model: AppModel, name: String, phone: String, location: String) {
    model.api.call("profile", obj("name" to name, "phone" to phone, "location" to location))
    model.user = model.api.call("me").optJSONObject("user")
}
