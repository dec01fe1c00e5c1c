package dev.flutter.packages.interactive_media_ads

import java.util.IdentityHashMap

/**
 * Keeps the host objects that Dart knows, each under the identifier that both sides use for it.
 * Identifiers of host-created instances start at 65536, below which Dart creates its own.
 */
class InteractiveMediaAdsLibraryPigeonInstanceManager {
  /**
   * Objects are matched by identity, so two equal but distinct objects get separate identifiers.
   */
  private val identifiers = IdentityHashMap<Any, Long>()
  private val instances = HashMap<Long, Any>()
  private var nextIdentifier: Long = MIN_HOST_CREATED_IDENTIFIER

  fun containsInstance(instance: Any?): Boolean = identifiers.containsKey(instance)

  fun addHostCreatedInstance(instance: Any): Long {
    require(!containsInstance(instance)) {
      "Instance of ${instance.javaClass} has already been added."
    }
    // Identifiers only grow and are never reused: the first host object gets 65536, the next
    // 65537.
    val identifier = nextIdentifier++
    identifiers[instance] = identifier
    instances[identifier] = instance
    return identifier
  }

  fun getIdentifierForStrongReference(instance: Any?): Long? = identifiers[instance]

  /**
   * The cast is unchecked, so a wrong T fails only where the caller uses the result. An unknown
   * identifier gives null.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> getInstance(identifier: Long): T? = instances[identifier] as T?

  companion object {
    private const val MIN_HOST_CREATED_IDENTIFIER: Long = 65536
  }
}
