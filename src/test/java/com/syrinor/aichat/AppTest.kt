/*
 * Drives MainActivity under Robolectric through its Compose tree: each test types, taps and waits
 * on texts and content descriptions, then checks what is shown, stored or launched. Most tests
 * start FastGptStub, whose replies are built from the request, so the expected texts follow from
 * the question; the failing-request and voice tests start none.
 */
package com.syrinor.aichat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.FastGptStub
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var server: HttpServer? = null

    private fun serve(version: Int = 1, force: Boolean = false) {
        // Port 8765 is the port in SERVER_URL, so the app's endpoints and version file reach this
        // stub. Passing every apiEndpoints key lets each module authenticate.
        server = FastGptStub.start(8765, version, force, *apiEndpoints.map { it.apiKey }.toTypedArray())
    }

    // server stays null in tests that start none, and any failure from stop is swallowed so it
    // cannot mask the test's own result.
    @After fun stop() { runCatching { server?.stop(0) } }

    private fun text(s: String) = rule.onNodeWithText(s, substring = true)
    // Polls for up to 5000 ms and lets Compose settle before each check; waitUntil fails the test
    // if the condition never holds.
    private fun until(condition: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); condition() }
    private fun waitFor(s: String) = until { rule.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun ask(q: String) {
        rule.onNodeWithText(rule.activity.getString(R.string.input_hint)).performTextInput(q)
        rule.onNodeWithContentDescription("发送").performClick()
        until { rule.onAllNodes(hasContentDescription("发送") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }
    private fun row(s: String) = rule.onNode(hasText(s) and hasClickAction())
    // Message delete icons are the ones with no clickable ancestor, unlike those inside drawer
    // rows; onLast takes the last of them in tree order.
    private fun latestDelete() = rule.onAllNodes(hasContentDescription("删除") and !hasAnyAncestor(hasClickAction())).onLast()
    private fun drawer() = rule.onNodeWithContentDescription("菜单").performClick()

    @Test fun startShowsSplashThenMainScreen() {
        serve()
        // With the clock frozen, the splash stays up long enough to be asserted; advancing 2500 ms
        // moves past it before normal timing resumes.
        rule.mainClock.autoAdvance = false
        text(rule.activity.getString(R.string.app_name)).assertExists()
        rule.mainClock.advanceTimeBy(2500)
        rule.mainClock.autoAdvance = true
        text(rule.activity.getString(R.string.ai_assistant_title)).assertExists()
        text(rule.activity.getString(R.string.input_hint)).assertExists()
        println(rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().joinToString("\n") { it.config[SemanticsProperties.Text].joinToString() })
    }

    @Test fun questionStreamsReasoningAndAnswerWithTable() {
        serve()
        ask("hello world")
        // This is the stub's reasoning text: it found one content field in the request and split
        // "hello world" into 2 words.
        text("收到 1 条消息，问题有 2 个词。").assertExists()
        text("你问的是：hello world").assertExists()
        rule.onNodeWithText("world").assertExists()
        text("思考过程").performClick()
        text("收到 1 条消息").assertDoesNotExist()
        latestDelete().performScrollTo().performClick()
        text("你问的是").assertDoesNotExist()
    }

    @Test fun failedRequestReplacesPlaceholder() {
        // No stub is started here, so the request to the second module cannot connect and must end
        // in the error text that names that module.
        rule.onNodeWithText(apiEndpoints[1].name).performClick()
        ask("hi")
        text("请求失败").assertExists()
        text("模块：${apiEndpoints[1].name}").assertExists()
        val messages = mutableStateOf(mapOf(1L to listOf(ChatMessage("", false)), 2L to listOf(ChatMessage("b", false))))
        val id = mutableStateOf<Long?>(1L)
        // runBlocking returns only after the launched call finishes. yield lets that call run
        // until it first suspends, and only then does the current id move from 1 to 2, so the
        // assertion checks that conversation 2 keeps its "b".
        runBlocking {
            launch { streamAnswer(apiEndpoints, mutableStateOf(0), listOf(), "", messages, id, mutableStateOf(0), mutableStateOf(true), mutableStateOf(true), this, rule.activity) }
            yield()
            id.value = 2L
        }
        assertEquals("b", messages.value[2L]!![0].content)
    }

    @Test fun conversationsAreListedSearchedSelectedDeletedAndKept() {
        serve()
        ask("alpha")
        rule.onNodeWithContentDescription("新对话").performClick()
        ask("beta")
        drawer()
        rule.onNodeWithText("搜索聊天记录...").performTextInput("alp")
        row("beta").assertDoesNotExist()
        row("alpha").performClick()
        text("你问的是：alpha").assertExists()
        // After the activity is recreated, the drawer must still list both conversations.
        rule.activityRule.scenario.recreate()
        drawer()
        rule.onNode(hasContentDescription("删除") and hasAnyAncestor(hasText("beta") and hasClickAction())).performClick()
        row("beta").assertDoesNotExist()
        row("alpha").performClick()
        text("你问的是：alpha").assertExists()
        assertEquals(1, loadConversationMessages(rule.activity).size)
    }

    @Test fun keyboardScrollsToLatestMessage() {
        serve()
        ask("hi")
        val latest = latestDelete()
        // Right after the reply, the last message's delete icon is off screen; a dispatched 100 px
        // bottom keyboard inset plus 300 ms must bring it into view.
        latest.assertIsNotDisplayed()
        val ime = WindowInsetsCompat.Type.ime()
        val insets = WindowInsetsCompat.Builder().setInsets(ime, Insets.of(0, 0, 0, 100)).setVisible(ime, true).build()
        rule.runOnUiThread { ViewCompat.dispatchApplyWindowInsets(rule.activity.window.decorView, insets) }
        rule.mainClock.advanceTimeBy(300)
        latest.assertIsDisplayed()
    }

    @Test fun pickedAvatarShowsIsKeptAndCanBeHidden() {
        serve()
        val uri = Uri.parse("content://images/1")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(ByteArray(64)) }
        ask("hi")
        drawer()
        text("设置").performClick()
        text("选择用户头像").performClick()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        text("确定").performClick()
        rule.onNodeWithContentDescription("用户头像").assertExists()
        rule.activityRule.scenario.recreate()
        drawer()
        row("hi").performClick()
        rule.onNodeWithContentDescription("用户头像").assertExists()
        drawer()
        text("设置").performClick()
        // Flipping the only toggleable node and confirming must hide both the user avatar and the
        // default AI avatar.
        rule.onNode(isToggleable()).performClick()
        text("确定").performClick()
        rule.onNodeWithContentDescription("用户头像").assertDoesNotExist()
        rule.onNodeWithContentDescription("默认AI头像").assertDoesNotExist()
    }

    @Test fun updateDownloadsAndInstalls() {
        serve(2)
        waitFor("第 2 版")
        text("稍后更新").assertExists()
        text("立即更新").performClick()
        until { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(rule.activity).nextStartedActivity
        // The install intent must use a content URI, and the saved file must hold all APK_SIZE
        // bytes that the stub served.
        assertEquals("content", intent.data!!.scheme)
        assertEquals(FastGptStub.APK_SIZE.toLong(), File(rule.activity.cacheDir, "updates/update.apk").length())
    }

    @Test fun forcedUpdateCannotBeLaterAndFailedDownloadSaysSo() {
        serve(2, true)
        waitFor("第 2 版")
        text("稍后更新").assertDoesNotExist()
        // Stopping the stub before the tap makes the APK download fail, and the app must report
        // that failure in a toast.
        server!!.stop(0)
        text("立即更新").performClick()
        until { ShadowToast.getTextOfLatestToast()?.startsWith("下载失败") == true }
    }

    @Test fun voiceInputFillsTheField() {
        rule.onNodeWithContentDescription("语音输入").performClick()
        val activity = shadowOf(rule.activity)
        val started = activity.nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("语音问题"))
        activity.receiveResult(started.intent, Activity.RESULT_OK, result)
        rule.onNodeWithText("语音问题").assertExists()
    }
}
