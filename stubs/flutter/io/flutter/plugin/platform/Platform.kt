/*
 * Stand-in for Flutter's io.flutter.plugin.platform (see FlutterActivity.kt).
 */
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

/**
 * Flutter's PlatformView also has default hooks for attach, detach and input connection locking;
 * this one has none.
 */
interface PlatformView {
  fun getView(): View?
  fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any?>?) {
  abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}
