package uk.co.evbenor.remote

private const val PART = "(?: (?:screen|page|section|tab|menu))?"
private const val PLAYING = "( (it|this|that|playback|the (tv|television|film|movie|video|programme|show|channel|music|radio)))?"

/**
 * The command, when something was said TO the assistant, or null when its name was not heard or
 * nothing followed it.
 *
 * The last mention of the name counts, and the command is whatever was said after it.
 */
fun wakeCommand(heard: String): String? {
    val addressedToUs = Regex(
        "\\b(controly|controlly|control lee|control ee|controlee|controli|kontroly|control ley|controley)\\b",
        RegexOption.IGNORE_CASE)
    val said = addressedToUs.findAll(heard).lastOrNull() ?: return null
    val command = heard.substring(said.range.last + 1).trim(' ', ',', '.', '!', '?')
    return command.ifEmpty { null }
}

/** The assistant's name at the start of a request, and polite wordings wrapped around it. */
private val wakeWords = Regex("^(hey |ok |okay )?(controly|controlly|control lee|control ee|control e|controlee|controli|kontroly|control me|control)\\b ?")
private val politeness = Regex("\\b(please|can you|could you|would you|will you|for me|now)\\b")
private val filler = setOf(
    "the", "a", "my",
    // Words that describe a kind of thing rather than name it.
    "light", "lights", "lamp", "lamps", "bulb",
    "website", "web", "site", "page", "channel", "screen", "tab", "app", "input", "source",
)

/** Number words replaced by digits, so names compare the same however the number was heard. */
private val numberWords = mapOf(
    "one" to "1", "two" to "2", "three" to "3", "four" to "4", "five" to "5",
    "six" to "6", "seven" to "7", "eight" to "8", "nine" to "9"
)

/** Spoken buttons a device's Press understands, and the word that stands for each, in the order tried. */
private val buttonPhrases = listOf(
    Regex("(go )?home( screen)?") to ("home" to "Home"),
    Regex("(go )?back") to ("back" to "Back"),
    Regex("((turn|put) )?(the )?(volume|sound) up|(turn|put) up( the)?( (volume|sound|tv))?|(turn|put) (it|the (volume|sound|tv)) up|(make it )?louder|increase( the)? (volume|sound)|volume up( a bit)?|up the volume") to ("volup" to "Volume up"),
    Regex("((turn|put) )?(the )?(volume|sound) down|(turn|put) down( the)?( (volume|sound|tv))?|(turn|put) (it|the (volume|sound|tv)) down|(make it )?quieter|(decrease|lower|reduce)( the)? (volume|sound)|volume down( a bit)?") to ("voldown" to "Volume down"),
    Regex("(un)?mute( (it|the (sound|volume|tv|pc)|volume|sound))?|(turn|switch) (the )?sound (off|back on)|silence") to ("mute" to "Mute"),
    Regex("(pause|stop)${PLAYING}") to ("pause" to "Pause"),
    Regex("(resume|unpause|continue|carry on|start playing)${PLAYING}|play( (it|again))?") to ("resume" to "Resume"),
    Regex("play or pause|play pause") to ("playpause" to "Play or pause"),
    Regex("(channel up|next channel)") to ("chup" to "Next channel"),
    Regex("(channel down|previous channel|last channel)") to ("chdown" to "Previous channel"),
    Regex("(fast |skip )?forward|skip") to ("forward" to "Forward"),
    Regex("rewind|skip back|go back a bit") to ("rewind" to "Rewind"),
    // The cursor phrases come after the more specific ones above, which also end in up or down.
    Regex("(go |move |press )?up") to ("up" to "Up"),
    Regex("(go |move |press )?down") to ("down" to "Down"),
    Regex("(go |move |press )?left") to ("left" to "Left"),
    Regex("(go |move |press )?right") to ("right" to "Right"),
    Regex("(press )?(ok|okay|select|enter)") to ("ok" to "OK"),
)

/** Words that lead into opening something: "open", "take me to the" and the like. */
private val opening = "(?:(?:open|show|go to|bring up|take me to|switch to)(?: me)?(?: the| my)? )"

