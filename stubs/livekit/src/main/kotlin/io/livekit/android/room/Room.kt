/*
 * Stand-in for LiveKit's Room (the real SDK needs WebRTC native libraries and a media server, see
 * stubs/livekit/README.md). Rooms live in memory in this process, keyed by the token's video.room:
 * connecting checks the token as the backend signs it (HS256 with the System property
 * livekit.secret, default "livelearn-stand-in-secret") and joins the room's other participants,
 * who then see each other and each other's publications and data. The server URL is not used.
 */
package io.livekit.android.room

import androidx.compose.runtime.mutableStateMapOf
import io.livekit.android.events.EventBus
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class Room internal constructor() {
    val localParticipant = LocalParticipant(this)

    private val remotes = mutableStateMapOf<Participant.Identity, Participant>()

    /**
     * The other participants of the room, by identity; read in composition, it redraws on joins and
     * leaves.
     */
    val remoteParticipants: Map<Participant.Identity, Participant> get() = remotes

    /**
     * Each collector that starts gets the local quality first, as a server would report it.
     */
    val events = EventBus<RoomEvent> { emit(RoomEvent.ConnectionQualityChanged(this@Room, localParticipant, ConnectionQuality.EXCELLENT)) }

    private var roomName: String? = null

    /**
     * Checks [token] and joins its room; a bad or expired token throws.
     */
    internal fun connect(url: String, token: String) {
        val claims = verify(token)
        val identity = Participant.Identity(claims.getString("sub"))
        localParticipant.identity = identity
        localParticipant.name = claims.optString("name").ifBlank { identity.value }
        val name = claims.getJSONObject("video").getString("room")
        synchronized(rooms) {
            val members = rooms.getOrPut(name) { mutableListOf() }
            members.forEach { other ->
                other.remotes[identity] = localParticipant
                other.localParticipant.identity?.let { remotes[it] = other.localParticipant }
            }
            members += this
        }
        roomName = name
    }

    /**
     * Leaves the room; the others stop seeing this participant.
     */
    internal fun disconnect() {
        val name = roomName ?: return
        roomName = null
        synchronized(rooms) {
            val members = rooms[name] ?: return
            members.remove(this)
            localParticipant.identity?.let { identity -> members.forEach { it.remotes.remove(identity) } }
            if (members.isEmpty()) rooms.remove(name)
        }
    }

    internal fun sendData(data: ByteArray) {
        val others = synchronized(rooms) { rooms[roomName].orEmpty().filter { it !== this } }
        others.forEach { it.events.flow.tryEmit(RoomEvent.DataReceived(it, data)) }
    }

    private companion object {
        val rooms = mutableMapOf<String, MutableList<Room>>()

        /**
         * Returns the token's payload when its HS256 signature matches and it has not expired.
         */
        fun verify(token: String): JSONObject {
            val parts = token.split(".")
            if (parts.size != 3) throw IllegalArgumentException("Invalid access token")
            val secret = System.getProperty("livekit.secret") ?: "livelearn-stand-in-secret"
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            val signature = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal("${parts[0]}.${parts[1]}".toByteArray()))
            if (signature != parts[2]) throw IllegalArgumentException("Invalid access token signature")
            val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
            if (claims.optLong("exp") * 1000 < System.currentTimeMillis()) throw IllegalArgumentException("Access token expired")
            return claims
        }
    }
}
