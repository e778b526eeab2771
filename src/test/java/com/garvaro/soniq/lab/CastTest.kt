/*
 * Checks the Cast channel, its event stream and the cast button in the staging build, where Dart
 * installs a mocked Cast receiver before starting the activity. Tests drive the receiver directly
 * (connect, end, refuseNext) and the app through Dart.call, then compare the snapshot map that the
 * app reports. Receiver commands answer on the main looper, so their results arrive during the
 * looper drain that each Dart.call ends with. The receiver holds a static mock of CastContext,
 * which has to be closed after every test.
 */
package com.garvaro.soniq.lab

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.CastMediaControlIntent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The Cast jobs in the staging build, against the receiver stand-in. */
@RunWith(StagingRunner::class)
class CastTest {
  private val dart = Dart()
  /**
   * The receiver is non-null only when the package name ends in .staging, which is why the class
   * runs under StagingRunner.
   */
  private val receiver = dart.receiver!!

  /**
   * Closes the static CastContext mock. Mockito refuses a second static mock of the same class on
   * a thread while one is open, so leaving it open would break the next test.
   */
  @After fun close() = receiver.close()

  private fun cast(method: String, arguments: Any? = null) = dart.call(CAST, method, arguments)

  private fun snapshot() = cast("snapshot") as Map<*, *>

  /**
   * The url is URL plus n, left-padded with a to 64 characters, so item(1) ends in 63 a's and then
   * 1. Each change replaces the key it names.
   */
  private fun item(n: Int, vararg changes: Pair<String, String>) = mapOf("url" to URL + "$n".padStart(64, 'a'),
    "title" to "Song $n", "trackId" to "t$n", "mimeType" to "audio/mpeg") + changes

  /**
   * The start position of -5 reads back as 0 in the snapshot, as
   * queueLoadSetsTrackAndChecksItsInput checks.
   */
  private fun load(items: List<Map<String, Any?>>, startIndex: Int = 0) =
    cast("queueLoad", mapOf("items" to items, "startIndex" to startIndex, "repeatMode" to "off", "positionMs" to -5))

  private fun connectAndLoad(startIndex: Int = 0) {
    receiver.connect("tv-1", "Living Room TV")
    assertEquals(null, load(listOf(item(1), item(2), item(3)), startIndex))
  }

  @Test fun snapshotWithAndWithoutSession() {
    // With no session, every string is empty, the numbers are 0 and queueIndex is -1.
    val none = mapOf("connected" to false, "sessionId" to "", "deviceId" to "", "deviceName" to "", "playing" to false,
      "hasMedia" to false, "positionMs" to 0L, "durationMs" to 0L, "loadedTrackId" to "", "queueIndex" to -1)
    assertEquals(none, snapshot())
    receiver.connect("tv-1", "Living Room TV")
    // Connecting fills only the session fields. The receiver numbers sessions from 1, and hasMedia
    // stays false until a queue is loaded.
    assertEquals(none + mapOf("connected" to true, "sessionId" to "session-1", "deviceId" to "tv-1", "deviceName" to "Living Room TV"), snapshot())
  }

  @Test fun eventsFollowSessionAndReceiverUntilCancelledAndBookkeepingResetsOnNewSession() {
    dart.listen(CAST_EVENTS)
    // Listening sends exactly one event: the current snapshot.
    assertEquals(snapshot(), dart.events.single().second)
    connectAndLoad(startIndex = 1)
    assertEquals(snapshot(), dart.events.last().second)
    assertEquals("t2", snapshot()["loadedTrackId"])
    // A second connect starts session-2 without ending the first. The receiver keeps its queue, so
    // queueIndex stays 1, while loadedTrackId goes back to empty for the new session.
    receiver.connect("tv-2", "Kitchen")
    // connect runs outside Dart.call, so the main looper is drained here by hand.
    dart.idle()
    assertEquals(mapOf("sessionId" to "session-2", "loadedTrackId" to "", "queueIndex" to 1),
      (dart.events.last().second as Map<*, *>).filterKeys { it in listOf("sessionId", "loadedTrackId", "queueIndex") })
    dart.cancel(CAST_EVENTS)
    dart.events.clear()
    // After cancel, neither a command nor the end of the session sends an event.
    cast("pause")
    receiver.end()
    dart.idle()
    assertEquals(emptyList<Any>(), dart.events)
  }

  @Test fun playPauseSeek() {
    // Without a session, commands answer NO_CAST.
    assertEquals("error NO_CAST", cast("play"))
    connectAndLoad()
    assertEquals(null, cast("pause"))
    assertEquals(false, snapshot()["playing"])
    assertEquals(null, cast("play"))
    assertEquals(true, snapshot()["playing"])
    assertEquals(null, cast("seek", mapOf("positionMs" to 42000)))
    assertEquals(42000L, snapshot()["positionMs"])
    // A negative seek reads back as 0.
    assertEquals(null, cast("seek", mapOf("positionMs" to -1)))
    assertEquals(0L, snapshot()["positionMs"])
    // The receiver refuses only the next command. A refused command changes nothing, so the pause
    // answers CONTROL_FAILED and playing stays true.
    receiver.refuseNext = true
    assertEquals("error CONTROL_FAILED", cast("pause"))
    assertEquals(true, snapshot()["playing"])
  }

