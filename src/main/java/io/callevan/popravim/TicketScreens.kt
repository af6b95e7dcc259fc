/*
 * Shows one ticket as three tabs: chat, working conditions and site accesses. All three read the
 * ticket from vm.detail and send every change through vm.action. Unsent chat and access input
 * lives in per-ticket drafts in the model, so it survives tab switches and recomposition.
 * Conditions and accesses pass along the ticket's updatedAt or revision values, and their submit
 * buttons stay disabled while the screen's copy no longer matches the ticket.
 */
package io.callevan.popravim

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable fun TicketScreen(vm: AppModel, id: String) {
    // The selected tab is saved across configuration changes and keyed by id, so opening another
    // ticket starts on the chat tab.
    var tab by rememberSaveable(id) { mutableIntStateOf(0) }
    vm.detail?.let { data ->
        val t = data.optJSONObject("ticket") ?: return
        Column(Modifier.fillMaxSize()) {
            ScrollableTabRow(selectedTabIndex = tab, edgePadding = 8.dp) {
                // List order must match the indices used in the when below and in the read effect.
                listOf("Переписка","Условия работы","Доступы").forEachIndexed { i,x -> Tab(selected=tab==i,onClick={tab=i},text={Text(x)}) }
            }
            when(tab){0->Chat(vm,id,t,data);1->Conditions(vm,id,t);2->Accesses(vm,id,t)}
        }
        // Marks a tab's event types as read for this ticket. This reruns whenever the data, the
        // tab or the online flag changes, so new events that arrive while a tab is open are marked
        // too.
        LaunchedEffect(data,tab,vm.online) { vm.read(id, when(tab){0->setOf("created");1->setOf("status","estimate","payment","accepted");else->setOf("access-request","access-answer","access-cancelled")}) }
    } ?: Page { Text("Загрузка") }
}

