package uk.co.evbenor.remote

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The whole app: the splash, then pairing until there is a device, then the Menu and its pages. */
@Composable
fun App(platform: Platform) {
    val scope = rememberCoroutineScope()
    val remote = remember { Remote(platform, scope) }
    var splash by remember { mutableStateOf(true) }
    var page by remember { mutableStateOf(Page.Menu) }
    LaunchedEffect(Unit) {
        remote.startWanted()
        delay(1200)
        splash = false
    }
    MaterialTheme(colorScheme = darkColorScheme(primary = accent, background = night, surface = panel)) {
        Box(Modifier.fillMaxSize().background(night).safeDrawingPadding()) {
            if (remote.device == null || remote.adding) {
                PairScreen(remote)
            } else {
                Column(Modifier.fillMaxSize()) {
                    if (page != Page.Menu) OnBack { page = Page.Menu }
                    if (!remote.padShowing) {
                        TitleBar(page.title) { page = Page.Menu }
                        if (remote.demo) {
                            Button(remote::endDemo, Modifier.fillMaxWidth().padding(horizontal = 18.dp), content = AppLabels.leaveDemoLambda)
                        }
                    }
                    Box(Modifier.weight(1f)) { Showing(remote, page) { page = it } }
                    if (remote.message.isNotEmpty() && !remote.padShowing) {
                        Text(
                            remote.message,
                            Modifier.fillMaxWidth().background(panel).padding(14.dp),
                            color = Color.White,
                            fontSize = 15.sp,
                        )
                    }
                }
            }
            AnimatedVisibility(splash, exit = fadeOut(), content = AppLabels.splashLambda)
        }
    }
}

// Each page on its own screen.
@Composable
private fun Showing(remote: Remote, page: Page, go: (Page) -> Unit) {
    val menu = { go(Page.Menu) }
    when (page) {
        Page.Menu -> MenuScreen(remote, go)
        Page.Home -> HomeTabs(remote, go)
        Page.Cast -> MirrorPage(remote, menu)
        Page.Remote -> RemotePage(remote, go)
        Page.Keyboard -> KeyboardPage(remote)
        Page.Favourites -> FavouritesScreen(remote, go)
        Page.Search -> SearchPage(remote, go)
        Page.Controller -> ControllerScreen(remote, menu)
        Page.Voice -> VoicePage(remote, go)
        Page.VoiceHelp -> VoiceHelpScreen()
        Page.Users -> UsersScreen(remote, menu)
        Page.Devices -> DevicesScreen(remote, menu)
        Page.Lights -> LightsScreen(remote)
        Page.Websites -> WebsitesScreen(remote, go)
        Page.About -> AboutScreen(remote.platform, menu)
    }
}

