/*
 * Compose state for a message draft, so the UI redraws when any field changes.
 */
package io.callevan.popravim

import androidx.compose.runtime.mutableStateOf
import java.util.UUID

/** A message being composed. */
class ChatDraft {
    val text = mutableStateOf("")
    /**
     * A fresh random UUID for each draft instance.
     */
    val messageId = mutableStateOf(UUID.randomUUID().toString())
    val files = mutableStateOf<List<Attachment>>(emptyList())
    val expanded = mutableStateOf(false)
}
