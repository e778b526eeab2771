package com.garvaro.soniq.lab

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRouter
import android.os.Looper
import android.view.View
import com.garvaro.soniq.lab.stubs.CastReceiverStandIn
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.Properties

/** Robolectric with the build's manifest: staging for StagingRunner or -Dbuild=staging, else production. */
open class BuildRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
  open fun staging() = System.getProperty("build") == "staging"
  // A copy, because Robolectric shares its own between runners.
  override fun getBuildSystemApiProperties() = Properties().apply {
    putAll(super.getBuildSystemApiProperties()!!)
    if (staging()) this["android_resource_apk"] = this["staging_resource_apk"]
  }
}

class StagingRunner(testClass: Class<*>) : BuildRunner(testClass) { override fun staging() = true }

/**
 * Starts MainActivity as Android does (with the Cast receiver stand-in in the staging build) and
 * plays the Dart side through the handlers that the app left in the engine; the host functions
 * change what the phone sees.
 */
class Dart {
  val app = RuntimeEnvironment.getApplication()!!
  val receiver = if (app.packageName.endsWith(".staging")) CastReceiverStandIn.install(app) else null
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val engine = activity.flutterEngine!!
  /** Each event as (channel, event), in the order they arrived. */
  val events = mutableListOf<Pair<String, Any?>>()
  val audio = shadowOf(app.getSystemService(AudioManager::class.java))
  val router = app.getSystemService(MediaRouter::class.java)!!
  private val outputs = mutableMapOf<Int, AudioDeviceInfo>()

  /** The result, "error <code>" or "not implemented". */
  fun call(channel: String, method: String, arguments: Any? = null): Any? {
    var reply: Any? = "no reply"
    engine.dartExecutor.binaryMessenger.methodHandlers.getValue(channel).onMethodCall(MethodCall(method, arguments),
      object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
        override fun notImplemented() { reply = "not implemented" }
      })
    idle()
    return reply
  }

  fun listen(channel: String) {
    engine.dartExecutor.binaryMessenger.streamHandlers.getValue(channel).onListen(null, object : EventChannel.EventSink {
      override fun success(event: Any?) { events += channel to event }
    })
    idle()
  }

  fun cancel(channel: String) = engine.dartExecutor.binaryMessenger.streamHandlers.getValue(channel).onCancel(null).also { idle() }

  fun view(type: String): View = engine.platformViewsController.registry.factories.getValue(type).create(activity, 0, null).getView()!!

  /** An output the phone sees, by its AudioDeviceInfo type name (BUILTIN_SPEAKER, BLUETOOTH_A2DP, ...). */
  fun add(type: String, id: Int, name: String?): AudioDeviceInfo {
    val device = mock(AudioDeviceInfo::class.java)
    `when`(device.type).thenReturn(AudioDeviceInfo::class.java.getField("TYPE_$type").getInt(null))
    `when`(device.id).thenReturn(id)
    `when`(device.productName).thenReturn(name)
    outputs[id] = device
    audio.addOutputDevice(device, true)
    idle()
    return device
  }

  fun remove(id: Int) = audio.removeOutputDevice(outputs.remove(id), true).also { idle() }

  /** Selects a live-audio route by its MediaRouter device type name (SPEAKER, BLUETOOTH, UNKNOWN), or the default one. */
  fun route(type: String, name: String?) {
    val route = if (type == "default") router.defaultRoute else router.createUserRoute(router.createRouteCategory("host", false)).also {
      it.setName(name)
      ReflectionHelpers.setField(it, "mSupportedTypes", MediaRouter.ROUTE_TYPE_LIVE_AUDIO)
      ReflectionHelpers.setField(it, "mDeviceType", MediaRouter.RouteInfo::class.java.getField("DEVICE_TYPE_$type").getInt(null))
      router.addUserRoute(it)
    }
    router.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, route)
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
