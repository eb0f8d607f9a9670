/*
 * Acts as a progress callback taking a phase name and completed and total page counts. Each call
 * checks for cancellation, then throws if the output directory holds more than 512 MB, and
 * otherwise posts a progress event tagged with the task id to the main handler.
 */
package app.convert

import java.io.File
import java.io.IOException

internal class ConvertProgressListener(
    private val plugin: FileConversionPlugin,
    private val outputDir: File,
    private val taskId: String,
) : (String, Int, Int) -> Unit {
    override fun invoke(
        phase: String,
        completedPages: Int,
        totalPages: Int,
    ) {
        plugin.checkCancelled()
        // Only the directory's direct children are summed, and a null listing counts as zero
        // bytes.
        val size = outputDir.listFiles()?.sumOf(File::length) ?: 0L
        if (size > 536_870_912L) throw IOException("转换结果超过 512 MB，请缩小文件或页码范围")
        plugin.mainHandler.post {
            plugin.emitEvent(
                mapOf(
                    "type" to "progress",
                    "fileName" to taskId,
                    "status" to phase,
                    "completedPages" to completedPages,
                    "totalPages" to totalPages,
                    "currentFileBytes" to 0L,
                    "totalFileBytes" to 0L,
                ),
            )
        }
    }
}
