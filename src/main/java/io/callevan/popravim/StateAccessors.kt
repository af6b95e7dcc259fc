/*
 * Each function passes one Compose state holder's value straight through: readers return
 * `state.value` and writers assign it, so a write reaches any composition that read that holder.
 * They keep no state of their own and are private to this file.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.Pair
import org.json.JSONObject

// Small top-level readers and writers for the Compose state used by the order,
// login, ticket, user and contact screens.

private fun readManageOrdersList(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

/**
 * Returns the held JSONObject itself, not a copy. Changing its fields in place leaves the state's
 * reference unchanged, so Compose sees no new value.
 */
private fun readManageOrdersItem(state: MutableState<JSONObject>): JSONObject = state.value

private fun readManageOrdersText(state: MutableState<String>): String = state.value

private fun readManageOrdersFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeManageOrdersFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun writeLoginUser(state: MutableState<String>, value: String) { state.value = value }

private fun writeLoginPassword(state: MutableState<String>, value: String) { state.value = value }

/**
 * Writes through `intValue`, the primitive accessor of MutableIntState, so the attempt count is
 * stored as a plain Int without boxing.
 */
private fun writeLoginAttempts(state: MutableIntState, value: Int) { state.intValue = value }

private fun writeTicketSubject(state: MutableState<String>, value: String) { state.value = value }

private fun writeTicketBody(state: MutableState<String>, value: String) { state.value = value }

private fun writeTicketCategory(state: MutableState<String>, value: String) { state.value = value }

private fun writeTicketPriority(state: MutableState<String>, value: String) { state.value = value }

private fun writeTicketEmail(state: MutableState<String>, value: String) { state.value = value }

/**
 * Replaces the whole list in one assignment. Observers learn of the change through the new list
 * reference, not through edits to its elements.
 */
private fun writeTicketAttachments(state: MutableState<List<Attachment>>, value: List<Attachment>) { state.value = value }

private fun writeTicketReplies(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

private fun writeTicketStatus(state: MutableState<String>, value: String) { state.value = value }

private fun writeUsersSearch(state: MutableState<String>, value: String) { state.value = value }

/**
 * A null value is stored as given, which leaves no user selected.
 */
private fun writeUsersSelection(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }

private fun writeContactEmail(state: MutableState<String>, value: String) { state.value = value }

private fun writeContactPhone(state: MutableState<String>, value: String) { state.value = value }

private fun writeContactAddress(state: MutableState<String>, value: String) { state.value = value }

private fun writeManageOrdersList(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

/**
 * An order edited in place and written back is the same reference as before, so Compose does not
 * see it as a new value.
 */
private fun writeManageOrdersItem(state: MutableState<JSONObject>, value: JSONObject) { state.value = value }

private fun writeManageOrdersText(state: MutableState<String>, value: String) { state.value = value }
