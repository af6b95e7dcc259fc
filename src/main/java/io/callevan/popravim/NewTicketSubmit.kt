/*
 * Submits the new-ticket form as a no-argument callback. It reads the form's shared Compose states
 * and writes back sent and verified. When a code is needed, each press does one step: the first
 * requests a code, the next verifies it and uploads. All of this runs inside vm.action.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class NewTicketSubmit(
    private val vm: AppModel,
    private val needsCode: Boolean,
    private val submission: String,
    private val service: JSONObject?,
    private val sent: MutableState<String>,
    private val email: MutableState<String>,
    private val code: MutableState<String>,
    private val verified: MutableState<Boolean>,
    private val site: MutableState<String>,
    private val description: MutableState<String>,
    private val selected: MutableState<String>,
    private val files: MutableState<List<Attachment>>,
) : () -> Unit {
    override fun invoke() {
        vm.action {
            // The first press only requests a code for the e-mail; the next one verifies it and submits.
            if (needsCode && sent.value.isEmpty()) {
                vm.api.call(
                    "auth/code",
                    obj("email" to email.value, "consent" to true),
                )
                // Storing the address in sent marks the request step as done, so the next press
                // takes the verify branch.
                sent.value = email.value
                return@action
            }
            if (needsCode) {
                vm.api.call("auth/verify", obj("email" to email.value, "code" to code.value))
                verified.value = true
            }
            val normalizedSite = site.value.trim()
                .let { if (it.isNotEmpty() && !it.contains("://")) "https://$it" else it }
            val fields = mutableMapOf(
                "source" to "android",
                "site" to normalizedSite,
                "description" to description.value,
                "consent" to "true",
                "terms" to "true",
                "submissionId" to submission,
            )
            if (selected.value.isNotEmpty()) {
                // Any non-empty selection requires the service object, and a null one makes
                // requireNotNull throw before the upload.
                val selectedService = requireNotNull(service)
                fields += mapOf(
                    "serviceId" to selected.value,
                    "quotedPrice" to selectedService.s("price"),
                    "serviceVersion" to selectedService.s("revision"),
                )
            }
            val ticket = vm.api.multipart("tickets", fields, files.value)
            if (vm.user == null) {
                vm.signedIn()
            }
            vm.go("ticket/${ticket.s("id")}")
            vm.info = "Заявка отправлена · ${ticket.s("id").take(8)}"
        }
    }
}
