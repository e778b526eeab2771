/*
 * Stand-in for Google Play services' Cast runtime and a Cast receiver device, neither of which
 * exists under Robolectric. install() makes CastContext.getSharedInstance answer a context whose
 * session manager, sessions and RemoteMediaClient are Mockito inline mocks that read and write the
 * receiver state kept here: the loaded queue with the receiver's own item ids, the current item,
 * repeat mode, playing and position. Every command changes that state and answers its
 * PendingResult on the main looper; refuseNext makes the receiver refuse the next one. The cast
 * options come from the app's own OptionsProvider, named in its manifest, as Cast reads them.
 */
package com.garvaro.soniq.lab.stubs

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.MediaQueue
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyBoolean
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.ArgumentMatchers.anyLong
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`

class CastReceiverStandIn private constructor(private val app: Context) : AutoCloseable {
  private val main = Handler(Looper.getMainLooper())
  private val listeners = mutableListOf<SessionManagerListener<CastSession>>()
  private val callbacks = mutableListOf<RemoteMediaClient.Callback>()
  private var session: CastSession? = null
  private var sessions = 0
  var refuseNext = false

  private val ids = mutableListOf<Int>()
  private val items = mutableListOf<MediaQueueItem>()
  private var nextItemId = 1
  private var current = -1
  private var repeat = MediaStatus.REPEAT_MODE_REPEAT_OFF
  private var playing = false
  private var position = 0L

  private val sessionManager = mock(SessionManager::class.java).also { m ->
    `when`(m.currentCastSession).thenAnswer { session }
    doAnswer { listeners += it.getArgument<SessionManagerListener<CastSession>>(0) }
      .`when`(m).addSessionManagerListener(any<SessionManagerListener<CastSession>>(), any<Class<CastSession>>())
    doAnswer { val stop = it.getArgument<Boolean>(0); main.post { end(stop) } }.`when`(m).endCurrentSession(anyBoolean())
  }
  private val options = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
    .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")
    .let { Class.forName(it!!).getDeclaredConstructor().newInstance() as OptionsProvider }.getCastOptions(app)
  private val castContext = mock(CastContext::class.java).also { c ->
    `when`(c.sessionManager).thenReturn(sessionManager)
    `when`(c.mergedSelector).thenReturn(MediaRouteSelector.Builder()
      .addControlCategory(CastMediaControlIntent.categoryForCast(options.receiverApplicationId)).build())
  }
  private val statics = mockStatic(CastContext::class.java) {
    if (it.method.returnType == CastContext::class.java) castContext else it.callRealMethod()
  }

  /** A device that the phone connects to: starts a new session, as picking it in the cast dialog does. */
  fun connect(deviceId: String, name: String) {
    val device = mock(CastDevice::class.java)
    `when`(device.deviceId).thenReturn(deviceId)
    `when`(device.friendlyName).thenReturn(name)
    val id = "session-${++sessions}"
    val s = mock(CastSession::class.java)
    `when`(s.sessionId).thenReturn(id)
    `when`(s.isConnected).thenAnswer { session === s }
    `when`(s.castDevice).thenReturn(device)
    val c = client()
    `when`(s.remoteMediaClient).thenReturn(c)
    listeners.forEach { it.onSessionStarting(s) }
    session = s
    listeners.forEach { it.onSessionStarted(s, id) }
  }

  /** Ends the current session; stopping the receiver app also drops its queue. */
  fun end(stopCasting: Boolean = true) {
    val s = session ?: return
    listeners.forEach { it.onSessionEnding(s) }
    session = null
    if (stopCasting) { ids.clear(); items.clear(); current = -1; playing = false; position = 0L }
    listeners.forEach { it.onSessionEnded(s, CommonStatusCodes.SUCCESS) }
  }

  private fun client(): RemoteMediaClient {
    val c = mock(RemoteMediaClient::class.java)
    val status = mock(MediaStatus::class.java)
    `when`(status.currentItemId).thenAnswer { ids[current] }
    `when`(status.mediaInfo).thenAnswer { items[current].media }
    val queue = mock(MediaQueue::class.java)
    `when`(queue.itemIds).thenAnswer { ids.toIntArray() }
    `when`(queue.indexOfItemWithId(anyInt())).thenAnswer { ids.indexOf(it.getArgument<Int>(0)) }
    `when`(c.mediaStatus).thenAnswer { status.takeIf { current >= 0 } }
    `when`(c.mediaQueue).thenReturn(queue)
    `when`(c.isPlaying).thenAnswer { playing }
    `when`(c.approximateStreamPosition).thenAnswer { position }
    `when`(c.streamDuration).thenAnswer { if (current >= 0) items[current].media!!.streamDuration else 0L }
    doAnswer { callbacks += it.getArgument<RemoteMediaClient.Callback>(0) }.`when`(c).registerCallback(any())
    doAnswer { callbacks -= it.getArgument<RemoteMediaClient.Callback>(0) }.`when`(c).unregisterCallback(any())
    `when`(c.play()).thenAnswer { answer { current >= 0 && run { playing = true; true } } }
    `when`(c.pause()).thenAnswer { answer { current >= 0 && run { playing = false; true } } }
    `when`(c.seek(any(MediaSeekOptions::class.java))).thenAnswer {
      answer { current >= 0 && run { position = it.getArgument<MediaSeekOptions>(0).position; true } }
    }
    `when`(c.queueLoad(any(), anyInt(), anyInt(), anyLong(), any())).thenAnswer {
      val loaded = it.getArgument<Array<MediaQueueItem>>(0)
      answer {
        items.clear(); items += loaded
        ids.clear(); loaded.forEach { ids += nextItemId++ }
        repeat = it.getArgument(2)
        jump(it.getArgument(1)) && run { position = it.getArgument(3); true }
      }
    }
    `when`(c.queueNext(any())).thenAnswer { answer { move(1) } }
    `when`(c.queuePrev(any())).thenAnswer { answer { move(-1) } }
    `when`(c.queueJumpToItem(anyInt(), any())).thenAnswer { answer { jump(ids.indexOf(it.getArgument<Int>(0))) } }
    `when`(c.queueSetRepeatMode(anyInt(), any())).thenAnswer { answer { current >= 0 && run { repeat = it.getArgument(0); true } } }
    return c
  }

  private fun jump(index: Int): Boolean {
    if (index !in ids.indices) return false
    current = index
    position = 0L
    playing = items[index].autoplay
    return true
  }

  /** Past either end the queue wraps only when it repeats all. */
  private fun move(step: Int): Boolean {
    if (current < 0) return false
    val index = current + step
    return jump(if (repeat == MediaStatus.REPEAT_MODE_REPEAT_ALL) (index + ids.size) % ids.size else index)
  }

  /** Applies a command at once, tells the media callbacks, and answers on the main looper. */
  private fun answer(command: () -> Boolean): PendingResult<MediaChannelResult> {
    val item = ids.getOrNull(current)
    val ok = !refuseNext && command()
    refuseNext = false
    if (ok) callbacks.toList().forEach { it.onStatusUpdated(); if (ids.getOrNull(current) != item) it.onMetadataUpdated() }
    val result = mock(MediaChannelResult::class.java)
    `when`(result.status).thenReturn(Status(if (ok) CommonStatusCodes.SUCCESS else CommonStatusCodes.ERROR))
    @Suppress("UNCHECKED_CAST")
    val pending = mock(PendingResult::class.java) as PendingResult<MediaChannelResult>
    doAnswer { main.post { it.getArgument<ResultCallback<MediaChannelResult>>(0).onResult(result) } }
      .`when`(pending).setResultCallback(any())
    return pending
  }

  override fun close() = statics.close()

  companion object {
    /** Call before the activity is created, on the thread that creates it. */
    fun install(app: Context) = CastReceiverStandIn(app)
  }
}
