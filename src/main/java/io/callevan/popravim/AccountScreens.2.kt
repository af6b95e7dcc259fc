/*
 * Compose screens for sending a repair request and for managing the signed-in profile. NewTicket
 * loads the service catalog once and collects the task details and both consents. For guests, the
 * single primary button first requests an email code, then verifies it, then posts the ticket.
 * Profile shows fields from model.user, saves the name and location, and signs out by resetting
 * the API client, stored state and model. Both screens set busy around each background Task and
 * put failure messages into info.
 */
package io.callevan.popravim

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.core.content.edit
import org.json.JSONObject
import java.util.UUID

@Composable
fun NewTicket(vm: AppModel){
    var site by rememberSaveable{mutableStateOf("")}
    var description by rememberSaveable{mutableStateOf("")}
    // Starts from the email already held by the model and survives recreation like the other
    // saveable fields.
    var email by rememberSaveable{mutableStateOf(vm.email)}
    var consent by rememberSaveable{mutableStateOf(false)}
    var terms by rememberSaveable{mutableStateOf(false)}
    // Identifies this submission so a repeated send is recognised as the same request.
    val submission = rememberSaveable{UUID.randomUUID().toString()}
    // Address the code was sent to; empty until a code has been requested.
    var sent by rememberSaveable{mutableStateOf("")}
    var code by rememberSaveable{mutableStateOf("")}
    var verified by rememberSaveable{mutableStateOf(false)}
    // Plain remember keeps attachments and catalog only while composed, so recreation drops them;
    // the catalog is refetched by the effect below.
    var files by remember{mutableStateOf(emptyList<Attachment>())}
    var catalog by remember{mutableStateOf(emptyList<JSONObject>())}
    var selected by rememberSaveable{mutableStateOf("")}
    // Keyed on Unit, so it runs once per entry into composition. On failure the catalog stays
    // empty and only the individual-task option is offered.
    LaunchedEffect(Unit){
        runCatching{arr(vm.api.call("catalog"),"services")}
            .onSuccess{catalog=it}
            .onFailure{vm.info="Каталог временно недоступен"}
    }
    // Null when the individual task (empty id) is chosen or the id is missing from the catalog, so
    // the title sent is then empty.
    val service=catalog.find{it.s("id")==selected}
    // Guests have to confirm their email with a code before the ticket is sent.
    val needsCode=vm.user==null&&!verified
    Page{
        Heading("Что нужно поправить?")
        // The empty key comes first, so the default selection maps to the individual task; catalog
        // entries follow as id to "title · price".
        Select("Что заказываете",selected,mapOf(""to"Индивидуальная задача")+catalog.associate{it.s("id")to"${it.s("title")} · ${money(it.optDouble("price"))}"}){selected=it}
        service?.let{
            Text(it.s("scope"))
            Text(it.s("exclusions"))
            Text("${it.s("deadline")} · Предоплата 100%")
        }
        Field("Ссылка на сайт (необязательно)",site,{site=it},keyboardType=KeyboardType.Uri)
        Field("Расскажите о задаче",description,{description=it},true)
        FilePicker(vm,files,{files=it})
        // Editing the address clears sent and code, so a code for an old address is never verified
        // and the button goes back to requesting a code.
        if(needsCode)Field("Ваш email",email,{email=it;sent="";code=""},keyboardType=KeyboardType.Email)
        Consent("Даю согласие на обработку персональных данных",consent){consent=it}
        WebLink("Текст согласия","/legal/consent")
        Consent("Принимаю условия работы",terms){terms=it}
        WebLink("Публичная оферта","/legal/terms")
        if(needsCode&&sent.isNotEmpty()){
            Field("Код из письма",code,{code=it},keyboardType=KeyboardType.NumberPassword)
        }
        Primary(
            if(needsCode&&sent.isEmpty())"Получить код" else "Отправить заявку",
            !vm.busy&&consent&&terms&&description.isNotBlank()&&(!needsCode||validEmail(email))&&(!needsCode||sent.isEmpty()||code.length==6)
        ){
            vm.busy=true
            Task{
                // The first guest press only requests the code and records where it went; the
                // ticket is not posted on this pass.
                if(needsCode&&sent.isEmpty()){
                    vm.api.call("code",mapOf("email" to email))
                    sent=email
                    return@Task
                }
                // If verification throws, verified stays false and the ticket call below is
                // skipped.
                if(needsCode){
                    vm.api.call("verify",mapOf("email" to email,"code" to code))
                    verified=true
                }
                // The same submission id is reused on every retry from this screen.
                vm.api.call("ticket",mapOf("submission" to submission,"service" to selected,"title" to service?.s("title").orEmpty(),"site" to site,"description" to description,"files" to files))
            }.finally{vm.busy=false}.onFailure{vm.info=it.message.orEmpty()}
        }
    }
}
@Composable
fun Profile(model:AppModel){
    var name by rememberSaveable{mutableStateOf(model.user?.s("name").orEmpty())}
    var location by rememberSaveable{mutableStateOf(model.user?.s("location").orEmpty())}
    val dark=isSystemInDarkTheme()
    Page{
        Heading("Мой профиль")
        // Leaves the Page block early, so guests see only the heading and this note.
        if(model.user==null){Text("Профиль появится после первой авторизации");return@Page}
        InfoCard("Имя на вывеске",model.user!!.s("name").ifBlank{"Не задано"})
        InfoCard("Статус",model.user!!.s("user_role").ifBlank{"client"})
        InfoCard("Дата регистрации",model.user!!.s("registered_at").ifBlank{"Не указана"})
        Field("Имя в профиле",name,{name=it})
        Field("Местоположение",location,{location=it})
        // Enabled only when the name or location differs from the stored profile.
        Primary("Сохранить имя и местоположение",name!=model.user?.s("name").orEmpty()||location!=model.user?.s("location").orEmpty()){
            model.busy=true
            Task{patch_profile(model,name,"",location)}.finally{model.busy=false}.onSuccess{model.info="Профиль обновлён"}.onFailure{model.info=it.message?:"Профиль не обновлён"}
        }
        // Replaces the API client, clears persisted state, then resets the model.
        Button({model.api=Api(model.server);model.state.edit{clear()};model.reset()},Modifier.fillMaxWidth(),colors=ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error)){Text("Выйти", color = if(dark)Color.White else Color.Unspecified)}
    }
}
