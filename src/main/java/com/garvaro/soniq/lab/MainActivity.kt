package com.garvaro.soniq.lab

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The activity that Android starts; it wires both native bridges to the Flutter engine. */
class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    AudioOutputBridge(this, flutterEngine)
    SoniqCastBridge(this, flutterEngine)
  }
}
