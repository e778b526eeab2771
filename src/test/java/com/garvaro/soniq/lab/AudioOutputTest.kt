/*
 * Checks the audio-output channel, and the production build's Cast channel, by calling the
 * handlers that MainActivity leaves in the engine. Each test gets a new Dart, which starts the
 * activity. Outputs are added as mocked AudioDeviceInfo objects on the shadow AudioManager, and
 * routes are selected on MediaRouter; most Dart helpers drain the main looper before they return.
 * Results are read back from the snapshot map and joined into strings, so one assertion compares
 * id, kind, name and the active flag together. The constants at the end name the channels and the
 * view type that CastTest also uses.
 */
package com.garvaro.soniq.lab

import android.content.Intent
import android.media.AudioAttributes
import android.provider.Settings
import com.google.common.collect.ImmutableList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The audio jobs and the production build, where Cast is off. */
@RunWith(RobolectricTestRunner::class)
class AudioOutputTest {
  /**
   * JUnit builds this class once for each test method, so each test starts its own MainActivity
   * with no outputs.
   */
  private val dart = Dart()

  @Suppress("UNCHECKED_CAST")
  private fun snapshot() = dart.call(AUDIO, "snapshot") as Map<String, Any?>

  /**
   * Joins the active output's id, name and kind; an active entry with no device id prints as null,
   * as in activeDeviceOrder.
   */
  private fun active() = snapshot().let { "${it["activeId"]} ${it["activeName"]} ${it["activeKind"]}" }

  /**
   * Generic product names such as Speaker, Default and unknown are replaced by the kind's label.
   * Names are trimmed and cut to 80 characters, both Bluetooth types map to bluetooth, and the
   * earpiece (id 7) is not listed. With no route chosen, the speaker is active.
   */
  @Test fun snapshotListsKindsAndLabelsWithFallbacks() {
    dart.add("BUILTIN_SPEAKER", 1, "Speaker")
    dart.add("WIRED_HEADSET", 2, "Default")
    dart.add("USB_DEVICE", 3, " Unknown ")
    dart.add("HDMI", 4, "x".repeat(90))
    dart.add("BLE_HEADSET", 5, "unknown device")
    dart.add("BLUETOOTH_A2DP", 6, " Buds ")
    dart.add("BUILTIN_EARPIECE", 7, "Earpiece")
    @Suppress("UNCHECKED_CAST")
    val devices = (snapshot()["devices"] as List<Map<String, Any?>>).map { "${it["id"]} ${it["kind"]} ${it["name"]} ${it["active"]}" }
    assertEquals(listOf("local:1 speaker Telefonens högtalare true", "local:2 wired Trådbundna hörlurar false",
      "local:3 usb USB-ljud false", "local:4 hdmi ${"x".repeat(80)} false", "local:5 bluetooth Bluetooth-ljud false",
      "local:6 bluetooth Buds false"), devices)
    assertEquals("local:1 Telefonens högtalare speaker", active())
  }

  @Test fun activeDeviceOrder() {
    // With no outputs at all, the active entry comes from the route alone: no id, the route's
    // name, and kind speaker.
    dart.route("UNKNOWN", "Kitchen")
    assertEquals("null Kitchen speaker", active())
    dart.add("BUILTIN_SPEAKER", 1, null)
    dart.add("BLUETOOTH_A2DP", 2, "Car")
    dart.add("BLUETOOTH_A2DP", 3, "Buds")
    val wired = dart.add("WIRED_HEADPHONES", 4, "Headset")
    // Once outputs exist, the UNKNOWN route named Kitchen matches none of them, and the speaker is
    // chosen.
    assertEquals("local:1 Telefonens högtalare speaker", active())
    dart.route("BLUETOOTH", "Buds")
    assertEquals("local:3 Buds bluetooth", active())
    // A Bluetooth route whose name matches no output falls back to the first Bluetooth output
    // added, Car.
    dart.route("BLUETOOTH", "Other")
    assertEquals("local:2 Car bluetooth", active())
    // The route type wins over its name: a SPEAKER route named Headset still picks the speaker.
    dart.route("SPEAKER", "Headset")
    assertEquals("local:1 Telefonens högtalare speaker", active())
    // Unlike Kitchen, an UNKNOWN route named HEADSET picks the wired output.
    dart.route("UNKNOWN", "HEADSET")
    assertEquals("local:4 Headset wired", active())
    val media = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
    // Once the wired output is the device set for media attributes, it stays active even when a
    // Bluetooth route is selected.
    dart.audio.setAudioDevicesForAttributes(media, ImmutableList.of(wired))
    dart.route("BLUETOOTH", "Buds")
    assertEquals("local:4 Headset wired", active())
  }

  @Test fun eventsFollowDevicesAndRoutesUntilCancelled() {
    dart.add("BUILTIN_SPEAKER", 1, null)
    dart.listen(AUDIO_EVENTS)
    // Listening sends the current snapshot at once.
    assertEquals(snapshot(), dart.events.last().second)
    // After a second listen, the change below gives a single event, not one per listen.
    dart.listen(AUDIO_EVENTS)
    dart.events.clear()
    dart.add("BLUETOOTH_A2DP", 2, "Buds")
    assertEquals(1, dart.events.size)
    dart.route("BLUETOOTH", "Buds")
    assertEquals(snapshot(), dart.events.last().second)
    assertEquals("local:2 Buds bluetooth", active())
    // After cancel, neither removing an output nor a route change sends anything.
    dart.cancel(AUDIO_EVENTS)
    dart.events.clear()
    dart.remove(2)
    dart.route("default", null)
    assertEquals(emptyList<Any>(), dart.events)
  }

  @Test fun bluetoothSettingsAndOtherMethods() {
    assertEquals(null, dart.call(AUDIO, "openBluetoothSettings"))
    // Robolectric records the started intent; only the NEW_TASK bit of its flags is compared.
    val intent = shadowOf(dart.activity).nextStartedActivity
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, intent.action)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    // From here Robolectric throws ActivityNotFoundException for intents that no activity
    // resolves, so the same call now answers UNAVAILABLE.
    shadowOf(dart.app).checkActivities(true)
    assertEquals("error UNAVAILABLE", dart.call(AUDIO, "openBluetoothSettings"))
    // Methods the handler does not know answer notImplemented.
    assertEquals("not implemented", dart.call(AUDIO, "volume"))
  }

  @Test fun productionHasNoCast() {
    for (method in listOf("play", "pause", "seek", "queueLoad", "queueJump", "queueNext", "queuePrevious", "queueRepeat"))
      // The method name is the assertion message. Each command gets a one-item queue argument and
      // still answers NO_CAST.
      assertEquals(method, "error NO_CAST", dart.call(CAST, method, mapOf("items" to listOf(mapOf("url" to "x")))))
    assertEquals(false, (dart.call(CAST, "snapshot") as Map<*, *>)["connected"])
    // The cast view type is still registered in production, but its view is created invisible.
    assertEquals(android.view.View.INVISIBLE, dart.view(CAST_BUTTON).visibility)
    assertEquals("not implemented", dart.call(CAST, "volume"))
  }
}

/**
 * Dart looks up handlers by these names with getValue, so a name that no bridge registered throws
 * NoSuchElementException.
 */
const val AUDIO = "com.garvaro.soniq.lab/audio_output"
const val AUDIO_EVENTS = "com.garvaro.soniq.lab/audio_output/events"
const val CAST = "com.garvaro.soniq.lab/cast"
const val CAST_EVENTS = "com.garvaro.soniq.lab/cast/events"
const val CAST_BUTTON = "com.garvaro.soniq.lab/cast_button"
