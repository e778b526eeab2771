package com.garvaro.soniq.lab

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/**
 * The start, not a test (the normal test run leaves it out): runs the app under Robolectric in the
 * build that -Dbuild names (staging or production) and plays the Dart side from the script file in
 * -Dscript, printing one line per reply and per event. The line format is in the README.
 */
@RunWith(BuildRunner::class)
class Start {
  @Test fun run() {
    val dart = Dart()
    println("started ${dart.activity.packageName}")
    File(System.getProperty("script")).forEachLine { line ->
      val w = line.trim().split(Regex("\\s+"), limit = 4)
      if (w[0].isEmpty() || w[0].startsWith("#")) return@forEachLine
      println("> ${line.trim()}")
      when (w[0]) {
        "call" -> println("reply: ${JSONObject.wrap(dart.call(w[1], w[2], w.getOrNull(3)?.let { plain(JSONObject(it)) }))}")
        "listen" -> dart.listen(w[1])
        "cancel" -> dart.cancel(w[1])
        "view" -> dart.view(w[1]).let { println("view: ${it.javaClass.name} ${mapOf(0 to "VISIBLE", 4 to "INVISIBLE", 8 to "GONE")[it.visibility]}") }
        "add" -> dart.add(w[1], w[2].toInt(), w.getOrNull(3))
        "remove" -> dart.remove(w[1].toInt())
        "route" -> dart.route(w[1], w.drop(2).joinToString(" "))
        // Production has no Cast receiver, so these change nothing there.
        "connect" -> dart.receiver?.connect(w[1], w.drop(2).joinToString(" "))
        "end" -> dart.receiver?.end()
        "refuse" -> dart.receiver?.refuseNext = true
        else -> println("unknown line")
      }
      dart.idle()
      dart.events.forEach { (channel, event) -> println("event $channel: ${JSONObject.wrap(event)}") }
      dart.events.clear()
    }
  }

  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
