/*
 * Tries to register for push; any failure is caught and shown as an info message.
 */
package io.callevan.popravim

suspend fun registerPushAndReport(
    app: PopravimApp,
    model: AppModel,
) {
    runCatching { app.registerPush() }
        .onFailure {
            model.info = "Не удалось подключить push. Повторим при следующем открытии приложения."
        }
}
