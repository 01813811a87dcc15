package uk.co.evbenor.remote

/** A recognised command, with a short summary of it in [says]. */
sealed class Command {
    data class Open(val type: String, val id: String, val name: String) : Command()
    data class Light(
        val id: String, val name: String, val on: Boolean, val brightness: Int? = null
    ) : Command()
    data class Press(val key: String, val name: String) : Command()
    /** A command that is not a device but an effect. */
    data class Do(val action: String, val value: String, val kind: String, val shows: String) : Command()
    /**
     * Says "Which one?" whatever its options hold, even an empty list.
     */
    data class Choose(val options: List<Command>) : Command()
    data class Unknown(val why: String) : Command()

    val says: String
        get() = when (this) {
            is Open    -> "Open $name"
            is Light   -> {
                val b = brightness
                // A set brightness wins over on, so Light("1", "Lamp", false, 40) says "Lamp to
                // 40%", not "Lamp off".
                if (b != null) "$name to $b%" else "$name ${if (on) "on" else "off"}"
            }
            is Press   -> name
            is Do      -> shows
            is Choose  -> "Which one?"
            is Unknown -> why
        }
}
