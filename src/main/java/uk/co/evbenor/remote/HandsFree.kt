package uk.co.evbenor.remote

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Hands-free listening for the phone app.
 *
 * The phone's speech service is started again and again, back to back. Where the phone can, the
 * voice recognition kept on the phone is used. Whatever is heard is passed on, preferring a
 * result that holds the wake word.
 *
 * It only listens while the caller reports the screen as shown, and stops as soon as the screen
 * is hidden. The screen is kept awake for as long as it listens.
 *
 * The microphone is asked for when this is switched on.
 */
class HandsFree(private val context: Context) {

    /** Something was heard. */
    private var heard: ((String) -> Unit)? = null

    /** Problems worth telling the person about. Blank clears them. */
    private var trouble: ((String) -> Unit)? = null

    /** The current recogniser, kept between listens so a fresh one is not built each time. */
    private var recognizer: SpeechRecognizer? = null

    /** Whether the microphone was allowed. */
    private var allowed = false

    /** Whether the screen is up and listening may run. */
    private var shown = false

    /** Failures in a row. Too many in a row is sent to the person rather than looped on quietly. */
    private var failures = 0

    /**
     * Asks for the microphone and passes on whether it was allowed. By default it answers that
     * it was not.
     */
    var askForMicrophone: ((Boolean) -> Unit) -> Unit = { it(false) }

    /** Keeps the screen awake while this listens. Set by the caller. */
    var keepScreenOn: (Boolean) -> Unit = {}

    /**
     * All delayed restarts are posted here, so clearing it with null drops every queued listen at
     * once.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Whether hands-free is possible at all, with a speech service on the phone. */
    val available: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)

    /** Whether the phone's own voice recognition is available, so that speech is heard on the phone. */
    val onPhone: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        SpeechRecognizer.isOnDeviceRecognitionAvailable(context)

    /** Switches listening on, once the microphone is allowed and the screen is up. */
    fun start(onHeard: (String) -> Unit, onTrouble: (String) -> Unit) {
        // The callbacks are stored before asking, because the answer may call listen(), which
        // returns early while heard is null.
        heard = onHeard
        trouble = onTrouble
        failures = 0
        askForMicrophone { granted ->
            allowed = granted
            // A refusal leaves allowed false, so later onScreen(true) calls do not listen either.
            if (!granted) {
                onTrouble(
                    "Allow the microphone for Controly Remote in the phone's Settings, " +
                        "then switch hands-free on again.",
                )
            } else {
                listen()
            }
        }
    }

    /** Switches listening off. */
    fun stop() {
        // With heard null, any queued or later listen() returns at once.
        heard = null
        trouble = null
        end()
    }

    /** The screen was shown or hidden; listening runs only while it is shown. */
    fun onScreen(now: Boolean) {
        // Set before listen(), which checks it.
        shown = now
        if (now) listen()
        else end()
    }

    /** Stops listening, drops the recogniser and lets the screen sleep again. */
    private fun end() {
        // Pending restarts are cleared first, so a delayed listen cannot build a new recogniser
        // after this ends.
        main.removeCallbacksAndMessages(null)
        // Cancel or destroy may throw; the recogniser is dropped either way.
        recognizer?.let { r -> runCatching { r.cancel(); r.destroy() } }
        recognizer = null
        keepScreenOn(false)
    }

    /**
     * Replaces any restart already waiting, so at most one is queued.
     */
    private fun again(after: Long) {
        main.removeCallbacksAndMessages(null)
        main.postDelayed({ listen() }, after)
    }

    private fun listen() {
        // start() and onScreen() can arrive in either order; only the later of them gets past
        // this.
        if (heard == null || !shown || !allowed) return
        keepScreenOn(true)
        // Reuses the kept recogniser; if building one throws, r is null.
        val r = recognizer ?: runCatching {
            // The version check is repeated beside the call so the API 33 guard sits where the
            // newer method is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && onPhone) {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            } else {
                SpeechRecognizer.createSpeechRecognizer(context)
            }
        }.getOrNull()?.also { it.setRecognitionListener(listener); recognizer = it }
        if (r == null) {
            keepScreenOn(false)
            trouble?.invoke("This phone has no speech service for hands-free listening.")
            return
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        // A start that throws is retried after 2 seconds and is not counted in failures.
        runCatching { r.startListening(intent) }.onFailure { again(2000) }
    }

    private val listener = object : RecognitionListener {
        // A blank message clears any trouble shown earlier.
        override fun onReadyForSpeech(params: Bundle?) { trouble?.invoke("") }
        override fun onResults(results: Bundle?) {
            failures = 0
            val texts = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
            (texts.firstOrNull { wakeCommand(it) != null } ?: texts.firstOrNull())?.let { heard?.invoke(it) }
            again(250)
        }
        override fun onError(error: Int) {
            when (error) {
                // No match and silence are normal between commands, so they reset the count
                // instead of adding to it.
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> { failures = 0; again(300) }
                // No restart is queued here; listening stays off until start() or onScreen(true).
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> { keepScreenOn(false); trouble?.invoke("The phone won't let the app use the microphone.") }
                else -> {
                    // The recogniser is rebuilt on the next listen. The wait grows by 500 ms per
                    // failure, from 500 up to 3500 ms after the seventh.
                    failures++
                    recognizer?.let { runCatching { it.destroy() } }
                    recognizer = null
                    // On the eighth failure in a row nothing is queued, and failures resets only
                    // through start(), a result or no match.
                    if (failures >= 8) {
                        // Too many failures in a row: stop and tell the person.
                        keepScreenOn(false)
                        trouble?.invoke("The phone's speech service keeps failing (error $error). Switch hands-free off and on to try again.")
                    } else again(failures * 500L)
                }
            }
        }
        // The interface requires these; no action is taken.
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
