package uk.co.evbenor.remote

/** The UDP port RetroArch's network controller listens on. */
const val RETRO_PORT = 55400

/** How many players can be controlled. */
const val RETRO_PLAYERS = 4

/** RetroArch device ids for the joypad and the analog sticks. */
internal const val JOYPAD = 1
private const val ANALOG = 5

internal const val STICK_PUSHED = 0.5f

/** The sixteen joypad buttons. */
private val buttonControls: List<RetroControl> = List(16) { RetroControl(JOYPAD, 0, it) }

internal val stickControls = listOf(
    RetroControl(ANALOG, 0, 0), // left: x
    RetroControl(ANALOG, 0, 1), //       y
    RetroControl(ANALOG, 1, 0), // right: x
    RetroControl(ANALOG, 1, 1), //        y
)

/** Every control the phone can send: the buttons, then the stick axes. */
val retroControls: List<RetroControl> = buttonControls + stickControls

/**
 * One packet to RetroArch: player, device, index and id as four little-endian
 * 32-bit integers, then the value in sixteen bits, twenty bytes in all.
 */
fun retroPacket(player: Int, control: RetroControl, value: Int): ByteArray {
    val packet = ByteArray(20)
    // Players are numbered from 1 here and from 0 on the wire. Each integer goes low byte first,
    // so an id of 3 becomes 03 00 00 00.
    listOf(player - 1, control.device, control.index, control.id).forEachIndexed { col, n ->
        repeat(4) { packet[col * 4 + it] = (n ushr (8 * it)).toByte() }
    }
    // Only the low sixteen bits are sent, low byte first; a value of -1 becomes FF FF. Bytes 18
    // and 19 stay zero.
    packet[16] = value.toByte()
    packet[17] = (value ushr 8).toByte()
    return packet
}

/**
 * The typed dotted IPv4 address, tidied, if it is a home network address;
 * null otherwise.
 */
fun retroHost(typed: String): String? =
    typed.trim().split('.')
        .takeIf {
            it.size == 4 && it.all { p ->
                p.isNotEmpty() && p.length <= 3 && p.all { c -> c in '0'..'9' } && p.toInt() <= 255
            }
        }
        ?.joinToString(".") { it.toInt().toString() }
        ?.takeIf(::isHomeHost)

/** The RetroArch host for a paired address, or empty if there is none. */
fun pairedRetroHost(address: String): String = retroHost(hostOf(address)).orEmpty()
