/*
 * Connects a Flutter app to Google Cast. A method channel takes playback and queue commands from
 * Dart, an event channel streams state snapshots back, and a platform view supplies the cast
 * button. The listener's settling events run update, which resets track bookkeeping when the
 * session id changes and moves the media callback to the current RemoteMediaClient. Every state
 * change and every confirmed command ends in publish, which pushes a fresh snapshot from the main
 * looper. trackId and queueTrackIds map the receiver's queue position back to the Dart-side track
 * ids, because the receiver only knows its own item ids.
 */
package com.garvaro.soniq.lab

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * All wiring happens in init, so constructing the bridge is what registers its channels, session
 * listener and view factory with the engine.
 */
class SoniqCastBridge(
  private val activity: MainActivity,
  engine: FlutterEngine,
) {
  private val method = MethodChannel(engine.dartExecutor.binaryMessenger, "com.garvaro.soniq.lab/cast")
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Set only while Dart listens on the event channel; while null, publish sends nothing.
   */
  private var sink: EventChannel.EventSink? = null
  internal var cast: CastContext? = null
  /**
   * Id of the queue's start item, used by snapshot when the receiver's current index does not fall
   * inside queueTrackIds; cleared whenever the session id changes.
   */
  internal var trackId: String? = null
  /**
   * Dart track ids in the same order as the loaded queue items, so a receiver queue position
   * indexes straight into this list.
   */
  internal var queueTrackIds: List<String> = emptyList()
  /**
   * The client that mediaCallback is registered on; update compares it by identity so the callback
   * moves with the client and is not registered twice.
   */
  private var observed: RemoteMediaClient? = null
  /**
   * Last seen session id; a different value means a different session, which invalidates trackId
   * and queueTrackIds.
   */
  private var sessionId: String? = null

  /**
   * Transitional events (starting, ending, resuming) only publish, while events that settle a
   * session run update so bookkeeping and the media callback follow the current session.
   */
  private val listener = object : SessionManagerListener<CastSession> {
    override fun onSessionStarting(session: CastSession) = publish()
    override fun onSessionStarted(session: CastSession, sessionId: String) = update()
    override fun onSessionStartFailed(session: CastSession, error: Int) = update()
    override fun onSessionEnding(session: CastSession) = publish()
    override fun onSessionEnded(session: CastSession, error: Int) = update()
    override fun onSessionResuming(session: CastSession, sessionId: String) = publish()
    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = update()
    override fun onSessionResumeFailed(session: CastSession, error: Int) = update()
    override fun onSessionSuspended(session: CastSession, reason: Int) = update()
  }
  /**
   * Receiver status and metadata changes push a snapshot, so Dart sees playing state, position and
   * the current item without polling.
   */
  private val mediaCallback = object : RemoteMediaClient.Callback() {
    override fun onStatusUpdated() = publish()
    override fun onMetadataUpdated() = publish()
  }

  init {
    // Cast is only set up for staging builds.
    if (activity.packageName.endsWith(".staging")) runCatching {
      cast = CastContext.getSharedInstance(activity)
      cast?.sessionManager?.addSessionManagerListener(listener, CastSession::class.java)
      // Picks up a session that already exists before any listener event arrives.
      update()
    }.onFailure { cast = null }
    EventChannel(engine.dartExecutor.binaryMessenger, "com.garvaro.soniq.lab/cast/events")
      .setStreamHandler(object : EventChannel.StreamHandler {
        // Sends the current state at once, so a new listener does not wait for the next change.
        override fun onListen(args: Any?, events: EventChannel.EventSink) { sink = events; publish() }
        override fun onCancel(args: Any?) { sink = null }
      })
    method.setMethodCallHandler { call, result ->
      runCatching {
        when (call.method) {
          "snapshot" -> result.success(snapshot())
          "play", "pause", "seek" -> {
            // Without a connected session this replies NO_CAST and returns from the handler lambda
            // before any request is sent.
            val client = active()?.remoteMediaClient ?: return@setMethodCallHandler result.error("NO_CAST", "Cast saknas", null)
            val request = when (call.method) {
              "play" -> client.play()
              "pause" -> client.pause()
              else -> client.seek(MediaSeekOptions.Builder().setPosition((call.argument<Number>("positionMs")?.toLong() ?: 0L).coerceAtLeast(0L)).build())
            }
            // Dart gets its reply only when the receiver answers; on success a snapshot is
            // published before the reply.
            request.setResultCallback(object : ResultCallback<RemoteMediaClient.MediaChannelResult> {
              override fun onResult(it: RemoteMediaClient.MediaChannelResult) {
                if (it.status.isSuccess) { publish(); result.success(null) }
                else result.error("CONTROL_FAILED", "Cast kunde inte styras", null)
              }
            })
          }
          "endSession" -> {
            // Passing true also stops the receiver app; the reply does not wait for the session to
            // end, and onSessionEnded later publishes the disconnected state.
            cast?.sessionManager?.endCurrentSession(true)
            result.success(null)
          }
          "queueLoad" -> {
            val session = active()
            val client = session?.remoteMediaClient
            val items = call.argument<List<Map<String, Any?>>>("items") ?: emptyList()
            val startIndex = call.argument<Number>("startIndex")?.toInt() ?: 0
            if (session == null || client == null) return@setMethodCallHandler result.error("NO_CAST", "Chromecast saknas", null)
            // The queue must have 1 to 150 items and startIndex must point into it; for example, 3
            // items with startIndex 3 is rejected.
            if (items.isEmpty() || items.size > 150 || startIndex !in items.indices) return@setMethodCallHandler result.error("INVALID_QUEUE", "Ogiltig Chromecast-kö", null)
            val queueItems = items.map { item ->
              val url = item["url"] as? String ?: ""
              val title = item["title"] as? String ?: ""
              val itemTrackId = item["trackId"] as? String ?: ""
              val mime = item["mimeType"] as? String ?: ""
              // A failing require throws, and the outer runCatching turns that into the
              // CAST_UNAVAILABLE reply, so one bad item rejects the whole queue.
              require(validReceiverUrl(url) && title.isNotBlank() && itemTrackId.isNotBlank() && (mime == "audio/mpeg" || mime == "video/mp4")) { "invalid Cast media item" }
              // The MIME type picks the metadata kind: video/mp4 gives a movie, audio/mpeg a music
              // track.
              val metadata = MediaMetadata(if (mime == "video/mp4") MediaMetadata.MEDIA_TYPE_MOVIE else MediaMetadata.MEDIA_TYPE_MUSIC_TRACK)
              metadata.putString(MediaMetadata.KEY_TITLE, title)
              metadata.putString(MediaMetadata.KEY_ARTIST, item["artist"] as? String ?: "")
              metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, item["album"] as? String ?: "")
              val media = MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mime)
                .setMetadata(metadata)
                .build()
              // With autoplay set, the receiver advances to the next item on its own.
              MediaQueueItem.Builder(media).setAutoplay(true).build()
            }.toTypedArray()
            val repeatMode = when (call.argument<String>("repeatMode")) {
              "all" -> MediaStatus.REPEAT_MODE_REPEAT_ALL
              "one" -> MediaStatus.REPEAT_MODE_REPEAT_SINGLE
              else -> MediaStatus.REPEAT_MODE_REPEAT_OFF
            }
            // This cast cannot fail, because every item passed the non-blank trackId check above.
            val trackIds = items.map { it["trackId"] as String }
            // Start offset within the item at startIndex; a missing value gives 0 and a negative
            // one is clamped to 0.
            val playbackPositionMs = (call.argument<Number>("positionMs")?.toLong() ?: 0L).coerceAtLeast(0L)
            client.queueLoad(queueItems, startIndex, repeatMode, playbackPositionMs, null)
              .setResultCallback(object : ResultCallback<RemoteMediaClient.MediaChannelResult> {
                override fun onResult(it: RemoteMediaClient.MediaChannelResult) {
                  // If the session changed while loading, the answer belongs to an older session,
                  // so it is reported as a failure and the bookkeeping is left untouched.
                  if (!it.status.isSuccess || active() != session) return result.error("QUEUE_LOAD_FAILED", "Chromecast kunde inte ladda kön", null)
                  queueTrackIds = trackIds
                  // For example, trackIds [a, b, c] with startIndex 1 sets trackId to b.
                  trackId = trackIds[startIndex]
                  publish()
                  result.success(null)
                }
              })
          }
          "queueJump", "queueNext", "queueRepeat", "queuePrevious" -> {
            val client = active()?.remoteMediaClient ?: return@setMethodCallHandler result.error("NO_CAST", "Cast saknas", null)
            val request = when (call.method) {
              "queueNext" -> client.queueNext(null)
              "queuePrevious" -> client.queuePrev(null)
              "queueRepeat" -> client.queueSetRepeatMode(when (call.argument<String>("mode")) {
                "all" -> MediaStatus.REPEAT_MODE_REPEAT_ALL
                "one" -> MediaStatus.REPEAT_MODE_REPEAT_SINGLE
                else -> MediaStatus.REPEAT_MODE_REPEAT_OFF
              }, null)
              else -> {
                // Dart sends a position in the receiver's queue, which is mapped to the receiver's
                // own item id; for example, ids [17, 18, 19] with index 2 jumps to item 19.
                val index = call.argument<Number>("index")?.toInt() ?: -1
                // With no media queue the array is empty, so every index fails with INVALID_INDEX.
                val ids = client.mediaQueue?.itemIds ?: IntArray(0)
                if (index !in ids.indices) return@setMethodCallHandler result.error("INVALID_INDEX", "Låten saknas i Cast-kön", null)
                client.queueJumpToItem(ids[index], null)
              }
            }
            // As with play and pause, the reply waits for the receiver and publishes only on
            // success.
            request.setResultCallback(object : ResultCallback<RemoteMediaClient.MediaChannelResult> {
              override fun onResult(it: RemoteMediaClient.MediaChannelResult) {
                if (!it.status.isSuccess) return result.error("QUEUE_CONTROL_FAILED", "Chromecast-kön kunde inte styras", null)
                publish()
                result.success(null)
              }
            })
          }
          else -> result.notImplemented()
        }
      }.onFailure { result.error("CAST_UNAVAILABLE", "Cast SDK saknas", null) }
    }
    // Dart embeds the native button through this view type id.
    engine.platformViewsController.registry.registerViewFactory(
      "com.garvaro.soniq.lab/cast_button",
      object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
        override fun create(context: Context, viewId: Int, args: Any?) = object : PlatformView {
          // Without a CastContext, or if setup throws, the button is INVISIBLE and so keeps its
          // space in the layout.
          private val button = MediaRouteButton(context).apply {
            runCatching { if (cast != null) CastButtonFactory.setUpMediaRouteButton(context, this) else visibility = View.INVISIBLE }
              .onFailure { visibility = View.INVISIBLE }
          }
          override fun getView() = button
          override fun dispose() = Unit
        }
      },
    )
  }

  /**
   * A session that exists but is not connected counts as no session for every command and
   * snapshot.
   */
  internal fun active() = cast?.sessionManager?.currentCastSession?.takeIf { it.isConnected }

  private fun update() {
    val session = active()
    val id = session?.sessionId
    // Both null to "abc" on connect and "abc" to null on end clear the track bookkeeping.
    if (sessionId != id) {
      sessionId = id
      trackId = null
      queueTrackIds = emptyList()
    }
    val client = active()?.remoteMediaClient
    // Unregisters from the old client before registering on the new one, so callbacks from an old
    // client stop arriving.
    if (observed !== client) {
      observed?.unregisterCallback(mediaCallback)
      observed = client
      client?.registerCallback(mediaCallback)
    }
    publish()
  }

  private fun snapshot(): Map<String, Any> {
    val session = active()
    val client = session?.remoteMediaClient
    // The receiver's current item id is turned into its position in the media queue; with no
    // status, no queue or an unknown id the result is -1.
    val queueIndex = client?.mediaStatus?.let { client.mediaQueue?.indexOfItemWithId(it.currentItemId) } ?: -1
    val currentTrackId = when {
      // For example, queueTrackIds [a, b, c] with queueIndex 2 gives c; with index -1 or 5 the
      // value falls back to trackId, then to an empty string.
      queueIndex in queueTrackIds.indices -> queueTrackIds[queueIndex]
      else -> trackId ?: ""
    }
    // Every key is always present, with empty strings, false, 0 or -1 as defaults, so Dart sees
    // the same shape with or without a session.
    return mapOf(
      "connected" to (session != null),
      "sessionId" to (session?.sessionId ?: ""),
      "deviceId" to (session?.castDevice?.deviceId ?: ""),
      "deviceName" to (session?.castDevice?.friendlyName ?: ""),
      "playing" to (client?.isPlaying ?: false),
      "hasMedia" to (client?.mediaStatus?.mediaInfo != null),
      "positionMs" to (client?.approximateStreamPosition ?: 0L),
      "durationMs" to (client?.streamDuration ?: 0L),
      "loadedTrackId" to currentTrackId,
      "queueIndex" to queueIndex,
    )
  }

  internal fun publish() {
    // Posting to the main looper means the sink is only used there, and the snapshot is built when
    // the post runs, not when publish is called; any exception is dropped.
    handler.post { runCatching { sink?.success(snapshot()) } }
  }

  // Only plain HTTPS media URLs on the receiver host are accepted.
  private fun validReceiverUrl(value: String): Boolean {
    // Every part must match: https only, the fixed host, port absent or 443, and no user info,
    // query or fragment.
    val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return false
    return uri.scheme == "https" &&
      uri.host == "cast-media.example" &&
      (uri.port == -1 || uri.port == 443) &&
      uri.userInfo == null &&
      uri.query == null &&
      uri.fragment == null &&
      CAST_MEDIA_PATH.matches(uri.path.orEmpty())
  }

  private companion object {
    /**
     * The path must be exactly this prefix followed by 64 lowercase hex characters, so uppercase
     * hex or a trailing slash fails.
     */
    val CAST_MEDIA_PATH = Regex("^/api/v1/cast/media/[0-9a-f]{64}$")
  }
}
