/*
 * Holds an optional poster URL and a height that defaults to zero.
 */
package com.ralronia.aegis.media

data class Posters(
    val url: String? = null,
    val height: Int? = 0
)
