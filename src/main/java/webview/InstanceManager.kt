/*
 * Registering an id again replaces its instance, and an id never registered reads as null.
 */
package webview

/** Keeps the platform instances that the Dart side refers to by id. */
class InstanceManager {
  private val instances = HashMap<Long, Any>()

  fun addInstance(identifier: Long, instance: Any) {
    instances[identifier] = instance
  }

  /** The instance registered under [identifier], or null. */
  fun getInstance(identifier: Long): Any? = instances[identifier]
}
