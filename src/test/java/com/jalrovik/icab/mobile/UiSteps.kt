package com.jalrovik.icab.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.test.IcabTestRunner
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.time.Duration

/** Steps a user takes on the screens, waiting for the backend where a screen does. */

/**
 * Waits for [condition], letting the main looper's clock move on and run what the app posted to
 * it meanwhile, as a device's would.
 */
fun ComposeTestRule.waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitFor(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.tap(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitForText(text, substring)
    return onNodeWithText(text, substring).apply { runCatching { performScrollTo() }; performClick() }
}

/** Types into the [index]th text field on screen. */
fun ComposeTestRule.type(index: Int, value: String) {
    waitFor(10_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
    onAllNodes(hasSetTextAction())[index].apply { runCatching { performScrollTo() } }.performTextInput(value)
}

/** Replaces the text of the [index]th text field on screen. */
fun ComposeTestRule.replace(index: Int, value: String) {
    onAllNodes(hasSetTextAction())[index].performTextReplacement(value)
}

fun ComposeTestRule.gone(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

/** The activity the scenario shows now. */
fun ActivityScenario<MainActivity>.current(): MainActivity {
    var activity: MainActivity? = null
    onActivity { activity = it }
    return activity!!
}

/** Answers the photo picker the screen just opened with a picture of [bytes], or with an item since deleted. */
fun ActivityScenario<MainActivity>.pickPhoto(bytes: ByteArray?) {
    val activity = current()
    val photo = Uri.parse("content://media/picked/" + bytes.contentHashCode())
    shadowOf(activity.contentResolver).registerInputStreamSupplier(photo) {
        if (bytes == null) throw FileNotFoundException(photo.toString()) else ByteArrayInputStream(bytes)
    }
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
}

/** An account that exists on the backend, signed in through the app's own repository. */
fun signIn(noms: String = "Awa Issa", statutPiece: String = "__PIECE_VALIDEE__"): String {
    val phone = IcabTestRunner.newPhone()
    IcabTestRunner.backend.addClient(phone, "secret12", noms, statutPiece)
    val result = runBlocking { GlobalContext.get().get<AuthRepository>().login(phone, "secret12") }
    check(result is ApiResult.Success) { "login failed: $result" }
    return phone
}