  @Test fun endSessionStopsReceiverAndPublishesDisconnect() {
    connectAndLoad()
    dart.listen(CAST_EVENTS)
    // endSession answers success, and the event it leads to reports no connection and no media.
    assertEquals(null, cast("endSession"))
    assertEquals(mapOf("connected" to false, "hasMedia" to false),
      (dart.events.last().second as Map<*, *>).filterKeys { it == "connected" || it == "hasMedia" })
    // Reconnecting shows no media, so ending the session stopped the receiver app, which drops its
    // queue.
    receiver.connect("tv-1", "Living Room TV")
    assertEquals(false, snapshot()["hasMedia"])
  }

  @Test fun queueLoadSetsTrackAndChecksItsInput() {
    assertEquals("error NO_CAST", load(listOf(item(1))))
    connectAndLoad(startIndex = 2)
    // Starting at index 2 loads t3 at position 0, though load asked for -5.
    assertEquals(mapOf("hasMedia" to true, "positionMs" to 0L, "loadedTrackId" to "t3", "queueIndex" to 2),
      snapshot().filterKeys { it in listOf("hasMedia", "positionMs", "loadedTrackId", "queueIndex") })
    // The INVALID_QUEUE cases are an empty list, 151 items, and a start index equal to the size or
    // below 0.
    for ((items, start) in listOf(emptyList<Map<String, Any?>>() to 0, List(151) { item(it) } to 0, listOf(item(1)) to 1, listOf(item(1)) to -1))
      assertEquals("error INVALID_QUEUE", load(items, start))
    val path = "/api/v1/cast/media/" + "a".repeat(64)
    // Each url differs from an accepted one in a single way: http, another host, port 8443, user
    // info, a query, a fragment, a trailing slash, an uppercase path, or a 63-character id.
    for (url in listOf("http://cast-media.example$path", "https://other.example$path", "https://cast-media.example:8443$path",
      "https://me@cast-media.example$path", "https://cast-media.example$path?x=1", "https://cast-media.example$path#x",
      "https://cast-media.example$path/", "https://cast-media.example" + path.uppercase(), "https://cast-media.example${path.dropLast(1)}"))
      // The bad url sits in the second item, so one bad item rejects the whole queue.
      assertEquals(url, "error CAST_UNAVAILABLE", load(listOf(item(1), item(2, "url" to url))))
    // A blank title, an empty trackId or the mime type audio/ogg are refused the same way.
    for (change in listOf("title" to " ", "trackId" to "", "mimeType" to "audio/ogg"))
      assertEquals("error CAST_UNAVAILABLE", load(listOf(item(1, change))))
    // The explicit default port 443 and the mime type video/mp4 are both accepted.
    assertEquals(null, load(listOf(item(1, "url" to "https://cast-media.example:443$path", "mimeType" to "video/mp4"))))
    assertEquals("t1", snapshot()["loadedTrackId"])
    receiver.refuseNext = true
    assertEquals("error QUEUE_LOAD_FAILED", load(listOf(item(2))))
    // The posted connect runs in the looper drain before the load's result callback, which is
    // posted after it. The receiver answers success, yet the load fails, because the session has
    // changed by the time the result arrives.
    Handler(Looper.getMainLooper()).post { receiver.connect("tv-2", "Kitchen") }
    assertEquals("error QUEUE_LOAD_FAILED", load(listOf(item(2))))
  }

  @Test fun queueMoves() {
    assertEquals("error NO_CAST", cast("queueNext"))
    connectAndLoad()
    // Indexes count from 0 in the loaded queue of three.
    assertEquals(null, cast("queueJump", mapOf("index" to 2)))
    assertEquals("t3", snapshot()["loadedTrackId"])
    assertEquals("error INVALID_INDEX", cast("queueJump", mapOf("index" to 3)))
    assertEquals("error INVALID_INDEX", cast("queueJump"))
    // At the last item with repeat off, the receiver cannot move on, so queueNext fails.
    assertEquals("error QUEUE_CONTROL_FAILED", cast("queueNext"))
    assertEquals(null, cast("queueRepeat", mapOf("mode" to "all")))
    // With repeat all, next from index 2 wraps to (2 + 1 + 3) % 3 = 0, and previous from 0 wraps
    // back to index 2, t3.
    assertEquals(null, cast("queueNext"))
    assertEquals(0, snapshot()["queueIndex"])
    assertEquals(null, cast("queuePrevious"))
    assertEquals("t3", snapshot()["loadedTrackId"])
    receiver.refuseNext = true
    assertEquals("error QUEUE_CONTROL_FAILED", cast("queuePrevious"))
    assertEquals("not implemented", cast("volume"))
  }

  @Test fun castButtonIsSetUpForTheDefaultReceiver() {
    // In staging the view is a visible MediaRouteButton whose selector carries the Cast category
    // for the default media receiver id that CastOptionsProvider sets.
    val button = dart.view(CAST_BUTTON) as MediaRouteButton
    assertEquals(View.VISIBLE, button.visibility)
    assertTrue(button.routeSelector.hasControlCategory(
      CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)))
  }
}

/**
 * Accepted item urls share this prefix; a valid url adds a 64-character id.
 */
private const val URL = "https://cast-media.example/api/v1/cast/media/"
