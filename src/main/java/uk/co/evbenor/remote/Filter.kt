package uk.co.evbenor.remote

/** Which list the favourites page shows, and the Favourite kind each one holds. */
enum class Filter(val title: String, val kind: String) {
    Channels("Channels", "channel"),
    Favourites("Favourites", "channel"),
    Recent("Recent", "channel"),
    Movies("Movies", "movie"),
    Series("Series", "series"),
}
