/*
 * Hosts the Compose app and connects it to Android features that need an Activity: QR scanning,
 * speech recognition, permission requests, gamepads and the controller's screen mode. Each result
 * launcher is registered when the activity is built and is paired with a nullable callback field.
 * A start function stores the caller's callback and launches, and the launcher's handler invokes
 * that callback and then clears it. A second request made before the answer arrives replaces the
 * first callback. onCreate builds HandsFree and AndroidPlatform before setContent, and onStart,
 * onStop and onDestroy pass the lifecycle on to HandsFree.
 */
package uk.co.evbenor.remote

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class MainActivity : ComponentActivity() {

    // Launchers can only be registered before the Activity reaches STARTED, so
    // the pending callback is held here and the registered lambda just fetches
    // it - whichever screen is actually waiting.
    private var scanned: ((String?) -> Unit)? = null

    /**
     * The scan contents reach whichever callback startScan stored, and are null when the scan is
     * cancelled.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        scanned?.invoke(result.contents)
        // Cleared so a later result can't reach a callback that was already answered.
        scanned = null
    }

    private var heard: ((String?) -> Unit)? = null

    private val speech = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val words = if (result.resultCode == RESULT_OK)
            // Only the first recognition result is passed on; a cancelled or failed recognition
            // gives null.
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        else null
        heard?.invoke(words)
        heard = null
    }

    private var microphoneAnswer: ((Boolean) -> Unit)? = null

    private val microphone = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        microphoneAnswer?.invoke(granted)
        microphoneAnswer = null
    }

    private var permissionsAnswer: ((Boolean) -> Unit)? = null

    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        permissionsAnswer?.invoke(results.values.all { it })
        permissionsAnswer = null
    }

    /**
     * Set in onCreate, which the lifecycle runs before onStart, onStop and onDestroy use it.
     */
    private lateinit var handsFree: HandsFree

    // No gamepad support below API 28.
    fun gamepad(): Gamepad? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) null
        else AndroidGamepad(
            applicationContext,
            ask = { needed, deal ->
                // Ask only when one of the permissions isn't granted yet.
                val missing = needed.any {
                    // Any single missing permission sends the whole list to the system prompt, and
                    // already granted ones are simply reported again.
                    checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
                }
                if (missing) {
                    // deal is answered later by the permissions launcher with the combined result.
                    permissionsAnswer = deal
                    permissions.launch(needed)
                } else deal(true)
            },
            open = { intent ->
                // Failures to start the activity are ignored.
                runCatching { startActivity(intent) }
            },
        )

    // While the controller shows: follow the sensor's orientation, keep the
    // screen on and hide the system bars until swiped in.
    fun controllerScreen(showing: Boolean) {
        // Going back to unspecified hands the choice of orientation back to the system when the
        // controller closes.
        requestedOrientation = if (showing)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR else
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // This view flag is separate from the window flag that HandsFree toggles, so turning one
        // off leaves the other in place.
        window.decorView.keepScreenOn = showing

        // The bars come back on a swipe and hide again by themselves while the controller shows.
        val shade = WindowCompat.getInsetsController(window, window.decorView)
        if (showing) {
            shade.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            shade.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            shade.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onStart() {
        super.onStart()
        // HandsFree is told when the activity becomes visible and when it stops being visible.
        handsFree.onScreen(true)
    }

    override fun onStop() {
        // Reported before super.onStop, while the activity is still fully set up.
        handsFree.onScreen(false)
        super.onStop()
    }

    override fun onDestroy() {
        handsFree.stop()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The application context is used, not the activity.
        handsFree = HandsFree(applicationContext)
        // If RECORD_AUDIO is already granted, the answer is true at once; otherwise it arrives
        // through the microphone launcher.
        handsFree.askForMicrophone = { deal ->
            val has = checkSelfPermission(
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (has) deal(true) else {
                microphoneAnswer = deal
                microphone.launch(Manifest.permission.RECORD_AUDIO)
            }
        }

        handsFree.keepScreenOn = { on ->
            if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        val platform = AndroidPlatform(
            context = applicationContext,
            startScan = { callback ->
                scanned = callback
                val options = ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Point the camera at the code on your TV or PC")
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
                scanner.launch(options)
            },
            startListening = { callback ->
                heard = callback
                try {
                    val asked = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                        )
                        .putExtra(
                            RecognizerIntent.EXTRA_PROMPT,
                            "Say what you want, such as: turn on the bedroom light"
                        )
                    speech.launch(asked)
                } catch (gone: ActivityNotFoundException) {
                    // No speech recognizer installed: answer with nothing heard.
                    heard = null
                    // The stored callback is cleared first, so a later speech result can't reach
                    // it a second time.
                    callback(null)
                }
            },
            handsFree = handsFree,
            makeGamepad = ::gamepad,
            forController = ::controllerScreen,
        )
        // The platform is built before the content is set, so the UI has it from the first frame.
        setContent { App(platform) }
    }
}
