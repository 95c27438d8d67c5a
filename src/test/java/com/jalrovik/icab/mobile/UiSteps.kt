package com.jalrovik.icab.mobile

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.test.IcabTestRunner
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext

/** Steps a user takes on the screens, waiting for the backend where a screen does. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.tap(text: String): SemanticsNodeInteraction {
    waitForText(text)
    return onNodeWithText(text).apply { runCatching { performScrollTo() }; performClick() }
}

/** Types into the [index]th text field on screen. */
fun ComposeTestRule.type(index: Int, value: String) {
    waitUntil(10_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
    onAllNodes(hasSetTextAction())[index].apply { runCatching { performScrollTo() } }.performTextInput(value)
}

/** Replaces the text of the [index]th text field on screen. */
fun ComposeTestRule.replace(index: Int, value: String) {
    onAllNodes(hasSetTextAction())[index].performTextReplacement(value)
}

fun ComposeTestRule.gone(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

/** An account that exists on the backend, signed in through the app's own repository. */
fun signIn(noms: String = "Awa Issa", statutPiece: String = "__PIECE_VALIDEE__"): String {
    val phone = IcabTestRunner.newPhone()
    IcabTestRunner.backend.addClient(phone, "secret12", noms, statutPiece)
    val result = runBlocking { GlobalContext.get().get<AuthRepository>().login(phone, "secret12") }
    check(result is ApiResult.Success) { "login failed: $result" }
    return phone
}