/** The request in lower case, without the assistant's name or polite padding. */
private fun tidy(heard: String): String {
    var said = heard.lowercase().replace("'", "")
        .replace(Regex("[^\\p{L}\\p{N}\\s%]+"), " ").replace(Regex("\\s+"), " ").trim()
    said = said.replace(wakeWords, "")
    said = said.replace(politeness, " ")
    return said.replace(Regex("\\s+"), " ").trim()
}

private fun plain(text: String): String =
    text.lowercase().replace("'", "").replace(Regex("[^\\p{L}\\p{N}\\s%]+"), " ").replace(Regex("\\s+"), " ").trim()

private fun words(text: String): List<String> =
    plain(text).split(' ').filter { it.isNotEmpty() }.map { numberWords[it] ?: it }

/**
 * The saved items whose names best match [spoken]: every item sharing the best score, or none when
 * nothing matches.
 *
 * Whole names score highest, then names without filler words, then the same letters with the spaces
 * removed, then partial overlaps of the words.
 */
private fun best(spoken: String, items: List<Item>): List<Item> {
    val said = words(spoken)
    val sayingWords = said.filterNot { it in filler }
    if (sayingWords.isEmpty()) return emptyList()

    val hits = mutableListOf<Pair<Int, Item>>()
    for (item in items) {
        val name = words(item.name)
        val named = name.filterNot { it in filler }.ifEmpty { name }
        val score = when {
            name == said -> 6
            named == sayingWords -> 5
            named.joinToString("") == sayingWords.joinToString("") -> 4
            sayingWords.all { it in name } -> 2
            named.all { it in sayingWords } && named.size * 2 >= sayingWords.size -> 1
            else -> 0
        }
        if (score > 0) hits += score to item
    }
    val top = hits.maxOfOrNull { it.first } ?: return emptyList()
    return hits.filter { it.first == top }.map { it.second }
}

private fun one(commands: List<Command>): Command? = when (commands.size) {
    0 -> null
    1 -> commands[0]
    // At most five are offered to choose from.
    else -> Command.Choose(commands.take(5))
}

/**
 * Understands what was said, against what this device can do and what it has saved.
 *
 * The phrases are tried in a fixed order, and when more than one saved thing fits the words, up to
 * five are offered to choose from.
 */
