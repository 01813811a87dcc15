/*
 * Checks the voice features at two levels. VoiceWordsTest feeds phrases to understand() against a
 * fixed Shortcuts and compares each Command in the short text form that gist gives. VoiceTest
 * drives the Voice page instead: Robolectric's package manager is given a speech activity or a
 * recognition service, and recognized words are delivered through receiveResult or the
 * SpeechRecognizer shadow.
 */
package uk.co.evbenor.remote

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

// Jobs 17 to 19: voice commands, on demand and hands-free, and the example phrases.

/** What a command does, in a few words. */
private fun gist(c: Command): String = when (c) {
    is Command.Open -> "open ${c.type} ${c.id}"
    is Command.Light -> "light ${c.id} ${if (c.on) "on" else "off"}" + (c.brightness?.let { " $it" } ?: "")
    is Command.Press -> "press ${c.key}"
    is Command.Do -> "${c.action} ${c.value} ${c.kind}".trim()
    is Command.Choose -> c.options.joinToString(" or ", "choose ") { gist(it) }
    is Command.Unknown -> "unknown"
}

@RunWith(RobolectricTestRunner::class)
class VoiceWordsTest {
    /**
     * The lists that the phrases are matched against. The ids can differ from the names, as "401"
     * does for Sky Sports and "b" for the bedroom light.
     */
    private val tv = Shortcuts(
        kind = "tv",
        buttons = "up down left right ok back home volup voldown mute pause resume chup chdown forward rewind".split(' '),
        screens = listOf(Item("home", "Home"), Item("radio", "Radio"), Item("web", "Web")),
        sites = listOf(Item("news", "BBC News")),
        channels = listOf(Item("1", "BBC One"), Item("3", "ITV"), Item("401", "Sky Sports"), Item("4", "Channel 4")),
        lights = listOf(Item("b", "Bedroom light"), Item("k1", "Kitchen ceiling"), Item("k2", "Kitchen worktop")),
        asks = listOf("page", "search", "settings", "logout", "input", "channel"),
        inputs = listOf(Item("hdmi1", "HDMI 1"), Item("hdmi2", "HDMI 2")),
    )

    @Test fun everyExampleDoesWhatItsGroupSays() {
        // Comparing whole maps means every example in voiceHelp needs an entry here, and any entry
        // for a phrase no longer in voiceHelp fails. Repeated examples collapse into one key.
        val wanted = mapOf(
            "Open Movies" to "page movies", "Open Live TV" to "page live", "Open Series" to "page series",
            "Show the TV guide" to "page live",
            "Watch BBC One" to "open channel 1", "Play ITV" to "open channel 3",
            "Put on Sky Sports" to "open channel 401", "Switch to Channel 4" to "open channel 4",
            "Search for Paddington" to "search paddington", "Search for the film Paddington" to "search paddington movie",
            "Find the series Bluey" to "search bluey series",
            "Pause" to "press pause", "Stop" to "press pause", "Resume" to "press resume", "Play" to "press resume",
            "Carry on" to "press resume", "Fast forward" to "press forward", "Rewind" to "press rewind",
            "Next channel" to "press chup", "Previous channel" to "press chdown", "Channel up" to "press chup",
            "Channel down" to "press chdown",
            "Volume up" to "press volup", "Louder" to "press volup", "Volume down" to "press voldown",
            "Quieter" to "press voldown", "Mute" to "press mute", "Unmute" to "press mute",
            "Up" to "press up", "Down" to "press down", "Left" to "press left", "Right" to "press right",
            "OK" to "press ok", "Select" to "press ok", "Back" to "press back", "Home" to "press home",
            "Open Radio" to "open screen radio", "Open BBC News" to "open site news",
            "Turn on the bedroom light" to "light b on", "Turn the bedroom light off" to "light b off",
            "Turn off all the lights" to "light all off", "Set the bedroom light to 40 percent" to "light b on 40",
            "Open Settings" to "settings", "Log out" to "logout", "Switch user" to "logout",
            "Switch input to HDMI 1" to "input hdmi1", "Open HDMI 2" to "input hdmi2",
        )
        assertEquals(wanted, voiceHelp.flatMap { it.examples }.associateWith { gist(understand(it, tv)) })
        // "the kitchen" fits both kitchen lights, so a Choose is returned with both options in the
        // order of lights.
        assertEquals("choose light k1 on or light k2 on", gist(understand("Turn on the kitchen", tv)))
        // The sound switched off or on is the mute button, not a light.
        assertEquals(listOf("press mute", "press mute"), listOf("Turn the sound off", "Switch the sound back on").map { gist(understand(it, tv)) })
        // A name that matches nothing yields Unknown carrying the message to show.
        assertEquals(Command.Unknown("Nothing saved is called \"the garage\"."), understand("Open the garage", tv))
    }
}

class VoiceTest : OnPhone() {
    /**
     * A component to register with the package manager, so that the app can find a speech prompt
     * or recognizer.
     */
    private val speech = ComponentName("com.example.speech", "com.example.speech.Speech")

    /** Answers the speech prompt the app opened with [words], as the system's prompt would. */
    private fun answer(words: String) {
        val phone = shadowOf(app.activity)
        // The prompt is started after the tap's effects run, so the test waits for it. peek leaves
        // it queued for the next line to take.
        until("the speech prompt") { phone.peekNextStartedActivityForResult() != null }
        val prompt = phone.nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, prompt.action)
        val said = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(words))
        phone.receiveResult(prompt, Activity.RESULT_OK, said)
    }

    @Test fun saidOnDemandReachesTheTvAndSeveralMatchesOfferAChoice() {
        pair()
        signIn()
        shadowOf(app.activity.packageManager).run {
            addActivityIfNotPresent(speech)
            // The DEFAULT category is needed for the app's implicit speech intent to resolve to
            // this activity.
            addIntentFilterForActivity(speech, IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        tap("Voice")
        answer("Open Nature")
        until("Nature on the TV") { tv.channel?.name == "Nature" }
        // Every light fits "the light", so the app asks which.
        tap("Listen for a command")
        answer("Switch on the light")
        // "Hall on" is one of the choices offered for "the light". Only that light may change, as
        // the next lines check.
        tap("Hall on")
        until("the hall light on") { tv.lights.first { it.name == "Hall" }.on }
        assertFalse(tv.lights.first { it.name == "Lounge lamp" }.on)
    }

    @Test fun handsFreeCarriesOutOnlyWhatFollowsTheName() {
        pair()
        signIn()
        shadowOf(app.activity.packageManager).run {
            addServiceIfNotPresent(speech)
            // Hands-free listens through a recognition service, not the prompt activity, and needs
            // RECORD_AUDIO granted below.
            addIntentFilterForService(speech, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap("Voice")
        tap("Switch it on")
        shows("Hands-free is on")
        // Waits until the newest recognizer has been started with an intent, which means the app
        // is listening.
        until("listening") { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null }
        // Delivers results in the given order, likeliest first, as the recognizer's results bundle
        // holds them.
        fun hear(vararg heard: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*heard)) },
        )
        hear("Volume up")
        app.waitForIdle()
        // "Volume up" lacks the name, so nothing is shown as heard and nothing is pressed.
        assertTrue(showsNo("Heard"))
        // The result holding the name is preferred to the likelier one.
        hear("Pause", "Controly pause")
        until("pause at the TV") { "pause" in tv.pressed }
        shows("Heard: \u201cpause\u201d")
        // Only pause reached the TV, which proves that the earlier "Volume up" was never sent.
        assertEquals(listOf("pause"), tv.pressed)
    }
}
