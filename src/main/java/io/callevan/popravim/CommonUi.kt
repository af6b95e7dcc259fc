/*
 * Shared Compose widgets and formatting helpers that the app's screens build on: label maps turn
 * server status codes into Russian text, and date and money format raw values for display. Page,
 * Heading, Field, Primary, Consent, Select and BadgeText wrap Material 3 controls with fixed sizes
 * and spacing. FilePicker reads documents chosen through the system picker into Base64 Attachment
 * values and hands the new list back through its change callback. Files shows server attachments
 * with inline previews for images and saves any of them through a create-document launcher. Both
 * work through the AppModel passed in, using its action, busy flag, context and api.
 */
package io.callevan.popravim

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.disk.DiskCache
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * linkedMapOf keeps insertion order, so a Select fed this map lists statuses in the order written
 * here, from new through cancelled.
 */
internal val statuses = linkedMapOf("new" to "Новая", "assessment" to "На оценке", "offer_pending" to "Предложение готово", "awaiting_access" to "Ожидает доступов", "clarification" to "Нужно уточнение", "awaiting_payment" to "Ожидает оплаты", "paid" to "Оплачена", "in_progress" to "В работе", "review" to "На проверке", "completed" to "Завершена", "cancelled" to "Отменена")
internal val financial = mapOf("unpaid" to "Не оплачено", "pending" to "Платёж обрабатывается", "paid" to "Оплачено", "failed" to "Ошибка оплаты", "expired" to "Время оплаты истекло", "cancelled" to "Оплата отменена", "refund_pending" to "Возврат обрабатывается", "partially_refunded" to "Частичный возврат", "refunded" to "Возвращено")
internal val refundLabels = mapOf("requested" to "Запрошен возврат", "under_review" to "Возврат рассматривается", "approved" to "Возврат согласован", "processing" to "Возврат обрабатывается", "rejected" to "В возврате отказано", "partially_refunded" to "Частично возвращено", "refunded" to "Полный возврат")

/**
 * Instant.parse accepts only ISO-8601 instants. Any other input, such as "abc", makes runCatching
 * fall back to returning the string unchanged. Parsed times are shown in the device's default
 * zone.
 */
internal fun date(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value))
}.getOrDefault(value)

/**
 * Russian number grouping uses a comma for decimals, so 1500.5 becomes "1 500,5 ₽". The default
 * instance keeps at most three fraction digits, so 1.23456 becomes "1,235 ₽".
 */
internal fun money(value: Double): String =
    NumberFormat.getNumberInstance(Locale("ru")).format(value) + " ₽"

/**
 * Every screen body scrolls vertically as one column, with 20 dp padding and 16 dp between
 * children.
 */
@Composable
internal fun Page(content: @Composable ColumnScope.() -> Unit) {
    val scroll = rememberScrollState()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
internal fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.headlineMedium)
}

/**
 * A single-line field unless multiline is set, in which case it starts three lines tall and can
 * grow. The type setting only picks the soft keyboard and does not filter what is typed.
 */
