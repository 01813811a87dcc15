package uk.co.evbenor.remote

/** The sections of the About page, each with its button's title. */
enum class AboutPart(val title: String) {
    Privacy("Privacy"),
    Terms("Terms"),
    Licences("Licences"),
}
