/*
 * Lists the phone's audio outputs for Flutter through a method channel and an event channel. Both
 * the "snapshot" call and each device or route change reach snapshot(), which classifies outputs
 * with typeOf, names them with labelFor, picks one as active, and returns a map. The events sink
 * and the listening flag are shared: onListen registers the AudioManager and MediaRouter callbacks
 * once, onCancel removes them, and every callback goes through publish. A second call opens the
 * system Bluetooth settings screen.
 */
package com.garvaro.soniq.lab

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRouter
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Android audio-output bridge for the device picker.
 *
 * `AudioManager.getDevices(GET_DEVICES_OUTPUTS)` enumerates the physical output
 * routes the phone itself can see (speaker, wired, USB, HDMI, Bluetooth).
 *
 * Devices returned here are presented with a `local:<id>` id.
 */
class AudioOutputBridge(
    private val context: Context,
    flutterEngine: FlutterEngine,
) {
  private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val main = Handler(Looper.getMainLooper())
  private val router = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
  /**
   * Set by onListen and cleared by onCancel; while it is null, publish sends nothing.
   */
  private var events: EventChannel.EventSink? = null
  /**
   * Keeps a second onListen without an onCancel in between from registering the callbacks twice.
   */
  private var listening = false

  /**
   * Ignores the changed-device arrays; every add or remove sends a complete new snapshot instead
   * of a difference.
   */
  private val deviceCallback =
      object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = publish()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = publish()
      }

  /**
   * Route selection, unselection and changes all lead to the same complete snapshot.
   */
  private val routerCallback =
      object : MediaRouter.SimpleCallback() {
        override fun onRouteSelected(
            router: MediaRouter,
            type: Int,
            route: MediaRouter.RouteInfo,
        ) = publish()

        override fun onRouteUnselected(
            router: MediaRouter,
            type: Int,
            route: MediaRouter.RouteInfo,
        ) = publish()

        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) = publish()
      }

  init {
    // This only enumerates what is connected and reads the system's own active route.
    // It does not pick or move the Bluetooth audio route.
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.garvaro.soniq.lab/audio_output")
        .setMethodCallHandler { call, result ->
          when (call.method) {
            "snapshot" -> result.success(snapshot())
            "openBluetoothSettings" -> {
              try {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                val intent =
                    Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // startActivity can throw, for example when nothing handles the intent; the catch
                // turns that into an UNAVAILABLE error so the Dart call still completes.
                context.startActivity(intent)
                result.success(null)
              } catch (_: Exception) {
                result.error("UNAVAILABLE", "Bluetooth settings are unavailable", null)
              }
            }
            else -> result.notImplemented()
          }
        }

    EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.garvaro.soniq.lab/audio_output/events",
        )
        .setStreamHandler(
            object : EventChannel.StreamHandler {
              override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                events = sink
                if (!listening) {
                  listening = true
                  audio.registerAudioDeviceCallback(deviceCallback, main)
                  // Registered only for live-audio routes, which is the same route type that
                  // snapshot queries.
                  router.addCallback(
                      MediaRouter.ROUTE_TYPE_LIVE_AUDIO,
                      routerCallback,
                      MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS,
                  )
                }
                // Sends a snapshot at once so a new listener gets the current state without
                // waiting for a change.
                publish()
              }

              override fun onCancel(arguments: Any?) {
                events = null
                if (listening) {
                  listening = false
                  // Unregistering here ties the callbacks' lifetime to the Dart stream
                  // subscription.
                  audio.unregisterAudioDeviceCallback(deviceCallback)
                  router.removeCallback(routerCallback)
                }
              }
            }
        )
  }

  private fun publish() {
    // Both the snapshot and the send run on the main looper; events is read only when the post
    // runs, so a cancel before then drops the update.
    main.post { events?.success(snapshot()) }
  }

  /**
   * Collapses device types into a few kind strings. Types checked in the else branch sit behind
   * SDK_INT guards, so they are only read on releases that have them. Any unlisted type becomes
   * "other", which snapshot leaves out of the device list.
   */
  private fun typeOf(d: AudioDeviceInfo): String =
      when (d.type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired"
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
        AudioDeviceInfo.TYPE_HDMI,
        AudioDeviceInfo.TYPE_HDMI_ARC -> "hdmi"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
        else -> {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
              d.type == AudioDeviceInfo.TYPE_BLE_HEADSET) "bluetooth"
          else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
              d.type == AudioDeviceInfo.TYPE_BLE_SPEAKER) "bluetooth"
          else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
              d.type == AudioDeviceInfo.TYPE_HEARING_AID) "bluetooth"
          else "other"
        }
      }

  /**
   * The speaker always gets a fixed label. Otherwise a non-blank productName is used, capped at 80
   * chars, unless it is a placeholder. For example, " Unknown " trims and lowercases to "unknown",
   * so a USB device falls back to "USB-ljud".
   */
  private fun labelFor(d: AudioDeviceInfo, kind: String): String {
    if (kind == "speaker") return "Telefonens högtalare"
    val name = d.productName?.toString()?.trim().orEmpty()
    if (name.isNotEmpty() &&
        name.lowercase() !in setOf("default", "unknown", "unknown device")) return name.take(80)
    return when (kind) {
      "bluetooth" -> "Bluetooth-ljud"
      "usb" -> "USB-ljud"
      "hdmi" -> "HDMI-ljud"
      "wired" -> "Trådbundna hörlurar"
      else -> "Annan ljudutgång"
    }
  }

  private fun snapshot(): Map<String, Any?> {
    val outs = try {
      // distinctBy keeps one entry per id. A SecurityException leaves the list empty, so no device
      // can be picked as active.
      audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).distinctBy { it.id }
    } catch (_: SecurityException) {
      emptyList()
    }

    // Prefer the device Android routes media playback to; otherwise fall back to
    // MediaRouter's live-audio route.
    val preferredMusic = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      try {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        // Only the first device returned for media attributes is used; below TIRAMISU or on
        // failure, this stays null.
        audio.getAudioDevicesForAttributes(attrs).firstOrNull()
      } catch (_: Exception) {
        null
      }
    } else null

    val route = try {
      router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)
    } catch (_: Exception) {
      null
    }
    val routeName = route?.getName(context)?.toString()?.trim()
    val routeIsBt = route?.deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH
    val routeIsSpeaker = route?.deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER
    // Accepted only if that id is also among the enumerated outputs.
    val activeById = preferredMusic?.let { preferred -> outs.firstOrNull { it.id == preferred.id } }
    // Order of choice is the media device by id, then a match on the router's route, then any
    // speaker. Example: the route is Bluetooth named "Buds" and the outputs are "Car" and "Buds",
    // so "Buds" wins; with no name match, the first Bluetooth output is used.
    val active = activeById
        ?: when {
          routeIsBt -> outs.firstOrNull {
            typeOf(it) == "bluetooth" &&
                (routeName.isNullOrBlank() || labelFor(it, "bluetooth") == routeName)
          } ?: outs.firstOrNull { typeOf(it) == "bluetooth" }
          routeIsSpeaker -> outs.firstOrNull { typeOf(it) == "speaker" }
          // Compares the route name against the label we would display, ignoring case, so a
          // generic route name can match a fallback label.
          routeName != null -> outs.firstOrNull {
            labelFor(it, typeOf(it)).equals(routeName, ignoreCase = true)
          }
          else -> null
        }
        ?: outs.firstOrNull { typeOf(it) == "speaker" }

    // An active device of kind "other" still sets activeId, although no listed entry is marked
    // active.
    val deviceMaps =
        outs
            .filter { typeOf(it) != "other" }
            .map { d ->
              mapOf(
                  "id" to "local:${d.id}",
                  "name" to labelFor(d, typeOf(d)),
                  "kind" to typeOf(d),
                  "active" to (active != null && d.id == active.id),
              )
            }

    // With no active device, activeId is null, the name falls back to the route name and then the
    // speaker label, and the kind becomes "speaker".
    return mapOf(
        "activeId" to active?.let { "local:${it.id}" },
        "activeName" to (active?.let { labelFor(it, typeOf(it)) }
            ?: routeName?.takeIf { it.isNotBlank() } ?: "Telefonens högtalare"),
        "activeKind" to (active?.let { typeOf(it) } ?: "speaker"),
        "devices" to deviceMaps,
    )
  }
}
