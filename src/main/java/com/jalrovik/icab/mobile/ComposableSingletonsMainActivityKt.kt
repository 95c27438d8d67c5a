package com.jalrovik.icab.mobile

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalrovik.icab.mobile.ui.auth.PairingDialog
import com.jalrovik.icab.mobile.ui.navigation.AppNavGraph
import com.jalrovik.icab.mobile.ui.ota.OtaUpdateGate
import com.jalrovik.icab.mobile.ui.theme.IcabTheme

/**
 * Composable singletons for MainActivity
 */
object ComposableSingletonsMainActivityKt {
    /**
     * Innermost content. The theme, surface and gate below are layered around it, in that order.
     */
    internal val lambda1: @Composable () -> Unit = {
        AppNavGraph()
    }
    
    /**
     * PairingDialog is a sibling of the gate, not part of its content, so the gate cannot hold it
     * back.
     */
    internal val lambda2: @Composable () -> Unit = {
        // OTA Update Gate wraps the app navigation
        OtaUpdateGate(content = lambda1)

        // Pairing dialog sits next to the gated content
        PairingDialog()
    }
    
    internal val lambda3: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = lambda2
        )
    }
    
    /**
     * Outermost layer. The theme wraps the surface, which wraps the gate and the dialog.
     */
    internal val lambda4: @Composable () -> Unit = {
        IcabTheme(
            content = lambda3
        )
    }
}
