/*
 * Lists the app's pages, each with a title string; only Menu's title differs from its name, using
 * the app's name instead.
 */
package uk.co.evbenor.remote

enum class Page(val title: String) {
    Menu("Controly Remote"),
    Home("Home"),
    Cast("Cast"),
    Remote("Remote"),
    Keyboard("Keyboard"),
    Favourites("Favourites"),
    Search("Search"),
    Controller("Controller"),
    Voice("Voice"),
    VoiceHelp("Voice commands"),
    Users("Users"),
    Devices("Devices"),
    Lights("Lights"),
    Websites("Websites"),
    About("About"),
}
