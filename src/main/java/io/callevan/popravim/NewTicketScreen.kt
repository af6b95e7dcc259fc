/*
 * Compose screen for sending a repair request. NewTicket loads the service catalog once and
 * collects the task details and both consents. For guests, the single primary button first
 * requests an email code, then verifies it, then posts the ticket; NewTicketSubmit does each step
 * inside vm.action, so failures reach the error banner.
 */
package io.callevan.popravim

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import org.json.JSONObject

@Composable
fun NewTicket(vm: AppModel){
    val site=rememberSaveable(init=NewTicketSiteState)
    val description=rememberSaveable(init=NewTicketDescriptionState)
    // Starts from the email already held by the model and survives recreation like the other
    // saveable fields.
    val email=rememberSaveable{mutableStateOf(vm.email)}
    val consent=rememberSaveable(init=NewTicketConsentState)
    val terms=rememberSaveable(init=NewTicketTermsState)
    // Identifies this submission so a repeated send is recognised as the same request.
    val submission=rememberSaveable(init=NewTicketSubmission)
    // Address the code was sent to; empty until a code has been requested.
    val sent=rememberSaveable(init=NewTicketSentState)
    val code=rememberSaveable(init=NewTicketCodeState)
    val verified=rememberSaveable(init=NewTicketVerifiedState)
    // Plain remember keeps attachments and catalog only while composed, so recreation drops them;
    // the catalog is refetched by the effect below.
    val files=remember{mutableStateOf(emptyList<Attachment>())}
    var catalog by remember{mutableStateOf(emptyList<JSONObject>())}
    val selected=rememberSaveable(init=NewTicketSelectedState)
    // Keyed on Unit, so it runs once per entry into composition. On failure the catalog stays
    // empty and only the individual-task option is offered.
    LaunchedEffect(Unit){
        runCatching{arr(vm.api.call("catalog"),"services")}
            .onSuccess{catalog=it}
            .onFailure{vm.info="Каталог временно недоступен"}
    }
    // Null when the individual task (empty id) is chosen or the id is missing from the catalog; a
    // missing one makes NewTicketSubmit fail with a message.
    val service=catalog.find{it.s("id")==selected.value}
    // Guests have to confirm their email with a code before the ticket is sent.
    val needsCode=vm.user==null&&!verified.value
    Page{
        Heading("Что нужно поправить?")
        // The empty key comes first, so the default selection maps to the individual task; catalog
        // entries follow as id to "title · price".
        Select("Что заказываете",selected.value,mapOf("" to "Индивидуальная задача")+catalog.associate{it.s("id") to "${it.s("title")} · ${money(it.optDouble("price"))}"},OnServiceSelected(selected))
        service?.let{
            Text(it.s("scope"))
            Text(it.s("exclusions"))
            Text("${it.s("deadline")} · Предоплата 100%")
        }
        Field("Ссылка на сайт (необязательно)",site.value,OnSiteChanged(site),type=KeyboardType.Uri)
        Field("Расскажите о задаче",description.value,OnDescriptionChanged(description),true)
        FilePicker(vm,files.value,OnFilesChanged(files))
        // Editing the address clears sent and code, so a code for an old address is never verified
        // and the button goes back to requesting a code.
        if(needsCode)Field("Ваш email",email.value,OnEmailChanged(email,sent,code),type=KeyboardType.Email)
        Consent("Даю согласие на обработку персональных данных",consent.value,OnConsentChanged(consent))
        WebLink("Текст согласия","/legal/consent")
        Consent("Принимаю условия работы",terms.value,OnTermsChanged(terms))
        WebLink("Публичная оферта","/legal/terms")
        if(needsCode&&sent.value.isNotEmpty()){
            Field("Код из письма",code.value,SixDigitCodeFilter(code),type=KeyboardType.NumberPassword)
        }
        Primary(
            if(needsCode&&sent.value.isEmpty())"Получить код" else "Отправить заявку",
            !vm.busy&&consent.value&&terms.value&&description.value.isNotBlank()&&(!needsCode||validEmail(email.value))&&(!needsCode||sent.value.isEmpty()||code.value.length==6),
            NewTicketSubmit(vm,needsCode,submission,service,sent,email,code,verified,site,description,selected,files)
        )
    }
}
