package com.syrinor.aichat

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun downloadAndInstallUpdate(
    context: Context,
    isDownloading: MutableState<Boolean>,
    newVersionInfo: MutableState<VersionInfo?>,
    downloadProgress: MutableState<Float>,
    showUpdateDialog: MutableState<Boolean>
) {
    isDownloading.value = true

    try {
        val versionInfo = newVersionInfo.value!!
        val apkFile = downloadApk(
            context = context,
            downloadUrl = versionInfo.apkUrl,
            onProgress = { progress -> downloadProgress.value = progress }
        )

        if (apkFile != null) {
            installApk(context, apkFile)
            showUpdateDialog.value = false

            // 启动安装后自动退出应用
            delay(500)
            android.os.Process.killProcess(android.os.Process.myPid())
        } else {
            android.widget.Toast.makeText(context, "下载失败", android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Log.e("Update", "下载APK失败: ${e.message}", e)
        android.widget.Toast.makeText(context, "下载失败: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
    } finally {
        isDownloading.value = false
        downloadProgress.value = 0f
    }
}

private fun persistAvatarUris(
    context: Context,
    userAvatarUri: MutableState<Uri?>,
    aiAvatarUri: Uri?
) {
    saveAvatarUris(
        context = context,
        userAvatarUri = userAvatarUri.value?.toString(),
        aiAvatarUri = aiAvatarUri?.toString()
    )
}
