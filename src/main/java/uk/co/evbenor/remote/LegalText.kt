/*
 * Builds the privacy and terms statements as lists of strings, each entry a paragraph or an
 * all-capitals line standing between groups of paragraphs, and holds the support and page
 * constants they draw on. Both builders take an iphone flag and build a new list on every call. In
 * privacy, the flag drops whole entries and changes wording inside others: the game-controller
 * entry becomes null on iPhone and listOfNotNull removes it, so Android gets 11 entries and iPhone
 * 10, and the mirroring permission sentence, the second speech service and the word also are left
 * out too. Terms always has 12 entries, and only its product descriptions change with the flag.
 */
package uk.co.evbenor.remote

/** The privacy and terms statements shown in the phone app. */
object LegalText {
    /**
     * The support contact, put by string templates into the rights paragraph of privacy and the
     * last line of terms, so changing it here changes both. Being const, it is fixed at compile
     * time and copied into the code that uses it, so code in other modules built against an old
     * value keeps that value until it is rebuilt.
     */
    const val SUPPORT = "support@remote-home.example"
    /**
     * The privacy page address, kept beside the statements. The opening line of privacy names the
     * same site as plain text rather than through this constant, so the two must be kept in step
     * by hand if the site moves.
     */
    const val PRIVACY_PAGE = "https://remote-home.example/privacy"
    /**
     * The terms page address, a compile-time constant like the others. The first entry of terms
     * names the site as plain text along with a date, and a later paragraph promises to change
     * that date whenever the terms change, so the date in that string must be edited with any
     * change to the wording.
     */
    const val TERMS_PAGE = "https://remote-home.example/terms"

    /** The privacy statements. Statements that only apply to Android are left out on iPhone. */
    fun privacy(iphone: Boolean): List<String> = listOfNotNull(
        "From the privacy page on remote-home.example, last updated 1 December 2026.",
        "CONTROLY REMOTE, THE PHONE APP",
        "The phone app keeps its pairing key encrypted on your phone, has no account and no analytics, and connects to the TV or PC you pair it with. The camera is only used to scan the pairing code. If you press to speak, your phone\u2019s own speech service handles your voice and may send it to that service, under its own privacy terms. " +
            "Hands-free listening is off unless you switch it on. While it is on and Controly Remote is open on your screen, the phone keeps listening. The app acts only on what follows \u201cControly\u201d and drops everything else; it does not record or save what it hears. " +
            "Speech is turned into words on the phone where the phone and your language support it. Otherwise the sound, including things said without \u201cControly\u201d, may be sent to your phone\u2019s speech service, such as Apple\u2019s" +
            (if (iphone) "" else " or Google\u2019s") +
            ", under its own privacy terms. The phone app\u2019s connection to the TV or PC is encrypted. The web remote in a browser on your home network is not, unless you have set up secure internet access.",
        "Some versions of Controly Remote offer screen mirroring. It sends everything on your phone\u2019s screen, including messages, notifications and anything you type, and the sound from most apps, to the Controly TV or PC you paired with. It goes straight to the TV or PC over your home network, encrypted, and Controly does not record it or send it to us. It runs only after you start it, and you can stop it at any time. The microphone is not used for mirroring. " +
            (if (iphone) "" else "On an Android phone, mirroring asks for the permission Android calls recording audio, only to send the sound that apps are playing. ") +
            "You can stop your TV or PC accepting mirroring in Settings, Casting.",
        "You can switch profiles on your TV or PC from Controly Remote. The TV or PC sends the phone the profile names and, for the person signed in, their favourites and shortcuts, over the app\u2019s encrypted connection. The phone does not save them. If a profile asks for a PIN, the PIN is sent encrypted to your TV or PC to be checked, and the phone does not keep it.",
        if (iphone) null
        else "The game controller on Android asks to use Bluetooth and nearby devices, so that it can send button presses to the TV or PC you connect it to. It shows the names of devices already paired with your phone, so you can choose one. Controly does not send those names to us.",
        "The controller can ${if (!iphone) "also " else ""}control games in RetroArch. It sends your " +
            "button presses over your home network straight to the address you give it, without " +
            "encryption, and only while that controller is on the screen. RetroArch does not check " +
            "who is sending, so while its Network RetroPad setting is on, anyone on your home network " +
            "could send it button presses. Controly does not record them or send them to us. The phone " +
            "keeps the address, player number and port you chose.",
        "YOUR RIGHTS",
        "Under UK data protection law you can ask to see, correct or delete the personal data we hold about you. Email $SUPPORT.",
        "WHAT THE TV AND PC APPS SEND",
        "The full privacy page also covers the Controly TV apps for ${if (iphone) "TVs and PCs" else "Android TV and Windows"}.",
    )

    /** The terms. */
    fun terms(iphone: Boolean): List<String> = listOf(
        "From the terms page on remote-home.example, last updated 29 November 2026.",
        "These terms cover your use of Controly TV and this website. Controly TV is a private project.",
        "WHAT IT IS",
        "Controly TV is a home screen app for ${if (iphone) "TVs, with a version for PCs" else "Android TV, with an early version for Windows"}. It is not a content service: we do not host or supply TV channels, films, series or games.",
        "The optional Free TV feature can show channel lists published by other projects, and playlists you add. We do not run those lists or check who has the right to show what is in them, and channels may stop working at any time. You are responsible for having the right to watch or use any source, whether you switch it on or add it yourself, and for holding a TV Licence where the law requires one.",
        "USING IT",
        "You may install and use Controly TV on TVs, Windows PCs and phones in your own household. Please do not copy, resell or redistribute the app, or try to take it apart, without our written permission.",
        "NO GUARANTEES",
        "We work hard to make it dependable, but it is provided as it is. " +
            "Nothing in these terms limits any right you have that the law does " +
            "not allow us to limit, including for death or personal injury caused " +
            "by negligence, or for fraud. Otherwise, our liability for loss " +
            "arising from the app is limited to the amount you paid for it.",
        "CHANGES AND LAW",
        "We may update these terms and will change the date above when we do. They are governed by the law of England and Wales, and the courts of England and Wales have jurisdiction.",
        "Questions: $SUPPORT.",
    )
}
