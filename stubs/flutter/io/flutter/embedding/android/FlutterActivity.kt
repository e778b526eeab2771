/*
 * Stand-in for Flutter's Android embedding, which no registry serves: only the members that the
 * app calls, plus what lets the start script and the tests play the Dart side. The activity makes
 * its engine in onCreate and hands it to configureFlutterEngine, as Flutter's does.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) = Unit
}
