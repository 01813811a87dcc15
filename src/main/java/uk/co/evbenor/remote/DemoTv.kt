package uk.co.evbenor.remote

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The pretend TV of the demo. It answers ControlyLink's requests for DEMO_ADDRESS from demoLists,
 * seeing only the URL and method, and acknowledges everything else it is asked.
 */
class DemoTv {
    fun send(url: String, method: String): Reply =
        when (url.removePrefix(DEMO_ADDRESS)) {
            "/api/phone/connect" -> Reply(200, OK, "session=${DEMO_DEVICE.key}; Path=/")
            "/api/phone/shortcuts" -> Reply(200, json.encodeToString(Shortcuts.serializer(), demoLists))
            "/api/phone/screen" -> Reply(
                200,
                buildJsonObject { put("why", "A paired TV or PC shows its screen here. The demo has none.") }.toString(),
            )
            "/api/phone/recordings" ->
                if (method == "GET") Reply(200, json.encodeToString(Recordings.serializer(), Recordings())) else Reply(200, OK)
            else -> Reply(200, OK)
        }

    private companion object {
        const val OK = "{\"ok\":true}"
    }
}