fun understand(heard: String, shortcuts: Shortcuts): Command {
    val said = tidy(heard)
    if (said.isEmpty()) return Command.Unknown("I didn't catch that.")

    asked(said, shortcuts)?.let { return it }

    // A light set to a level, such as "set the lamp to 50%".
    Regex("(?:set|dim|put|turn)(?: the)? (.+?)(?: down| up)? to (\\d{1,3}) ?(?:%|percent|per cent)")
        .matchEntire(said)?.let { m ->
            val level = m.groupValues[2].toInt().coerceIn(1, 100)
            lightsNamed(m.groupValues[1], shortcuts)
                .map { Command.Light(it.id, it.name, true, level) }
                .let(::one)?.let { return it }
        }

    // Lights switched on or off.
    (Regex("(?:turn|switch|put) (on|off) (.+)").matchEntire(said)?.let { it.groupValues[2] to it.groupValues[1] }
        ?: Regex("(?:turn|switch|put) (.+) (on|off)").matchEntire(said)?.let { it.groupValues[1] to it.groupValues[2] }
        ?: Regex("(.+ (?:light|lights|lamp|lamps)) (on|off)").matchEntire(said)?.let { it.groupValues[1] to it.groupValues[2] }
        ?: Regex("(lights|lamps) (on|off)").matchEntire(said)?.let { it.groupValues[1] to it.groupValues[2] }
    )?.let { (what, swapTo) ->
        lightsNamed(what, shortcuts)
            .map { Command.Light(it.id, it.name, swapTo == "on") }
            .let(::one)?.let { return it }
        // "put on" may also be asking for something to watch, and "turn the sound off" is a button,
        // so those go on to the rules below.
        if (!said.startsWith("put on ") && buttonPhrases.none { it.first.matches(said) }) return Command.Unknown("There's no light called \"" + what + "\".")
    }

    for ((phrase, action) in buttonPhrases) {
        if (!phrase.matches(said)) continue
        // Pause and resume fall back to play or pause when the device only has that button.
        val (key, label) = action
        val wanted = if (key !in shortcuts.buttons && (key == "pause" || key == "resume")) "playpause" else key
        return if (wanted in shortcuts.buttons) {
            Command.Press(wanted, if (wanted != key) "Play or pause" else label)
        } else {
            Command.Unknown("This " + (if (shortcuts.kind == "pc") "PC" else "TV") + " doesn't have that button.")
        }
    }

    val opening = Regex("(open|watch|play|show|go to|launch|start|put on|switch to|visit)(?: me)? (.+)").matchEntire(said)
        ?: return Command.Unknown("I don't know how to \"" + said + "\" yet.")

    val asked = opening.groupValues[2]

    val internet = Regex("\\b(web|website|site|page)\\b").containsMatchIn(asked)
    val names = listOf("site" to shortcuts.sites, "screen" to shortcuts.screens, "channel" to shortcuts.channels)
    val lead = when {
        // A site word with a name looks among the sites; a site word alone looks among the screens.
        internet -> {
            val definite = words(asked).any { it !in filler }
            listOf(if (definite) "site" to shortcuts.sites else "screen" to shortcuts.screens)
        }
        // Watching verbs try the channels first.
        opening.groupValues[1] in listOf("watch", "play", "put on", "switch to") -> listOf(names[2], names[0], names[1])
        opening.groupValues[1] != "" && opening.groupValues[1] != "show" -> listOf(names[1], names[0], names[2])
        else -> listOf(names[1], names[0], names[2])
    }

    // Watching verbs, or the word "channel", may also mean a channel the device can look up itself.
    val channel = opening.groupValues[1] in listOf("watch", "play", "put on", "switch to") ||
        Regex("\\bchannel\\b").containsMatchIn(asked)

    // Candidates from every list that could be meant, gathered before anything is opened.
    val gathered = mutableListOf<Pair<String, Item>>()
    for ((kind, items) in lead) {
        best(asked, items).forEach { gathered += kind to it }
    }

    // A saved thing named whole wins; otherwise the first list with any match.
    val whole = gathered.filter { words(it.second.name) == words(asked) }
    val found = whole.ifEmpty {
        lead.firstNotNullOfOrNull { (kind, items) -> best(asked, items).map { kind to it }.ifEmpty { null } }
            ?: emptyList()
    }
    // A site word with nothing else named falls back to the screens called "web".
    val offered = if (found.isEmpty() && internet) {
        if (words(asked).any { it !in filler }) found
        else shortcuts.screens.filter { plain(it.name) == "web" }.map { "screen" to it }
    } else found

    if (channel && shortcuts.asks.contains("channel") && found.isNotEmpty() && whole.isEmpty() &&
        found.none { it.first == "channel" }) {
        // Only loose matches, none of them a channel: the device is asked for the channel below instead.
    } else {
        offered.take(5).map { (kind, item) -> Command.Open(kind, item.id, item.name) }.let(::one)?.let { return it }
    }

    if (channel) {
        val station = Regex("^(the )?channel |( on)? (live )?(tv|television)$| channel$|^the ").replace(asked, "").trim()
        if (station.isNotEmpty()) return need("channel", shortcuts,
            Command.Do("channel", station, "", "Watch $station"))
    }
    return Command.Unknown("Nothing saved is called \"$asked\".")
}

/** [command] when the device can do [ask], otherwise a message saying why it can't. */
private fun need(ask: String, shortcuts: Shortcuts, command: Command): Command = when {
    ask in shortcuts.asks -> command
    else -> {
        val device = if (shortcuts.kind == "pc") "PC" else "TV"
        Command.Unknown(
            when {
                shortcuts.asks.isEmpty() -> "Update Controly TV on that $device to do this by voice."
                ask == "input" -> "That $device has no inputs to switch between."
                else -> "That $device can't do this."
            }
        )
    }
}

