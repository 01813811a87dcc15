/*
 * Picks between two ways of acting as a game controller and draws the setup and play screens for
 * each. When the phone can act as a Bluetooth gamepad and the other way has not been chosen,
 * BluetoothController starts it and shows setup text until a host connects. It then draws PlayPad
 * and sends a full report built from PadState on every input. Otherwise RetroController keeps a
 * RetroTarget in state: RetroSetup checks the typed address and port and creates the target, and
 * RetroPlaying opens a RetroSession for it and sends each changed RetroState. Both play screens
 * use WholeScreen, and each PadSpot maps to a different button number per way, through bluetooth()
 * or retro().
 */
package uk.co.evbenor.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val letTheTvOrPcFindThisPhone: @Composable RowScope.() -> Unit = { Text("Let the TV or PC find this phone") }

private val tryAgainText: @Composable RowScope.() -> Unit = { Text("Try again") }

private val ipAddressLabel: @Composable () -> Unit = { Text("IP address of the TV or PC") }

private val portLabel: @Composable () -> Unit = { Text("Port (usually 55400)") }

private val showControllerText: @Composable RowScope.() -> Unit = { Text("Show the controller") }

private val closeGameText: @Composable RowScope.() -> Unit = { Text("Close game") }

private val keepPlayingText: @Composable RowScope.() -> Unit = { Text("Keep playing") }

private val closeGameTitle: @Composable () -> Unit = { Text("Close the game?") }

private val closeGameMessage: @Composable () -> Unit = {
    Text("You'll go back to Controly to choose another. Save first if the game needs it.")
}

// A game controller over Bluetooth, or the same controls sent to RetroArch on the
// TV or PC.
@Composable
fun ControllerScreen(remote: Remote, leave: () -> Unit) {
    // Remembered so the platform is asked only once per entry to this screen. A null result means
    // the phone can't act as a Bluetooth gamepad, so only the other way is shown, with
    // noGamepadWhy in place of the choice.
    val gamepad = remember { remote.platform.gamepad() }
    // The Bluetooth way is used unless the saved settings say the other was chosen. Ways gets
    // false here and true below, so the highlighted choice matches the screen shown, and either
    // tap goes through keepController.
    if (gamepad != null && !remote.saved.retroChosen) {
        BluetoothController(remote, gamepad, leave) {
            Ways(false) { remote.keepController(it) }
        }
    } else {
        RetroController(remote) {
            if (gamepad != null) Ways(true) { remote.keepController(it) }
            else Note(remote.platform.noGamepadWhy)
        }
    }
}

/** Marks the pad as showing and switches the screen to the controller while in view. */
@Composable private fun WholeScreen(remote: Remote) {
    // Keyed on Unit, so padShowing and the platform's controller mode are set once when a play
    // screen enters composition and undone through leavePad only when it leaves, not on every
    // recomposition.
    DisposableEffect(Unit) {
        remote.padShowing = true
        remote.platform.controllerScreen(true)
        onDispose(remote::leavePad)
    }
}

/**
 * Two equal-width choices. retro true marks the second as selected, and a tap always reports false
 * for the first and true for the second, whichever is selected now.
 */
@Composable private fun Ways(retro: Boolean, onSelect: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Choice("Bluetooth", !retro, Modifier.weight(1f)) { onSelect(false) }
        Choice("RetroArch", retro, Modifier.weight(1f)) { onSelect(true) }
    }
}

@Composable
private fun Choice(text: String, on: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The same shape clips the fill and draws the border, so the outline follows the rounded
    // corners; the radio role lets accessibility services announce it as one of a set of choices.
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier.height(44.dp).clip(shape).background(if (on) accent else panel)
            .border(1.dp, Color.White.copy(alpha = .18f), shape)
            .selectable(selected = on, role = Role.RadioButton, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 15.sp, maxLines = 1) }
}

