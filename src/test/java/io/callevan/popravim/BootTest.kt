package io.callevan.popravim

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BootTest : AppTest() {
    private val email = "client@example.com"
    private val reconnecting = "Соединение восстанавливается"

    private fun online() = waitFor("online") { vm.online && server.socketCount(email) == 1 }

    @Test
    fun guestSeesWelcome() {
        launch()
        waitText("Рассказать о задаче")
        assertTrue(vm.ready && vm.user == null)
        assertFalse(vm.error.isNotBlank())
    }

    @Test
    fun signedInBootsToTicketsAndComesOnline() {
        val id = server.createTicket(email, "Сайт не открывается")
        launch(email)
        waitText("№ $id")
        online()
        waitFor("push config") { vm.pushReady && !vm.busy }
        assertEquals("tickets", vm.route)
        assertTrue(vm.error.isBlank())
        assertFalse(shown(reconnecting))
    }

    @Test
    fun changeReachesOpenListThroughSocket() {
        launch(email)
        online()
        // The first may still come with the refresh that follows the socket's opening; the second only by a socket message.
        val first = server.createTicket(email, "Первая")
        waitText("№ $first")
        val second = server.createTicket(email, "Вторая")
        waitText("№ $second")
    }

    @Test
    fun reconnectsAfterServerDropsOrClosesSocket() {
        launch(email)
        online()
        server.dropSockets()
        waitText(reconnecting)
        online()
        assertFalse(shown(reconnecting))
        val id = server.createTicket(email, "После обрыва")
        waitText("№ $id")
        server.closeSockets()
        waitText(reconnecting)
        online()
        val next = server.createTicket(email, "После закрытия")
        waitText("№ $next")
    }
}
