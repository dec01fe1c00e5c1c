package com.ralronia.aegis.core.fetch

/**
 * Which quality labels to append to video tracks ([keys], e.g. "PIXELS", "kbps") and the suffix
 * that separates them.
 */
class QualityTrackLabel(val keys: Set<String>?, val suffix: String)
