/*
 * One requested field; its id keys the draft's per-item values map.
 */
package io.callevan.popravim

data class AccessItem(val id: String, val label: String, val hint: String)
