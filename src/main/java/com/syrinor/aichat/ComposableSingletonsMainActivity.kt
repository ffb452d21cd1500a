/*
 * Holds reusable composable lambdas as fields of one object, so every caller shares the same
 * instances instead of building new ones. themedApp is the root: it wraps splashOrMain in
 * KfzsTheme, and splashOrMain picks between the splash screen and AIScreen. The other fields are
 * small content slots: icons and text for search, settings, voice input, an update prompt,
 * confirmation and deletion.
 */
package com.syrinor.aichat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrinor.aichat.ui.theme.GreenPrimary
import com.syrinor.aichat.ui.theme.KfzsTheme

internal object ComposableSingletonsMainActivity {
  // Shows the splash screen first, then switches to the main screen once it finishes
  val splashOrMain: @Composable () -> Unit = @Composable {
    // remember keeps the flag across recompositions, and mutableStateOf makes flipping it trigger
    // a recomposition. It starts as true, and only onFinished sets it to false, so the splash
    // appears once each time this enters composition.
    val showSplash = remember { mutableStateOf(true) }
    if (showSplash.value) {
      SplashScreen(onFinished = { showSplash.value = false })
    } else {
      AIScreen()
    }
  }
  /**
   * Calling splashOrMain inside KfzsTheme gives both the splash screen and AIScreen the theme's
   * values. Invoking splashOrMain directly would render them without it.
   */
  val themedApp: @Composable () -> Unit = @Composable {
    KfzsTheme {
      splashOrMain.invoke()
    }
  }
  val searchPlaceholder: @Composable () -> Unit = @Composable {
    Text(
      text = "搜索聊天记录...",
      color = Color.Gray,
      fontSize = 14.sp
    )
  }
  val searchIcon: @Composable () -> Unit = @Composable {
    Icon(
      Icons.Default.Search,
      contentDescription = "搜索",
      modifier = Modifier.size(20.dp),
      tint = Color.Gray
    )
  }
  val settingsLabel: @Composable () -> Unit = @Composable {
    Text("设置", fontSize = 16.sp)
  }
  val settingsIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Info, contentDescription = "设置")
  }
  val micIcon: @Composable () -> Unit = @Composable {
    Icon(
      Icons.Default.Mic,
      contentDescription = "语音输入",
      tint = GreenPrimary
    )
  }
  /**
   * Unlike the literal labels here, this hint text is read from a string resource.
   */
  val inputHint: @Composable () -> Unit = @Composable {
    Text(
      text = stringResource(R.string.input_hint),
      color = Color.Gray,
      fontSize = 14.sp
    )
  }
  /**
   * The RowScope receiver lets this lambda serve directly as Material3 button content.
   */
  val updateLaterLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("稍后更新")
  }
  val newVersionTitle: @Composable () -> Unit = @Composable {
    Text(
      text = "发现新版本",
      fontSize = 18.sp,
      fontWeight = FontWeight.Bold
    )
  }
  val settingsTitle: @Composable () -> Unit = @Composable {
    Text(
      text = "设置",
      fontSize = 18.sp,
      fontWeight = FontWeight.Bold
    )
  }
  val confirmLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("确定")
  }
  /**
   * This applies no theme of its own, so it takes whatever theme surrounds the call site.
   */
  val aiScreen: @Composable () -> Unit = @Composable {
    AIScreen()
  }
  val deleteIcon: @Composable () -> Unit = @Composable {
    Icon(
      Icons.Default.Delete,
      contentDescription = "删除",
      modifier = Modifier.size(18.dp),
      tint = Color.Gray.copy(alpha = 0.5f)
    )
  }
  /**
   * Both empty lambdas emit no UI.
   */
  val emptyContent1: @Composable () -> Unit = @Composable {
  }
  val emptyContent2: @Composable () -> Unit = @Composable {
  }
}
