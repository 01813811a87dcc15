package uk.co.evbenor.remote

/**
 * The .invalid top-level domain is reserved and never resolves, so nothing sent here reaches a
 * real host. DEMO_DEVICE below uses this as its address alongside the canned demo shortcut lists.
 */
const val DEMO_ADDRESS = "https://demo.invalid:1"

// Demo data: one device and one canned shortcut set.
internal val demoLists =
    Shortcuts(
        device = "tv",
        name = "Demo TV",
        keys = listOf("up", "down", "left", "right", "ok", "okhold", "back", "home", "menu", "delete"),
        power = true,
        apps = listOf(
            Item("Home", "Home"),
            Item("Apps", "Apps"),
            Item("LiveTv", "Live TV"),
            Item("Radio", "Radio"),
            Item("Games", "Games"),
            Item("Files", "Files"),
        ),
        channels = listOf(Item("1", "News"), Item("2", "Weather")),
        favourites = listOf(Item("1", "News Channel"), Item("2", "Nature Channel")),
        control = listOf(Item("1", "Lounge lamp"), Item("2", "Kitchen")),
        global = listOf("search", "settings", "page", "input", "channel", "logout"),
        inputs = listOf(Item("1", "HDMI 1"), Item("2", "HDMI 2")),
        count = 2,
        known = listOf(
            Favourite("1", "News Channel", "channel"),
            Favourite("2", "Nature Channel", "channel"),
            Favourite("3", "A Home Film", "movie"),
            Favourite("4", "A Series", "series"),
        ),
        enabled = true,
        visible = true,
    )

// The canned demo device.
val DEMO_DEVICE = Device(DEMO_ADDRESS, "demo", "Demo TV", "tv", "0".repeat(64))
