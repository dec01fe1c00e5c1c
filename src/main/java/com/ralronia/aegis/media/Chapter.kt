package com.ralronia.aegis.media

/** A chapter of a video: its title and its start time in seconds. */
data class Chapter(val title: String?, val startTime: String?)