@Composable fun Chat(vm: AppModel, id: String, ticket: JSONObject, data: JSONObject) {
    // getOrPut keeps one draft per ticket in the model, so text, files and the pending message id
    // outlive this composable.
    val draft = vm.chatDrafts.getOrPut(id){ChatDraft()}
    var text by draft.text; var pending by draft.messageId; var files by draft.files; var panel by draft.expanded
    // seen is the message count from the previous scroll check. It is reset per ticket, so the
    // first check always jumps to the end.
    val messages=data.arr("messages"); val list=rememberLazyListState(); val seen=remember(id){mutableIntStateOf(0)}
    // Jump to the end on first load or when the user was already at the bottom
    LaunchedEffect(messages.lastOrNull()?.s("id")){val last=list.layoutInfo.visibleItemsInfo.lastOrNull();if(seen.intValue==0||last==null||last.index>=seen.intValue-1)list.scrollToItem(messages.size+2);seen.intValue=messages.size}
    // Each scroll marks the messages now on screen as read; only message items have string keys.
    LaunchedEffect(data,list){snapshotFlow{list.firstVisibleItemIndex+list.firstVisibleItemScrollOffset}.collect{vm.read(id,setOf("message"),list.layoutInfo.visibleItemsInfo.mapNotNull{it.key as? String}.toSet())}}
    Column(Modifier.fillMaxSize()) {
        // Fixed items at indices 0 and 1 come before the messages, which is why the scroll target
        // above is offset by 2.
        LazyColumn(Modifier.weight(1f),list,contentPadding=androidx.compose.foundation.layout.PaddingValues(16.dp),verticalArrangement=Arrangement.spacedBy(16.dp)) {
            item { Text(ticket.optJSONObject("service")?.s("title") ?: "Индивидуальная задача") }
            item { if(ticket.s("site").isNotBlank()) SiteLink(ticket.s("site"))
                // A cursor means older messages are held; they load above the ones shown.
                if(data.s("nextCursor").isNotEmpty()) TextButton({vm.moreMessages(id)},enabled=!vm.busy){Text("Показать ранние сообщения")} }
            if(messages.isEmpty()) item { Text("Нет сообщений") }
            // Message ids are used as keys, so they must be unique; LazyColumn rejects duplicate
            // keys.
            items(messages, key = { it.s("id") }){message->
                Text(message.s("text"))
            }
        }
        HorizontalDivider()
        // The composer is capped at 340dp and scrolls on its own, so an open file picker cannot
        // push the message list off screen.
        Column(Modifier.fillMaxWidth().heightIn(max=340.dp).verticalScroll(rememberScrollState()).padding(16.dp,8.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){
            if(panel) FilePicker(vm,files,{files=it})
            Row(verticalAlignment=Alignment.CenterVertically){
                IconButton(onClick={panel=!panel}){Icon(Icons.Outlined.AttachFile,if(panel)"Скрыть вложения" else "Прикрепить файлы")}
                // Input longer than 10,000 characters is cut rather than refused.
                OutlinedTextField(text,{text=it.take(10_000)},Modifier.weight(1f),label={Text("Написать…")},maxLines=4)
                // The pending id is read into m before the action runs, so the id sent is the one
                // at tap time. The draft is cleared only when postMessage returns true; otherwise
                // it stays for a retry.
                IconButton(enabled=!vm.busy&&(text.isNotBlank()||files.isNotEmpty()),onClick={val m=pending;vm.action{if(vm.postMessage(id,text,files,m)){pending="";text="";files=emptyList();panel=false}}}){Icon(Icons.AutoMirrored.Filled.Send,"Отправить")}
            }
        }
    }
}

@Composable fun Conditions(vm: AppModel, id: String, t: JSONObject) {
    val context=LocalContext.current
    // fields is keyed on action, so picking another action starts with empty inputs. version
    // records the ticket's updatedAt at the moment an action is picked.
    var action by remember(id){mutableStateOf("")};var version by remember(id){mutableStateOf("")};val fields=remember(id,action){mutableStateMapOf<String,String>()}
    // Maps server field keys to input labels. Keys not listed here are shown as their raw key.
    val labels=mapOf("scope" to "Состав работ","exclusions" to "Что не входит","deadline" to "Срок выполнения","expires" to "Действует до (ГГГГ-ММ-ДД)","price" to "Стоимость, ₽","reason" to "Причина","result" to "Результат или ссылка","assignee" to "Контакт исполнителя","question" to "Ваш вопрос","note" to "Внутренний комментарий","amount" to "Сумма возврата, ₽","providerId" to "ID возврата ЮKassa")
    val offer=t.optJSONObject("offer")
    Page {
    Heading(t.optJSONObject("service")?.s("title") ?: "Индивидуальная задача")
    BadgeText(statuses[t.s("status")] ?: t.s("status"))
    Text(financial[t.s("paymentStatus")] ?: "Не оплачено")
    if(t.optJSONObject("payment")?.s("mode") in setOf("demo","yookassa_test"))Text("Тестовая оплата")
    // optDouble falls back to 0.0, so a missing price hides this line, and getDouble is reached
    // only when the key exists.
    if(t.optDouble("price",0.0)>0)Text(money(t.getDouble("price")),style=MaterialTheme.typography.headlineMedium)
    (offer ?: t.optJSONObject("service"))?.let{
    Text(it.s("scope"));Text("Вне стоимости: ${it.s("exclusions")}");Text("Срок: ${it.s("deadline")}");Text("Предоплата 100%")
    if(offer!=null)Text("Предложение № ${offer.s("version")} · до ${date(offer.s("expires"))}")
    }
    listOf("question","result","cancelReason").forEach{ if(t.s(it).isNotBlank()) Text(t.s(it)) }
    // The refund block is hidden for a blank or "none" status. The decision text is shown, falling
    // back to the reason when the decision is blank.
    if(t.s("refundStatus") !in listOf("","none")){Text(refundLabels[t.s("refundStatus")] ?: t.s("refundStatus"));t.optJSONObject("refund")?.let{refund->Text(refund.s("decision").ifBlank{refund.s("reason")});if(refund.has("amount"))Text(money(refund.optDouble("amount")))}}
    t.optJSONObject("invoice")?.let{Files(vm,listOf(it)) }
    // A blank payment mode is treated as yookassa_test. Only yookassa_live gets the real-charge
    // text, and a pending payment changes the button to "continue".
    if(t.optBoolean("canPay")){val mode=t.s("paymentMode").ifBlank{"yookassa_test"};Text(if(mode=="yookassa_live")"К оплате ${money(t.optDouble("price"))}. Подтвердите платёж на странице ЮKassa." else "Тестовый магазин ЮKassa. Деньги не спишутся.");Primary(if(t.s("paymentStatus")=="pending")"Продолжить оплату" else "Оплатить ${money(t.optDouble("price"))}",!vm.busy){vm.action{vm.createPayment(id,t,mode,context)}}}
    t.arr("actions").forEach{OutlinedButton({action=it.s("id");version=t.s("updatedAt")}){Text(it.s("label"))}}
    // Confirm needs three things: not busy, an unchanged updatedAt since the action was picked,
    // and every listed field non-blank. For example, with fields [price, reason] and a blank
    // reason, the button stays disabled. After a reload that changes updatedAt, the warning
    // appears until the action is picked again.
    t.arr("actions").firstOrNull{it.s("id")==action}?.let{item-> Heading(item.s("label")); val names=item.getJSONArray("fields");(0 until names.length()).forEach{index->val key=names.getString(index);Field(labels[key] ?: key,fields[key] ?: "",{fields[key]=it})};if(action=="recordRefund")Text("Сначала оформите возврат по исходному платежу в кабинете ЮKassa.");if(version!=t.s("updatedAt"))Text("Условия изменились. Выберите действие ещё раз.");Primary("Подтвердить",!vm.busy&&version==t.s("updatedAt")&&(0 until names.length()).all{!fields[names.getString(it)].isNullOrBlank()}){vm.action{vm.changeConditions(id,action,version,offer,fields.toMap())}};TextButton({action=""}){Text("Отмена")}}
    if(t.arr("transactions").isNotEmpty()){Heading("Платежи и возвраты");t.arr("transactions").forEach{row->Text("${date(row.s("at"))} · ${money(row.optDouble("amount"))} · ${financial[row.s("status")] ?: row.s("status")}")}}
    // History is listed in the reverse of its array order.
    if(t.arr("history").isNotEmpty()){Heading("История");t.arr("history").asReversed().forEach{row->Text("${date(row.s("at"))} · ${row.s("title")} ${row.s("reason")}")}}
    t.arr("internalNotes").forEach{Text("${it.s("actor")} · ${it.s("text")}")}
}}

@Composable fun Accesses(vm: AppModel, id: String, t: JSONObject) {
    // FLAG_SECURE blocks screenshots and screen recording while this tab is shown. It is cleared,
    // and the loaded accesses dropped, when the tab leaves or the ticket changes.
    val activity=LocalContext.current as Activity;DisposableEffect(id){activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);AccessesDisposeEffect(activity,vm)}
    // Polls every 40 ms until no other action is running, then loads accesses only if none are
    // cached. It retries when the online flag changes.
    LaunchedEffect(id,vm.online){while(vm.busy)delay(40);if(vm.access==null)vm.action(AccessesReloadSuspend(vm,id))}
    val access=vm.access; if(access==null){Page { Text("Загружаем доступы…");TextButton(AccessesReloadAction(vm,id)){Text("Повторить")}};return}
    // The draft is built from the first loaded access data for this ticket. Later reloads of
    // vm.access do not replace an existing draft.
    val draft=vm.accessDrafts.getOrPut(id){AccessDraft(access)};val data=draft.data;val request=data.getJSONObject("request")
    // Remembered state inside is rebuilt whenever the draft's request revision or answer revision
    // changes.
    key(request.s("revision"),data.s("answerRevision")){
    var rows by draft.items;var purpose by draft.purpose;val values=draft.values;var legacy by draft.legacy
    // The draft is stale if its revisions no longer match the ticket's; a missing access request
    // counts as an empty revision. Both save buttons are disabled while stale.
    val stale=request.s("revision")!=(t.optJSONObject("accessRequest")?.s("revision") ?: "") || data.s("answerRevision")!=t.s("answerRevision")
    Page {
        Heading("Доступы к сайту")
        if(stale){Text("Доступы изменились. Скопируйте несохранённые данные и загрузите актуальный список.",color=MaterialTheme.colorScheme.error);TextButton(AccessesForceReloadAction(vm,id)){Text("Повторить")}}
        // Team view: each edit replaces the whole rows list so the state change triggers
        // recomposition. Rows are capped at 20, an empty list sends a cancellation, and any row
        // with a blank label blocks sending.
        if(vm.team){Text("Составьте список того, что понадобится для оценки или выполнения задачи.");Select("Нужны для",purpose,mapOf("estimate" to "Оценки","work" to "Выполнения"),AccessesPurposeChange(draft.purpose));rows.forEachIndexed{index,row->Field("Название доступа ${index+1}",row.label,AccessesLabelEdit(draft.items,index));Field("Что нужно передать",row.hint,AccessesHintEdit(draft.items,index),true);SelectionContainer{Text(values[row.id].orEmpty())};TextButton(AccessesRemoveAction(draft.items,index)){Text("Удалить")};HorizontalDivider()};OutlinedButton(AccessesAddAction(draft.items),enabled=rows.size<20){Text("Добавить доступ")};Primary(if(rows.isEmpty())"Отменить запрос доступов" else "Отправить запрос доступов",(!vm.busy&&!stale&&rows.none{it.label.isBlank()})){vm.action{vm.sendAccessRequest(id,request.getString("revision"),purpose,rows)}}}
        else if(rows.isEmpty()){Text("Специалист пока не запросил доступы. Когда понадобится, здесь появится список.")}
        else{Text("Заполните то, что у вас есть. Если доступа нет или вы не знаете, где его найти, оставьте поле пустым и напишите в чат.");rows.forEach{row->val value=values[row.id].orEmpty();Field(row.label,value,{values[row.id]=it},true);if(row.hint.isNotBlank())Text(row.hint,style=MaterialTheme.typography.bodySmall)};Primary("Сохранить доступы",!vm.busy&&!stale){vm.action{vm.sendAccessAnswer(id,request.getString("revision"),rows.associate{it.id to (values[it.id].orEmpty().takeIf{value->value.isNotBlank()})})}}}
        // The section appears only when the loaded data has text, but it shows and edits the
        // draft's legacy copy. The team sees it read-only; the client can edit and save it.
        val legacyText=data.s("text");if(legacyText.length>0){Heading("Ранее переданные доступы");if(vm.team)SelectionContainer{Text(legacy)}else{Field("Доступы",legacy,AccessesLegacyChange(draft.legacy),true);OutlinedButton(AccessesSaveAction(vm,id,draft.legacy),enabled=!stale){Text("Сохранить")}}}
    }
    }
}
