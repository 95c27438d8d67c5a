package com.jalrovik.icab.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.jalrovik.icab.mobile.ui.RequestLocationPermission
import com.jalrovik.icab.mobile.ui.auth.PairingDialog
import com.jalrovik.icab.mobile.ui.navigation.AppNavGraph
import com.jalrovik.icab.mobile.ui.ota.OtaUpdateGate
import com.jalrovik.icab.mobile.ui.theme.IcabTheme

/**
 * deepLinkAction is Compose state, so any write recomposes AppNavGraph with the new value; null
 * means no action is pending.
 */
class MainActivity : ComponentActivity() {
    // Deep-link navigation action from intents (e.g. "new-course", "new-location").
    private val deepLinkAction = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Capture deep-link action from launch intent (cold-start). A recreated activity keeps the
        // same intent, so it takes back only the action still pending.
        deepLinkAction.value = if (savedInstanceState == null) intent?.getStringExtra(EXTRA_NAV_ACTION)
        else savedInstanceState.getString(EXTRA_NAV_ACTION)

        setContent {
            IcabTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The permission request and PairingDialog sit outside OtaUpdateGate, so they
                    // are shown whatever the gate displays.
                    RequestLocationPermission()
                    OtaUpdateGate {
                        // The consumer clears the action after handling it, so the same action is
                        // not replayed on a later recomposition.
                        AppNavGraph(
                            deepLinkAction = deepLinkAction.value,
                            onDeepLinkConsumed = { deepLinkAction.value = null },
                        )
                    }
                    // Global device-pairing dialog
                    PairingDialog()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_NAV_ACTION, deepLinkAction.value)
    }

    /**
     * Handles a new intent while the activity is running.
     * Stores its navigation action, if any.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent() return this newest intent rather than the launch intent.
        setIntent(intent)
        // An intent without the extra leaves any pending action in place instead of clearing it.
        intent.getStringExtra(EXTRA_NAV_ACTION)?.let { action ->
            deepLinkAction.value = action
        }
    }

    companion object {
        /** Intent extra key that carries the navigation action. */
        const val EXTRA_NAV_ACTION = "nav_action"

        /** Navigation action: new course. */
        const val NAV_ACTION_NEW_COURSE = "new-course"

        /** Navigation action: new location. */
        const val NAV_ACTION_NEW_LOCATION = "new-location"
    }
}
