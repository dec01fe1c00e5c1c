/*
 * Holds one mutable setting, maxSize, a Long that starts at 5.
 */
package com.ralronia.aegis.player.cache

class Config {
    var maxSize = 5L
}
