/*
 * Handles the download-complete broadcast for the update package. It ignores other download ids
 * and asks DownloadManager whether the matching one succeeded. It then checks that the saved APK
 * exists and declares this app's package name, and hands it to the system installer through a
 * FileProvider URI. It reads activity.downloadId and activity.downloadedApkFile, so both must be
 * set before the download finishes.
 */
package app.plugin

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.telvator.lmatgf.MainActivity

class DownloadCompleteReceiver(val activity: MainActivity) : BroadcastReceiver() {
    override
    fun onReceive(context: Context, intent: Intent) {
        // When the extra is absent the id is -1, so such a broadcast returns at the comparison
        // unless downloadId is also -1.
        val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (completedId != activity.downloadId) {
            return
        }

        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The download counts as complete only if the cursor has a row, the status column exists
        // and its value is STATUS_SUCCESSFUL; use closes the cursor in every case.
        val completed = downloadManager.query(
            DownloadManager.Query().setFilterById(completedId)
        ).use { cursor ->
            cursor.moveToFirst() &&
                cursor.getColumnIndex(DownloadManager.COLUMN_STATUS).takeIf { it >= 0 }
                    ?.let { cursor.getInt(it) == DownloadManager.STATUS_SUCCESSFUL } == true
        }

        if (!completed) {
            Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }

        val apkFile = activity.downloadedApkFile ?: return
        if (!apkFile.exists()) {
            Toast.makeText(activity, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        // An update package must be this app, so the installer enforces the same signing key
        val archiveInfo = try {
            // Any exception while parsing the archive becomes null, which then fails the
            // package-name check just as a mismatch does.
            activity.packageManager.getPackageArchiveInfo(apkFile.path, 0)
        } catch (_: Exception) {
            null
        }
        if (archiveInfo?.packageName != activity.packageName) {
            // A file that is not this app's package is deleted before the failure toast, so it is
            // not left in place.
            apkFile.delete()
            Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }

        // Before O no per-app install permission exists, so only O and later can stop here and
        // open the settings page instead of installing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Toast.makeText(activity, "请允许安装未知来源应用后继续更新", Toast.LENGTH_LONG).show()
            activity.startActivity(settingsIntent)
            return
        }

        // The authority must match a provider declared for this app, or getUriForFile throws; the
        // read grant lets the installer open the content URI.
        val apkUri = FileProvider.getUriForFile(
            activity,
            "com.example.app.update.fileprovider",
            apkFile
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(installIntent)
    }
}