@Composable
private fun BluetoothController(
    remote: Remote, gamepad: Gamepad, leave: () -> Unit, content: @Composable () -> Unit,
) {
    // status drives the whole screen: an empty connectedTo shows the setup text, a non-empty one
    // shows the pad. It is written only by the callbacks handed to gamepad.start.
    var status by remember { mutableStateOf(GamepadStatus("Getting ready...")) }
    // Holds every control at once. Each input replaces it with an updated copy and sends the full
    // report, so a change to one control never drops another that is still held.
    var pad by remember { mutableStateOf(PadState()) }
    // Keyed on the remembered gamepad, so it starts once and is released when this screen leaves
    // composition, whether setup or the pad is showing.
    DisposableEffect(gamepad) {
        gamepad.start { status = it }
        onDispose { gamepad.release() }
    }
    if (status.connectedTo.isNotEmpty()) {
        WholeScreen(remote)
        // Each wiring callback updates only its own fields of pad before sending. The direction
        // callback copies the four directions one by one, and back leaves the whole controller
        // screen rather than returning to setup.
        PlayPad(
            PadWiring(
                button = { spot, down ->
                    val bit = spot.bluetooth()
                    pad = pad.copy(buttons = if (down) pad.buttons + bit else pad.buttons - bit)
                    gamepad.send(pad.report())
                },
                direction = { ways ->
                    pad = pad.copy(up = ways.up, down = ways.down, left = ways.left, right = ways.right)
                    gamepad.send(pad.report())
                },
                leftStick = { x, y -> pad = pad.copy(leftX = x, leftY = y); gamepad.send(pad.report()) },
                rightStick = { x, y -> pad = pad.copy(rightX = x, rightY = y); gamepad.send(pad.report()) },
                back = leave,
                faceLetter = {
                    when (it) {
                        PadSpot.FACE_BOTTOM -> "A"
                        PadSpot.FACE_RIGHT -> "B"
                        PadSpot.FACE_LEFT -> "X"
                        else -> "Y"
                    }
                },
            ),
        )
        // Returning here keeps the setup text below from being drawn as well as the pad.
        return
    }

    Scrolling {
        content()
        Note(status.words)
        if (!status.ready) {
            // Retrying calls start again with the same status callback; from then on the screen
            // follows whatever it reports.
            TextButton({ gamepad.start { status = it } }) { Text("Try again") }
            // Until status is ready, the visibility button and the paired devices are not offered.
            return@Scrolling
        }
        Note("The first time: tap the button below, then on the TV open its Bluetooth settings and add an accessory. On a PC, add a Bluetooth device.")
        Note("The controller appears once the TV or PC is connected. You can turn the phone sideways to play.")
        Button(
            onClick = { gamepad.makeVisible() },
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { Text("Make this phone a controller") }
        // Devices already paired, each with its own connect button.
        for ((address, name) in status.paired) {
            // Each paired entry supplies the address to connect to, and the name is used only in
            // the label; an empty paired list draws no buttons.
            TextButton({ gamepad.connect(address) }) { Text("Connect to $name") }
        }
    }
}

/**
 * Maps each spot to its PadButton constant for the Bluetooth report. With no else branch, a new
 * PadSpot value stops this from compiling until it is mapped here and in retro().
 */
private fun PadSpot.bluetooth(): Int = when (this) {
    PadSpot.FACE_BOTTOM -> PadButton.A
    PadSpot.FACE_RIGHT -> PadButton.B
    PadSpot.FACE_LEFT -> PadButton.X
    PadSpot.FACE_TOP -> PadButton.Y
    PadSpot.L1 -> PadButton.L1
    PadSpot.R1 -> PadButton.R1
    PadSpot.L2 -> PadButton.L2
    PadSpot.R2 -> PadButton.R2
    PadSpot.SELECT -> PadButton.SELECT
    PadSpot.START -> PadButton.START
    PadSpot.L3 -> PadButton.L3
    PadSpot.R3 -> PadButton.R3
}

// RetroArch's button numbers. The face buttons follow a SNES pad: the bottom one is B.
private fun PadSpot.retro(): Int = when (this) {
    PadSpot.FACE_BOTTOM -> 0
    PadSpot.FACE_RIGHT -> 8
    PadSpot.FACE_LEFT -> 1
    PadSpot.FACE_TOP -> 9
    PadSpot.L1 -> 10
    PadSpot.R1 -> 11
    PadSpot.L2 -> 12
    PadSpot.R2 -> 13
    PadSpot.SELECT -> 2
    PadSpot.START -> 3
    PadSpot.L3 -> 14
    PadSpot.R3 -> 15
}

@Composable
private fun RetroController(remote: Remote, content: @Composable () -> Unit) {
    // A null target means setup is showing. Setting it switches to play, and back from play clears
    // it again.
    var target by remember { mutableStateOf<RetroTarget?>(null) }
    // Copied to a local val so the null check can smart-cast it, which a delegated var doesn't
    // allow.
    val chosen = target
    if (chosen == null) {
        RetroSetup(remote, content) { target = it }
    } else {
        RetroPlaying(remote, chosen) { target = null }
    }
}

@Composable
private fun RetroSetup(
    remote: Remote, content: @Composable () -> Unit, onTarget: (RetroTarget) -> Unit,
) {
    // Starts from the saved address, then from the one derived from the paired device, then from a
    // sample in demo mode; failing all three, the field starts empty.
    var host by remember {
        mutableStateOf(
            remote.saved.retroHost
                .ifEmpty { pairedRetroHost(remote.device?.address.orEmpty()) }
                .ifEmpty { if (remote.demo) "192.168.0.20" else "" },
        )
    }
    // Clamped so an out-of-range saved player still selects one of the shown choices; a saved 0
    // becomes player 1.
    var player by remember { mutableStateOf(remote.saved.retroPlayer.coerceIn(1, RETRO_PLAYERS)) }
    // Kept as text so the field can be empty or half typed; it is parsed only when the button is
    // pressed.
    var port by remember { mutableStateOf(remote.saved.retroPort.toString()) }
    var stickAsPad by remember { mutableStateOf(remote.saved.retroStick) }
    // Empty means no error line is shown; any edit to the address or port clears it.
    var problem by remember { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current

    Scrolling {
        content()
        Note(
            "Play games in RetroArch, on a TV or PC on your home Wi-Fi, with this phone. " +
                "It works only in RetroArch: it doesn't control other games or Controly.",
        )

        Heading("Set up RetroArch first")
        Note(
            "In RetroArch, open Settings, then Network. Turn on Network RetroPad, and turn " +
                "it on for the player you choose below. Then close RetroArch, open it again " +
                "and start your game. If Windows asks whether to let RetroArch use the " +
                "network, allow it.",
        )
        Note(
            "On a Windows PC, RetroArch 1.22.2 and earlier may let go of a held button " +
                "straight away, so you can't hold a direction. A newer RetroArch is needed " +
                "for that.",
        )
        Note(
            "If RetroArch has no Network RetroPad setting, that copy of it was made without " +
                "it, and can't be used with this.",
        )

        Heading("Send to")
        OutlinedTextField(
            value = host,
            onValueChange = { host = it.take(15); problem = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("TV or PC address") },
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (p in 1..RETRO_PLAYERS) {
                Choice("Player $p", player == p, Modifier.weight(1f)) { player = p }
            }
        }
        OutlinedTextField(
            value = port,
            onValueChange = { port = it.filter(Char::isDigit).take(5); problem = "" },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Port") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Row(
            Modifier.fillMaxWidth().toggleable(stickAsPad, role = Role.Switch) {
                stickAsPad = it
            },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "The left stick also works as the D-pad",
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 15.sp,
            )
            Switch(stickAsPad, onCheckedChange = null)
        }
        Note(
            "Leave this on for consoles that had no stick, such as the Mega Drive. If an N64 " +
                "game does two things at once, turn it off.",
        )
        if (problem.isNotEmpty()) Text(problem, color = Color.White, fontSize = 15.sp)

        Button(
            onClick = {
                val clean = retroHost(host)
                val number = port.toIntOrNull()
                when {
                    clean == null ->
                        problem = "Type the TV's or PC's address on your home network: four numbers with dots, such as 192.168.0.20."
                    number == null || number !in 1024..65532 ->
                        problem = "That port number isn't right. RetroArch normally uses 55400."
                    else -> {
                        // Hidden before leaving setup so the keyboard doesn't stay over the pad.
                        keyboard?.hide()
                        remote.keepRetro(clean, player, number, stickAsPad)
                        // The port sent to adds the player offset to the typed one: 55400 as
                        // player 2 sends to 55401, while keepRetro saves the typed 55400 and the
                        // player separately.
                        onTarget(RetroTarget(clean, player, number + player - 1, stickAsPad))
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { Text("Open the controller") }

        Note(
            "What you press goes over your home Wi-Fi without encryption. RetroArch doesn't " +
                "check who is sending, so while Network RetroPad is on, anyone on your " +
                "network could press its buttons. Turn it off when you've finished.",
        )
    }
}

@Composable
private fun RetroPlaying(remote: Remote, target: RetroTarget, onBack: () -> Unit) {
    // Back returns to the setup.
    OnBack(onBack)
    WholeScreen(remote)
    // Text from the session's trouble callback, shown across the bottom of the pad; it stays until
    // a newer message replaces it.
    var words by remember { mutableStateOf("") }
    // True while the Home confirmation dialog is open.
    var asking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // One session per target; a new target builds a new session and the effect below stops the old
    // one. The trouble callback writes words through the screen's coroutine scope, not directly.
    val session = remember(target) {
        RetroSession(
            open = { remote.datagrams(target.host, target.port) },
            player = target.player,
            trouble = { text -> scope.launch { words = text } },
        )
    }
    // Stops the session when this screen leaves composition or the session is replaced.
    DisposableEffect(session) { onDispose(session::stop) }
    // Keyed on target so a new target starts with every control released.
    var pad by remember(target) { mutableStateOf(RetroState()) }

    // Home is offered only when RetroArch runs on the paired device.
    val paired = pairedRetroHost(remote.device?.address.orEmpty()) == target.host

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // withStickAsPad is applied only to the copy sent, never stored, so pad always holds just
        // the controls as touched. home stays null unless the target is the paired device, which
        // leaves the Home action out.
        PlayPad(
            PadWiring(
                button = { spot, down ->
                    val bit = spot.retro()
                    pad = pad.copy(
                        buttons = if (down) pad.buttons + bit else pad.buttons - bit,
                    )
                    session.change(if (target.stickAsPad) pad.withStickAsPad() else pad)
                },
                direction = { ways ->
                    pad = pad.copy(pad = ways)
                    session.change(if (target.stickAsPad) pad.withStickAsPad() else pad)
                },
                leftStick = { x, y ->
                    pad = pad.copy(leftX = x, leftY = y)
                    session.change(if (target.stickAsPad) pad.withStickAsPad() else pad)
                },
                rightStick = { x, y ->
                    pad = pad.copy(rightX = x, rightY = y)
                    session.change(if (target.stickAsPad) pad.withStickAsPad() else pad)
                },
                back = onBack,
                home = if (paired) ({ asking = true }) else null,
                faceLetter = {
                    when (it) {
                        // These letters match the numbers retro() sends, so they differ from the
                        // Bluetooth ones: the bottom button is B here and A there.
                        PadSpot.FACE_BOTTOM -> "B"
                        PadSpot.FACE_RIGHT -> "A"
                        PadSpot.FACE_LEFT -> "Y"
                        else -> "X"
                    }
                },
            ),
        )
        // Drawn after the pad inside the Box, so it sits over the pad's lower edge.
        if (words.isNotEmpty()) {
            Text(
                words,
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(panel).padding(10.dp),
                color = Color.White,
                fontSize = 14.sp,
            )
        }
    }

    if (asking) {
        AlertDialog(
            onDismissRequest = { asking = false },
            confirmButton = {
                TextButton({
                    // The dialog closes first, then the home key goes to the paired device, then
                    // onBack returns to setup, which also stops the session.
                    asking = false
                    remote.press("home")
                    onBack()
                }) { Text("Open the Home screen") }
            },
            dismissButton = {
                TextButton({ asking = false }) { Text("Stay here") }
            },
            title = { Text("Open the Home screen?") },
            text = {
                Text("Leaving now takes you out of your game. Open the Home screen anyway?")
            },
        )
    }
}
