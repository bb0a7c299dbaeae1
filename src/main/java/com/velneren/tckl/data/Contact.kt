/*
 * Holds a nullable name and phone that Tickle embeds as its own columns.
 */
package com.velneren.tckl.data

data class Contact(
    val name: String?,
    val phone: String?
)
