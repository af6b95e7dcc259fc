package io.callevan.popravim

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BootTest : AppTest() {
    @Test
    fun guestSeesWelcome() {
        launch()
        waitText("Рассказать о задаче")
        assertTrue(vm.ready && vm.user == null)
        assertFalse(vm.error.isNotBlank())
    }
}
