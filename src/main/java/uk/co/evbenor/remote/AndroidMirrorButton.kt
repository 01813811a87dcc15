/*
 * Shows a full-width button that either stops the mirroring service or walks the user through
 * starting it, with any status text the service publishes underneath. Starting runs in a fixed
 * chain: begin collects the permissions this Android version needs, the permission launcher's
 * callback opens the system recording prompt, and the record launcher's callback starts
 * MirrorService with the agreement. Which button appears depends on MirrorService.running as read
 * when this composes.
 */
package uk.co.evbenor.remote

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Starts or stops mirroring: asks for the runtime permissions, then asks to record the screen. */
@Composable
fun MirrorStartButton() {
    val context = LocalContext.current

    // Capture agreed: start the broadcasting service with the agreement attached.
    val record = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val data = result.data
        // A cancelled prompt gives a code other than RESULT_OK, so nothing starts; only when the
        // code is OK and the returned Intent exists are both handed to the service together.
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            MirrorService.start(context, result.resultCode, data)
        }
    }

    // The recording prompt, asked after the permission requests.
    fun askForScreen() {
        val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
            as MediaProjectionManager
        // The consent screen's answer does not come back here but arrives in record's callback
        // above.
        record.launch(manager.createScreenCaptureIntent())
    }

    // The callback ignores the grant results, so a refused permission still leads on to the
    // recording prompt.
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { askForScreen() }

    fun begin() {
        val owed = buildList {
            // Carry the audio on Android 10 and on.
            if (Build.VERSION.SDK_INT >= 29) add(Manifest.permission.RECORD_AUDIO)
            // Notifications need asking for on Android 13 and on.
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // On Android 9 and earlier the list is empty, so the permission step is skipped and the
        // recording prompt opens at once; on Android 13 both permissions are asked for in one
        // request.
        if (owed.isEmpty()) askForScreen() else permissions.launch(owed.toTypedArray())
    }

    fun end() = MirrorService.stop(context)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (MirrorService.running) {
            Button(
                onClick = ::end,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                content = MirrorButtonLabels.stopLabel,
            )
        } else {
            Button(
                onClick = ::begin,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                content = MirrorButtonLabels.startLabel,
            )
        }

        // Whatever the service reports about how things are.
        if (MirrorService.status.isNotEmpty()) {
            Text(
                MirrorService.status,
                color = Color.White,
                fontSize = 15.sp,
            )
        }
    }
}
