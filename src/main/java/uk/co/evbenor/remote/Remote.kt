/*
 * Holds the remote-control app's observable state and turns user actions into requests to the
 * chosen TV or PC. Settings and paired devices live in one Saved value, read from the platform at
 * construction and written back through keep on every change. Most commands go through run, which
 * serialises them behind one mutex, while drag streams pointer moves from its own coroutine. Voice
 * input flows from talk or hands-free listening into obey, understand and carryOut, and pairing
 * flows from scanning or checkByHand through codeMatches into pair, which stores the device and
 * refreshes.
 */
package uk.co.evbenor.remote

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The app's state and rules. The demo drives a pretend TV through the same
 * link code as a real device. [platform] does the phone-only work; [scope]
 * runs the work that talks to the device.
 */
class Remote(
    val platform: Platform,
    private val scope: CoroutineScope,
) {
    private val demoTv = DemoTv()
    private val link: ControlyLink = ControlyLink(
        object : Transport {
            // Demo addresses go to the pretend TV, which gets POST when there is a body and GET
            // otherwise; every other address goes to the platform with its cookie and expected
            // fingerprint.
            override suspend fun send(url: String, body: String?, cookie: String?, fingerprint: String) =
                if (url.startsWith(DEMO_ADDRESS)) demoTv.send(url, if (body == null) "GET" else "POST")
                else platform.send(url, body, cookie, fingerprint)
        },
    )

    /**
     * A failed load or decode falls back to a default Saved, so a damaged store starts the app
     * empty rather than crashing.
     */
    var saved by mutableStateOf(
        runCatching { json.decodeFromString(Saved.serializer(), platform.load()) }
            .getOrDefault(Saved()),
    )
        /**
         * Only keep assigns this, so every change is also persisted.
         */
        private set
    var demo by mutableStateOf(false); private set
    var shortcuts by mutableStateOf(Shortcuts()); private set
    var message by mutableStateOf("")
    var busy by mutableStateOf(false); private set

    /** True while adding another device. */
    var adding by mutableStateOf(false)
    var heard by mutableStateOf(""); private set
    var choices by mutableStateOf<List<Command>>(emptyList())

    /** The address being checked, held until the user says whether the codes match. */
    var check by mutableStateOf<Check?>(null); private set

    /** Holds requests back until the last finishes, and stops a pile-up building. */
    private var waiting = 0
    /**
     * Held for the whole of each run job, so two link requests from run never overlap.
     */
    private val queue = Mutex()
    /**
     * Pointer motion and scroll not yet sent; drag keeps the fractional remainders here between
     * sends.
     */
    private var moveX = 0f
    private var moveY = 0f
    private var scrollY = 0f
    /**
     * True while drag's sending coroutine is running, so only one runs at a time.
     */
    private var dragging = false

    var padShowing by mutableStateOf(false)

    /** The pad left the screen. */
    fun leavePad() = ControllerScreenWholeDisposable(this).dispose()

    /** Why hands-free listening couldn't start, if it couldn't. */
    var handsFreeTrouble by mutableStateOf(""); private set

    /**
     * The demo swaps in its single device without touching the saved list.
     */
    val devices: List<Device> get() = if (demo) listOf(DEMO_DEVICE) else saved.devices
    val device: Device? get() =
        if (demo) DEMO_DEVICE else saved.devices.firstOrNull { it.address == saved.chosen } ?: saved.devices.firstOrNull()

    private fun keep(value: Saved) {
        // State is set before writing, so the screen updates even if the platform's save is slow.
        saved = value
        platform.save(json.encodeToString(Saved.serializer(), value))
    }

    /** Runs [job] on the chosen device, one at a time, with at most six waiting. */
    private fun run(done: String = "", then: () -> Unit = {}, job: suspend (Device) -> Unit) {
        // With no device the request is dropped silently.
        val chosen = device ?: return
        // A seventh request while six wait is dropped, not queued.
        if (waiting >= 6) return
        waiting++
        scope.launch {
            try {
                // The device is captured when the request is made, so switching devices while it
                // waits still sends it to the old one.
                queue.withLock { job(chosen) }
                // The message and then run only on success; a LinkProblem shows its message
                // instead, and other exceptions are not caught here.
                message = done
                then()
            } catch (problem: LinkProblem) {
                message = problem.message ?: ""
            } finally {
                waiting--
            }
        }
    }

    fun refresh() {
        val chosen = device ?: return
        scope.launch {
            try {
                val fresh = link.shortcuts(chosen)
                // Ignores an answer that arrives after the user switched device, so a slow reply
                // cannot overwrite the new device's shortcuts.
                if (device == chosen) {
                    shortcuts = fresh
                    message = ""
                    // Name it as the TV or PC does, unless the user named it here.
                    if (!chosen.renamed && fresh.name.isNotEmpty() && fresh.name != chosen.name) {
                        rename(chosen, fresh.name)
                    }
                }
            } catch (problem: LinkProblem) {
                message = problem.message ?: ""
            }
        }
    }

    fun chooseLiveView(on: Boolean) = keep(saved.copy(liveView = on))

    suspend fun glimpse(): Glimpse =
        try {
            // No device gives an empty Glimpse; on failure the first field is empty and the second
            // carries the reason.
            device?.let { link.screen(it) } ?: Glimpse("", "")
        } catch (problem: LinkProblem) {
            Glimpse(
                "",
                if (problem.message == "There's nothing here.")
                    "Update Controly TV on that TV or PC to see its screen here."
                else problem.message ?: "",
            )
        }

    fun keepController(retroChosen: Boolean) = keep(saved.copy(retroChosen = retroChosen))

    fun keepRetro(host: String, player: Int, port: Int, stick: Boolean) {
        // Demo settings are never persisted.
        if (demo) return
        keep(saved.copy(retroHost = host, retroPlayer = player, retroPort = port, retroStick = stick))
    }

    fun callIt(other: Device, name: String) {
        if (demo) return
        // Trims and caps at 60 characters, so "  Lounge  " is stored as "Lounge"; an empty result
        // only clears renamed and leaves the old name until refresh supplies one.
        val s = name.trim().take(60)
        keep(
            saved.copy(
                devices = saved.devices.map { d ->
                    if (d.address != other.address) d
                    else if (s.isEmpty()) d.copy(renamed = false) else d.copy(name = s, renamed = true)
                },
            ),
        )
        // Clearing the name hands it back to the TV or PC.
        if (s.isEmpty() && other.address == device?.address) refresh()
    }

    /**
     * Leaves renamed false, so later refreshes may rename it again.
     */
    private fun rename(chosen: Device, name: String) =
        keep(
            saved.copy(
                devices = saved.devices.map { d ->
                    if (d.address != chosen.address) d else d.copy(name = name.take(60))
                },
            ),
        )

    fun startDemo() {
        // Refused while pairing or checking is busy; it also drops any half-finished add or code
        // check.
        if (busy) return
        demo = true
        adding = false
        check = null
        clearLists()
        refresh()
    }

    fun endDemo() {
        demo = false
        // The demo device is forgotten by the link before refresh runs against the real chosen
        // device.
        link.forget(DEMO_DEVICE)
        clearLists()
        refresh()
    }

    private fun clearLists() {
        shortcuts = Shortcuts()
        message = ""
        heard = ""
        choices = emptyList()
    }

    /** The demo sends no datagrams anywhere. */
    fun datagrams(host: String, port: Int): DatagramLink =
        if (demo) NoDatagrams else platform.datagrams(host, port)

    fun choose(other: Device) {
        if (demo) return
        keep(saved.copy(chosen = other.address))
        // Clears the previous device's shortcuts so they don't show while the new ones load.
        shortcuts = Shortcuts()
        message = ""
        refresh()
    }

    fun remove(other: Device) {
        // In the demo, removing the only device ends the demo.
        if (demo) return endDemo()
        link.forget(other)
        platform.forgetMirror()
        keep(saved.copy(devices = saved.devices.filter { it.address != other.address }))
        shortcuts = Shortcuts()
        refresh()
    }

    fun press(key: String) {
        run(if (demo) "Demo: a TV would get \u201c$key\u201d." else "") { link.key(it, key) }
    }

    /** [message] carries the reason instead when the list can't be read. */
    suspend fun recordings(): Recordings =
        try {
            device?.let { link.recordings(it) } ?: Recordings()
        } catch (problem: LinkProblem) {
            Recordings(error = problem.message ?: "")
        }

    fun removeRecording(id: String, whole: Boolean, pin: String, then: () -> Unit) {
        // then runs only after the device confirms the removal.
        run("Done.", then) { link.removeRecording(it, id, whole, pin) }
    }

    fun mouse(action: String) {
        run(if (demo) "Demo: a web page would get \u201c$action\u201d." else "") {
            link.pointer(it, action)
        }
    }

    fun mouseType(text: String, sent: () -> Unit) {
        run("Typed.") {
            link.pointer(it, "text", text = text)
            // Called inside the job, so it runs only after the text was accepted.
            sent()
        }
    }

    /** The pending distance is sent separately so gathering never stalls. */
    fun drag(dx: Float, dy: Float, scrolling: Boolean) {
        // Scrolling collects vertical distance only.
        if (scrolling) scrollY += dy else {
            moveX += dx
            moveY += dy
        }
        // While a sender runs, new distance just accumulates and is picked up by its loop.
        if (dragging) return
        val chosen = device ?: return
        dragging = true
        scope.launch {
            try {
                // Sends whole units and keeps fractions: moveX 2.7 sends 2 and leaves 0.7 for
                // later gestures.
                while (moveX.toInt() != 0 || moveY.toInt() != 0 || scrollY.toInt() != 0) {
                    val mx = moveX.toInt()
                    val my = moveY.toInt()
                    // Movement goes first; scroll is sent only when no whole move is pending.
                    if (mx == 0 && my == 0) {
                        val wheel = scrollY.toInt()
                        scrollY -= wheel
                        link.pointer(chosen, "scroll", dy = wheel)
                    } else {
                        moveX -= mx
                        moveY -= my
                        link.pointer(chosen, "move", mx, my)
                    }
                }
            } catch (problem: LinkProblem) {
                // A failure discards all pending distance so the next gesture starts fresh.
                moveX = 0f
                moveY = 0f
                scrollY = 0f
                message = problem.message ?: ""
            } finally {
                dragging = false
            }
        }
    }

    fun type(text: String, sent: () -> Unit) {
        run("Typed.") {
            link.type(it, text)
            sent()
        }
    }

    /**
     * By default the item has an empty id and takes type as its name, giving "Opening <type>.".
     */
    fun open(type: String, item: Item = Item("", type), then: () -> Unit = {}) {
        run("Opening ${item.name}.", then) { link.open(it, type, item.id) }
    }

    fun settings(then: () -> Unit) {
        // An empty asks list is taken as unknown and tried anyway; only a list lacking settings is
        // refused locally.
        if (shortcuts.asks.isNotEmpty() && "settings" !in shortcuts.asks) {
            message = "That can't open its Settings from here."
            return
        }
        run("Opening Settings.", then) { link.ask(it, "settings") }
    }

    fun search(text: String, kind: String, then: () -> Unit) {
        run("Searching for $text.", then) { link.ask(it, "search", text, kind) }
    }

    fun signIn(user: User, pin: String, then: () -> Unit) {
        run("Signed in as ${user.name}.", then) {
            link.signIn(it, user.id, pin)
            // Shortcuts are reloaded inside the queued job so they reflect the signed-in user.
            shortcuts = link.shortcuts(it)
        }
    }

    fun signOut() {
        run("Signed out.") {
            link.ask(it, "logout")
            shortcuts = link.shortcuts(it)
        }
    }

    fun light(id: String, name: String, on: Boolean, brightness: Int? = null) {
        // With brightness 40 for Lamp this says "Lamp: 40%."; without it, "Lamp on." or "Lamp
        // off.".
        val said = brightness?.let { "$name: $it%." } ?: "$name ${if (on) "on" else "off"}."
        run(said) { link.light(it, id, on, brightness) }
    }

    fun carryOut(command: Command) {
        // Earlier choices are cleared first; only a Choose command puts new ones back.
        choices = emptyList()
        when (command) {
            is Command.Press -> run("${command.name}.") { link.key(it, command.key) }
            is Command.Open -> open(command.type, Item(command.id, command.name))
            is Command.Do -> run(command.shows + ".", { if (command.action == "logout") refresh() }) {
                link.ask(it, command.action, command.value, command.kind)
            }
            is Command.Light -> light(command.id, command.name, command.on, command.brightness)
            is Command.Choose -> {
                choices = command.options
                message = command.says
            }
            is Command.Unknown -> {
                message = command.why
            }
        }
    }

    fun talk() {
        if (!platform.canListen) {
            message = "This phone has no speech service for the app to use."
            return
        }
        choices = emptyList()
        // Hands-free listening stops while listening on demand, then starts again.
        if (handsFree) platform.stopHandsFree()
        // A null or blank result means nothing usable was heard; either way hands-free restarts
        // afterwards if it is on.
        platform.listen { spoken ->
            if (spoken.isNullOrBlank()) {
                heard = ""
                message = "I didn't catch that."
            } else {
                obey(spoken)
            }
            if (handsFree) listenAlways()
        }
    }

    /** [message] carries the reason instead when the TV or PC can't be asked. */
    private fun obey(said: String) {
        // Shown at once, before the device answers.
        heard = said
        scope.launch {
            val chosen = device ?: return@launch
            try {
                // Fresh shortcuts are fetched so understand matches against the device's current
                // abilities; with no device the sentence is dropped.
                shortcuts = link.shortcuts(chosen)
                carryOut(understand(said, shortcuts))
            } catch (problem: LinkProblem) {
                message = problem.message ?: ""
            }
        }
    }

    val handsFree: Boolean get() = saved.handsFree

    /** Starts at once and again with every start. */
    fun chooseHandsFree(on: Boolean) {
        keep(saved.copy(handsFree = on))
        handsFreeTrouble = ""
        // Turning it off stops listening, but the saved choice alone decides whether startWanted
        // resumes it.
        if (on) listenAlways() else platform.stopHandsFree()
    }

    fun startWanted() {
        // Resumes hands-free listening when the saved choice asks for it.
        if (handsFree) listenAlways()
    }

    private fun listenAlways() {
        // A missing speech service is reported in handsFreeTrouble rather than message.
        if (!platform.canHandsFree) {
            handsFreeTrouble = "This phone has no speech service for the app to use."
            return
        }
        platform.startHandsFree(
            onWake = { sentence ->
                wakeCommand(sentence)?.let {
                    choices = emptyList()
                    obey(it)
                }
            },
            onTrouble = { handsFreeTrouble = it },
        )
    }

    private fun pair(address: String, fingerprint: String, code: String, pin: String, done: () -> Unit) {
        // busy blocks a second pairing, checking or demo start until this finishes.
        if (busy) return
        busy = true
        message = "Pairing..."
        scope.launch {
            try {
                val paired = link.pair(address, platform.phoneName, fingerprint, code, pin)
                link.forget(paired)
                // A device paired before keeps the name the user gave it.
                fun isIt(d: Device) =
                    d.address == paired.address || (d.fingerprint == paired.fingerprint)
                val kept = saved.devices.firstOrNull { it.renamed && isIt(it) }
                val device = if (kept != null) paired.copy(name = kept.name, renamed = true) else paired
                keep(
                    saved.copy(
                        devices = saved.devices.filterNot(::isIt) + device,
                        chosen = device.address,
                    ),
                )
                shortcuts = Shortcuts()
                adding = false
                done()
                refresh()
            } catch (problem: LinkProblem) {
                message = problem.message ?: ""
            } finally {
                busy = false
            }
        }
    }

    fun pairByScanning() {
        // A null read, such as a cancelled scan, does nothing.
        platform.scan { read ->
            val shown = read ?: return@scan
            val link = readPairLink(shown)
            // Scanned codes pair with their code and no PIN; hand-typed pairing uses a PIN and an
            // empty code.
            if (link != null) pair(link.address, link.fingerprint, link.code, "") {}
            else if (isOldPairLink(shown))
                message = "Update Controly TV on that TV or PC first, then show a new code."
            else
                message =
                    "That isn't a Controly pairing code. On the TV or PC choose Settings, Mobile App, Pair a phone."
        }
    }

    /** A typed address and the fingerprint its certificate showed, waiting to be compared. */
    class Check(val address: String, val fingerprint: String)

    /** Reads the certificate at a typed address so its code can be compared with the TV or PC's. */
    fun checkByHand(typedAddress: String, pin: String) {
        val address =
            try {
                // A malformed address throws LinkProblem, and its message is shown without
                // starting any work.
                cleanAddress(typedAddress)
            } catch (problem: LinkProblem) {
                message = problem.message ?: ""
                return
            }
        if (pin.isBlank()) {
            message = "Type the main PIN of that TV or PC."
            return
        }
        if (busy) return
        busy = true
        message = "Looking..."
        scope.launch {
            try {
                // The fingerprint is held in check so the user can compare it with the one the TV
                // or PC shows before anything is sent.
                val fingerprint = platform.certificateAt(address)
                check = Check(address, fingerprint)
                message = ""
            } catch (problem: LinkProblem) {
                message = problem.message ?: ""
            } finally {
                busy = false
            }
        }
    }

    fun codeMatches(pin: String, done: () -> Unit) {
        val c = check ?: return
        // Cleared before pairing, so a second tap finds no check and does nothing.
        check = null
        pair(c.address, c.fingerprint, "", pin, done)
    }

    fun codeDiffers() {
        // Discards the address and fingerprint without contacting the device.
        check = null
        message =
            "Nothing was sent. Check the address is the one on the TV or PC's Pair a phone screen. " +
                "If it is and the codes still differ, don't pair on this network."
    }
}