/** Pairing: by the QR code, or by the address and main PIN with the security code compared. */
@Composable
private fun PairScreen(remote: Remote) {
    var address by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var about by remember { mutableStateOf(false) }
    if (about) return AboutScreen(remote.platform) { about = false }
    if (remote.adding) OnBack { remote.adding = false }
    Scrolling {
        if (remote.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Text("Pair with a TV or PC", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        val check = remote.check
        if (check != null) {
            Note("Check that this security code is the one the TV or PC shows on its Pair a phone screen.")
            Text(securityCode(check.fingerprint), color = Color.White, fontSize = 30.sp, fontFamily = FontFamily.Monospace)
            Button({ remote.codeMatches(pin) { address = ""; pin = "" } }, Modifier.fillMaxWidth().height(52.dp), content = AppLabels.matchesPairLambda)
            OutlinedButton(remote::codeDiffers, Modifier.fillMaxWidth(), content = AppLabels.differentLambda)
            TextButton({ remote.codeDiffers(); remote.message = "" }, content = AppLabels.cancelLambda)
        } else {
            Note("On the TV or PC, open Controly TV and choose Settings, Mobile App, Pair a phone.")
            Button(remote::pairByScanning, Modifier.fillMaxWidth().height(56.dp), content = AppLabels.scanQrLambda)
            Note("Or type what that screen shows:")
            OutlinedTextField(
                address, { address = it.take(60) },
                Modifier.fillMaxWidth(),
                label = AppLabels.appAddressLambda,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            OutlinedTextField(
                pin, { value -> pin = value.filter { it.isDigit() }.take(12) },
                Modifier.fillMaxWidth(),
                label = AppLabels.mainPinLambda,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
            Button({ remote.checkByHand(address, pin) }, Modifier.fillMaxWidth().height(52.dp), content = AppLabels.nextLambda)
        }
        if (remote.message.isNotEmpty()) Text(remote.message, color = Color.White, fontSize = 15.sp)
        if (!remote.adding) TextButton(remote::startDemo, content = AppLabels.demoWithoutTvLambda)
        TextButton({ about = true }, content = AppLabels.aboutLambda)
        if (remote.adding) TextButton({ remote.adding = false }, content = backButtonText)
    }
}

@Composable
private fun KeyboardPage(remote: Remote) {
    var text by remember { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current
    fun send() {
        if (text.isNotEmpty()) remote.type(text) { text = "" }
    }
    Scrolling {
        OutlinedTextField(
            text, { text = it.take(500) },
            Modifier.fillMaxWidth(),
            label = AppLabels.textToSendLabelLambda,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { send() }),
        )
        Button(::send, Modifier.fillMaxWidth().height(52.dp), content = AppLabels.sendLambda)
        TextButton({ keyboard?.hide() }, content = AppLabels.hideKeyboardLambda)
    }
}

@Composable
private fun VoicePage(remote: Remote, go: (Page) -> Unit) {
    val platform = remote.platform
    // "Not now" hides the offer until the page is opened again.
    var offered by remember { mutableStateOf(true) }
    Scrolling {
        Key("🎤  Say a command", "Listen for a command", Modifier.fillMaxWidth(), 56.dp, fontSize = 17) { remote.talk() }
        if (remote.heard.isNotEmpty()) Note("Heard: \u201c${remote.heard}\u201d")
        remote.choices.forEach { choice ->
            Key(choice.says, choice.says, Modifier.fillMaxWidth(), center = false) { remote.carryOut(choice) }
        }
        if (platform.canHandsFree) {
            Heading("Hands-free")
            if (remote.handsFree) {
                Note("Hands-free is on: while this app is on the screen, say \u201cControly\u201d and then what you want.")
                TextButton({ remote.chooseHandsFree(false) }) { Text("Switch hands-free off") }
            } else if (offered) {
                Note(
                    "Say \u201cControly\u201d and then what you want, without touching the phone, while this app is on the screen. " +
                        if (platform.handsFreeOnPhone) "The words are heard on this phone."
                        else "The phone's speech service hears what is said, as its privacy terms say.",
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button({ remote.chooseHandsFree(true) }, content = AppLabels.switchOnLambda)
                    TextButton({ offered = false }, content = AppLabels.notNowLambda)
                }
            }
            if (remote.handsFreeTrouble.isNotEmpty()) Note(remote.handsFreeTrouble)
        }
        Key("What can I say?", "Voice commands", Modifier.fillMaxWidth()) { go(Page.VoiceHelp) }
    }
}

/** A light with On and Off, and its brightness. */
@Composable
fun LightRow(remote: Remote, item: Item) {
    var level by remember(item.id) { mutableFloatStateOf(100f) }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Text(item.name, Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
            Button({ remote.light(item.id, item.name, true) }, content = AppLabels.onLambda)
            OutlinedButton({ remote.light(item.id, item.name, false) }, content = AppLabels.offLambda)
        }
        Slider(
            level, { level = it },
            valueRange = 1f..100f,
            onValueChangeFinished = { remote.light(item.id, item.name, true, level.toInt()) },
        )
    }
}
