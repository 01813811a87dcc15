/*
 * Fixed demo data with no logic: a Shortcuts value filled with sample screens, channels, lights,
 * inputs and favourites, plus one Device. As top-level vals, both are built once when the file's
 * properties are first used, and callers share the same instances.
 */
package uk.co.evbenor.remote

/**
 * DEMO_DEVICE passes this constant as its first constructor argument, so the two stay tied
 * together.
 */
const val DEMO_ADDRESS = "https://demo.invalid:1"

// Demo data: one device and one canned shortcut set.
internal val demoLists =
    Shortcuts(
        kind = "tv",
        name = "Demo TV",
        buttons = listOf("up", "down", "left", "right", "ok", "okhold", "back", "home", "menu", "delete"),
        typing = true,
        screens = listOf(
            Item("Home", "Home"),
            Item("Apps", "Apps"),
            Item("LiveTv", "Live TV"),
            Item("Radio", "Radio"),
            Item("Games", "Games"),
            Item("Files", "Files"),
        ),
        channels = listOf(Item("1", "News"), Item("2", "Weather")),
        recent = listOf(Item("1", "News Channel"), Item("2", "Nature Channel")),
        lights = listOf(Item("1", "Lounge lamp"), Item("2", "Kitchen")),
        asks = listOf("search", "settings", "page", "input", "channel", "logout"),
        inputs = listOf(Item("1", "HDMI 1"), Item("2", "HDMI 2")),
        level = 2,
        favourites = listOf(
            Favourite("1", "News Channel", "channel"),
            Favourite("2", "Nature Channel", "channel"),
            Favourite("3", "A Home Film", "movie"),
            Favourite("4", "A Series", "series"),
        ),
        pointer = true,
        recordings = true,
    )

// The canned demo device.
val DEMO_DEVICE = Device(DEMO_ADDRESS, "demo", "Demo TV", "tv", "0".repeat(64))