/**
 * Requests that are the whole of what was said and map straight to a device action: logging out,
 * settings, the main pages, searching and switching input. Null when it is none of these.
 */
private fun asked(text: String, shortcuts: Shortcuts): Command? {
    if (text.matches(Regex("(?:log|sign) ?(?:out|off)(?: of)?(?: (?:the )?(?:current )?(?:user|profile|account|me))?|(?:log|sign) (?:me|the (?:current )?(?:user|profile)) (?:out|off)|(?:switch|change) (?:user|users|profile|profiles)"))) {
        return need("logout", shortcuts, Command.Do("logout", "", "", "Log out"))
    }
    if (text.matches(Regex("${opening}?settings$PART"))) {
        return need("settings", shortcuts, Command.Do("settings", "", "", "Open Settings"))
    }

    for ((phrase, page) in listOf(
        "(?:movies?|films?)" to ("movies" to "Open Movies"),
        "(?:live (?:tv|television)|tv guide|channel guide|the guide)" to ("live" to "Open Live TV"),
        "(?:(?:tv )?series|tv shows|box ?sets)" to ("series" to "Open Series")
    )) {
        if (text.matches(Regex("$opening$phrase$PART|$phrase (?:screen|page|section)")) && "page" in shortcuts.asks) {
            return Command.Do("page", page.first, "", page.second)
        }
    }

    // The words are passed to the device to search with.
    val searched = Regex("(?:search|look)(?: for)? (.+)|find(?: me)? (.+)").matchEntire(text)
    if (searched != null) {
        var what = searched.groupValues[1].ifEmpty { searched.groupValues[2] }
        // A kind named alongside ("the film ...", "... series") narrows the search to it.
        var kind = ""
        for ((words, name) in listOf("(?:movie|film)s?" to "movie", "(?:(?:tv )?series|(?:tv )?shows?|programmes?|box ?sets?)" to "series")) {
            val narrowed = Regex("^(?:(?:the|a|an) )?$words(?: (?:called|named))? (.+)$").matchEntire(what)
                ?: Regex("^(.+?) (?:in |on )?(?:the )?$words$").matchEntire(what)
            if (narrowed != null) { what = narrowed.groupValues[1]; kind = name; break }
        }
        what = what.trim()
        if (what.length < 2) {
            return Command.Unknown("Say what to search for, such as: search for the film Toy Story.")
        }
        val thing = when (kind) { "movie" -> "films"; "series" -> "series"; else -> "films and series" }
        return need("search", shortcuts, Command.Do("search", what, kind, "Search $thing for $what"))
    }

    // Switching to a named input.
    val switch = Regex("(?:change|switch|set|go)(?: the)?(?: tv)? (?:input|source)(?: to)? (.+)|(?:tv )?(?:input|source) (.+)|(?:" + opening + ")?((?:hdmi|av|usb|tv|scart|component|vga|dvi)(?: ?\\d+| (?:one|two|three|four))?)").matchEntire(text)
    if (switch != null) {
        val named = switch.groupValues.drop(1).first { it.isNotEmpty() }
        val what = named.replace(Regex("([a-z])(\\d)"), "$1 $2")
        if ("input" !in shortcuts.asks) return need("input", shortcuts, Command.Unknown(""))
        return best(what, shortcuts.inputs).map { Command.Do("input", it.id, "", "Switch to ${it.name}") }.let(::one)
            ?: Command.Unknown("The TV has no input called \"$what\".")
    }
    return null
}

/**
 * Lights the phrase could mean: all of them as one when asked for all, the best-named ones, or every
 * light when no name was given. None when there are no lights.
 */
private fun lightsNamed(what: String, shortcuts: Shortcuts): List<Item> {
    if (shortcuts.lights.isEmpty()) return emptyList()
    val words = words(what)
    return when {
        what.matches(Regex("(all )?(of )?(the )?(lights|lamps)")) || what == "everything" ->
            listOf(Item("all", "All the lights"))
        words.any { it !in filler } -> best(what, shortcuts.lights)
        else -> shortcuts.lights
    }
}
