/*
 * Stand-in for Flutter's engine (see FlutterActivity.kt): the binary messenger keeps the channel
 * handlers by channel name and the registry keeps the view factories by view type.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewFactory

class FlutterEngine {
  class DartExecutor { val binaryMessenger = BinaryMessenger() }
  class Registry {
    val factories = mutableMapOf<String, PlatformViewFactory>()
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) = factories.put(viewTypeId, factory) == null
  }
  class PlatformViewsController { val registry = Registry() }

  val dartExecutor = DartExecutor()
  val platformViewsController = PlatformViewsController()
}