@Composable
internal fun Field(
    label: String,
    value: String,
    change: (String) -> Unit,
    multiline: Boolean = false,
    type: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true
) {
    OutlinedTextField(
        value = value,
        onValueChange = change,
        enabled = enabled,
        label = { Text(label) },
        singleLine = !multiline,
        minLines = if (multiline) 3 else 1,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Full-width button at least 52 dp tall, so primary actions keep a large touch target.
 */
@Composable
internal fun Primary(label: String, enabled: Boolean = true, click: () -> Unit) {
    Button(
        onClick = click,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        shape = MaterialTheme.shapes.medium
    ) {
        Text(label)
    }
}

/**
 * Tapping anywhere on the row flips the value through change(!checked). The Checkbox also reports
 * its own new value, so both paths go through the same callback.
 */
@Composable
internal fun Consent(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { change(!checked) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked, change)
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * path is appended straight after the fixed host, so callers pass it starting with "/".
 * runCatching drops the failure when no app can open the link.
 */
@Composable
internal fun WebLink(label: String, path: String) {
    val context = LocalContext.current
    TextButton(onClick = {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example$path")))
        }
    }) { Text(label) }
}

@Composable
internal fun BadgeText(text: String) {
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.primaryContainer) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 6.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/** A titled value on a card, for read-only profile facts. */
@Composable
internal fun InfoCard(title: String, value: String) {
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainer, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(title, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * open is local remembered state; choosing an item reports its key and closes the menu.
 */
@Composable
internal fun Select(label: String, selected: String, options: Map<String, String>, change: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            shape = MaterialTheme.shapes.medium
        ) {
            // The button shows the option title for the selected key, or the raw key if the map
            // has no such entry.
            Text("$label: ${options[selected] ?: selected}", Modifier.weight(1f))
            Icon(Icons.Outlined.ExpandMore, null)
        }
        DropdownMenu(open, { open = false }) {
            options.forEach { (key, title) -> DropdownMenuItem(text = { Text(title) }, onClick = { change(key); open = false }) }
        }
    }
}

/**
 * pdfOnly narrows both the picker's MIME filter and the later check on each file, and gives PDFs a
 * 5 MiB limit.
 */
@Composable
internal fun FilePicker(vm: AppModel, files: List<Attachment>, change: (List<Attachment>) -> Unit, pdfOnly: Boolean = false) {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        vm.action {
            // Only as many picked URIs as there is room for are read. With 3 files attached and 4
            // picked, 5 - 3 = 2, so two are read. With 5 or more attached the count is clamped to
            // 0 and nothing is read.
            val prepared = uris.take((5 - files.size).coerceAtLeast(0)).map { uri ->
                withContext(Dispatchers.IO) {
                    val mime = vm.appContext.contentResolver.getType(uri).orEmpty()
                    // The picker's filter does not bind the result, so the resolver's MIME type is
                    // checked again. An unknown type becomes "" and is rejected.
                    val allowed = if (pdfOnly) mime == "application/pdf" else mime.startsWith("image/") || mime == "application/pdf" || mime.startsWith("video/")
                    // require throws at the first rejected file, so no later file is read and
                    // change is never called for that batch.
                    require(allowed) { if (pdfOnly) "Загрузите PDF." else "Нельзя прикрепить этот тип файла." }
                    val data = vm.appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Файл недоступен.")
                    // Videos may reach 8 MiB (8 × 1024 × 1024); everything else, and every file in
                    // PDF mode, is limited to 5 MiB. The whole file is read into memory before its
                    // size is checked.
                    val limit = if (pdfOnly) 5_242_880 else if (mime.startsWith("video/")) 8_388_608 else 5_242_880
                    require(data.size <= limit) { "Файл слишком большой." }
                    Attachment(
                        vm.appContext.displayName(uri), mime, Base64.encodeToString(data, Base64.NO_WRAP), data.size
                    )
                }
            }
            // take(5) caps the combined list again, so the list handed back never has more than
            // five entries.
            change((files + prepared).take(5))
        }
    }
    OutlinedButton(
        onClick = { launcher.launch(if (pdfOnly) arrayOf("application/pdf") else arrayOf("image/*", "application/pdf", "video/*")) },
        enabled = !vm.busy,
        modifier = Modifier.heightIn(min = 48.dp)
    ) {
        Icon(Icons.Outlined.AttachFile, null)
        Spacer(Modifier.width(8.dp))
        Text(if (pdfOnly) "Прикрепить счёт PDF" else "Прикрепить файлы")
    }
    // Chips keep the default positional keys, since two files may share a name and size. Removing a
    // chip calls change with that entry taken out of the current list.
    if (files.isNotEmpty()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(files) { file ->
                Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 2.dp, modifier = Modifier.widthIn(max = 160.dp)) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(file.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                        // Integer division rounds down, so a 1500-byte file shows as 1 KB and
                        // anything under 1024 bytes shows as 0 KB.
                        Text("${file.size / 1024} КБ", style = MaterialTheme.typography.labelSmall)
                        TextButton({ change(files - file) }) { Text("Убрать") }
                    }
                }
            }
        }
    }
    Text(
        if (pdfOnly) "PDF до 5 МБ." else "Изображения, PDF и видео. До 5 файлов, 5 МБ каждый и 8 МБ вместе.",
        style = MaterialTheme.typography.bodySmall
    )
}

/** The name the provider gives a picked document, or the last segment of its URI. */
internal fun Context.displayName(uri: Uri): String =
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty()

/**
 * Each entry is a JSONObject read through s("name") and s("id").
 */
@Composable
internal fun Files(vm: AppModel, files: List<JSONObject>) {
    val context = LocalContext.current
    // Holds the file between launching the save dialog and getting its result, because the
    // launcher callback receives only the target Uri.
    val pending = remember { mutableStateOf<JSONObject?>(null) }
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { target ->
        val file = pending.value
        // Saving starts only when the user picked a target and a file is still pending. pending is
        // cleared on every result, including a cancel.
        if (target != null && file != null) vm.action { vm.saveAttachment(file, target) }
        pending.value = null
    }
    // Image loader on the API's HTTP client, without a disk cache
    val loader = remember { ImageLoader.Builder(context).okHttpClient(vm.api.client).diskCache(null as DiskCache?).build() }
    files.forEach { file ->
        Column(verticalArrangement = Arrangement.Top) {
            // Only names with at least one character before a png, jpg, jpeg, webp or gif
            // extension get a preview, in any letter case. Other files show just the download
            // button.
            if ("(?i).+\\.(png|jpe?g|webp|gif)$".toRegex().matches(file.s("name"))) {
                // Previews are fetched from the file's preview URL with both disk and memory
                // caching turned off, so each composition loads the image again.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data("${vm.api.base}/api/files/${file.s("id")}?preview")
                        .diskCachePolicy(CachePolicy.DISABLED)
                        .memoryCachePolicy(CachePolicy.DISABLED)
                        .build(),
                    imageLoader = loader,
                    contentDescription = file.s("name"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 220.dp),
                    contentScale = ContentScale.Fit
                )
            }
            // The file's name is offered as the default name for the new document.
            TextButton(onClick = { pending.value = file; saver.launch(file.s("name")) }) {
                Icon(Icons.Outlined.Download, null); Spacer(Modifier.width(8.dp)); Text(file.s("name"))
            }
        }
    }
}

@Composable
internal fun SiteLink(site: String) {
    val context = LocalContext.current
    // Only http and https links are opened; other schemes, or a string with no scheme, leave the
    // tap doing nothing. runCatching drops the failure if no activity can handle the link.
    TextButton(onClick = {
        val uri = Uri.parse(site)
        if (uri.scheme !in listOf("https", "http")) return@TextButton
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    }) { Text(site, style = MaterialTheme.typography.titleMedium) }
}
