/*
 * A suspend lambda object that marks every notification read on the server, then refreshes, so
 * the unread badge and the list follow.
 */
package io.callevan.popravim

internal class NotificationsReadAction(private val model: AppModel) : suspend () -> Unit {
    override suspend fun invoke() {
        model.api.call("notifications/read", obj())
        model.refresh()
    }
}
