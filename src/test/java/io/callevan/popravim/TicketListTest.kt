package io.callevan.popravim

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

class TicketListTest : AppTest() {
    private fun pickFilter(option: String) {
        click("Показать")
        click(option)
    }

    private fun ids() = vm.tickets.map { it.s("id") }

    /** Waits for the catch-up reload the socket asks for once open (it replaces the list with page one). */
    private fun settle() {
        waitFor { vm.online }
        val list = vm.tickets
        waitFor { vm.tickets !== list && !vm.busy }
    }

    @Test
    fun clientFiltersPagesAndOpensATicket() {
        val ids = (1..12).map { server.createTicket("client@example.com", "Задача $it") }.reversed()
        launch("client@example.com")
        settle()
        assertEquals(ids.take(10), ids())
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Дальше"))
        click("Дальше")
        assertEquals(ids, ids())
        vm.criteria["q"] = "Задача 1"
        pickFilter("Закрытые")
        waitText("На этой стадии заявок пока нет.")
        assertEquals("filter=closed", vm.ticketQuery())
        pickFilter("В работе")
        waitFor { ids() == ids.take(10) }
        click("Откр.")
        waitFor { vm.route == "ticket/${ids[0]}" && vm.detail != null }
    }

    /** The criteria panel does not scroll: its "Применить" needs a phone taller than Robolectric's 470dp. */
    @Test
    @Config(qualifiers = "h800dp")
    fun adminStagesReloadAtOnceAndCriteriaOnlyOnApply() {
        server.createTicket("a@example.com", "Первая")
        val b = server.createTicket("b@example.com", "Вторая")
        server.setRole("boss@example.com", "admin")
        launch("boss@example.com")
        waitFor { vm.tickets.size == 2 && vm.online }
        pickFilter("Ожидают доступов")
        waitText("На этой стадии заявок пока нет.")
        pickFilter("Все стадии")
        waitFor { vm.tickets.size == 2 }
        click("Поиск и фильтры")
        type("Номер или контакт", "b@example")
        waitFor { !vm.busy }
        assertEquals(2, vm.tickets.size)
        click("Применить")
        waitFor { ids() == listOf(b) }
    }

    private fun link(id: String) = scenario.onActivity {
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/account/$id")))
    }

    @Test
    fun ticketIdExtraOpensOnceSignedInAndLinksNeedAFullId() {
        val a = server.createTicket("client@example.com", "Первая")
        val b = server.createTicket("client@example.com", "Вторая")
        launch(null, Intent(app, MainActivity::class.java).putExtra("ticketId", a))
        click("Войти")
        type("Ваш email", "client@example.com")
        click("Даю согласие")
        click("Получить код")
        type("Код из письма", server.code("client@example.com")!!)
        click("Войти")
        waitFor { vm.route == "ticket/$a" && !vm.busy }
        link(b.take(35))
        waitFor { !vm.busy }
        assertEquals("ticket/$a", vm.route)
        link(b)
        waitFor { vm.route == "ticket/$b" }
    }
}
