/*
 * Runs one of three small jobs chosen by kind, and state and target are read differently for each
 * kind. Kind 0 takes the bitmap held in a Ref.ObjectRef, draws it scaled and centred on one page
 * of the given PdfDocument, and writes the document to a file. Kind 1 calls the converter's
 * cancelAction and feeds each character of a string into a MessageDigest as two bytes. Any other
 * kind completes a web page's JavaScript prompt from a ResultCompat, or logs the failure.
 */
package app.convert

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.webkit.JsPromptResult
import app.document.DocumentConverter
import app.encoding.TextFileConverter
import io.flutter.plugins.webviewflutter.ResultCompat
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import kotlin.jvm.internal.Ref
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

// 单张位图居中写入 A4 PDF、按字符更新摘要、回传网页提示框结果。
class PdfWriter(
    private val kind: Int,
    private val state: Any,
    private val target: Any,
) : (Any) -> Any? {
    override fun invoke(request: Any): Any? {
        when (kind) {
            0 -> {
                val bitmap = (state as Ref.ObjectRef<Bitmap>).element
                val document = request as PdfDocument
                document.startPage(PdfDocument.PageInfo.Builder(DocumentConverter.PAGE_WIDTH, DocumentConverter.PAGE_HEIGHT, 1).create()).also { page ->
                    try {
                        page.canvas.drawColor(Color.WHITE)
                        // The minimum keeps the aspect ratio inside a 523x770 box, and it also
                        // enlarges small bitmaps; for example, 1000x2000 gives min(0.523, 0.385) =
                        // 0.385 and is drawn at 385x770.
                        val scale = minOf(523f / bitmap.width, 770f / bitmap.height)
                        val drawWidth = bitmap.width * scale
                        val drawHeight = bitmap.height * scale
                        // Halving the leftover page space leaves equal margins on both sides.
                        val left = (DocumentConverter.PAGE_WIDTH - drawWidth) / 2f
                        val top = (DocumentConverter.PAGE_HEIGHT - drawHeight) / 2f
                        // FILTER_BITMAP_FLAG makes scaling filter the bitmap rather than sample
                        // the nearest pixel.
                        page.canvas.drawBitmap(bitmap, null, RectF(left, top, left + drawWidth, top + drawHeight), Paint(Paint.FILTER_BITMAP_FLAG))
                    } finally {
                        // The page must be finished before writeTo, so this runs in finally even
                        // if drawing throws.
                        document.finishPage(page)
                    }
                }
                // The target file is overwritten, and the document is left open for the caller.
                FileOutputStream(target as File).buffered().use { output -> document.writeTo(output) }
            }
            1 -> {
                // cancelAction runs once per string, before any of its characters are hashed.
                val value = request as String
                (state as TextFileConverter).cancelAction()
                val digest = target as MessageDigest
                for (characterIndex in value.indices) {
                    val character = value[characterIndex]
                    // Each UTF-16 char is fed high byte first, then low byte; for example, 'A'
                    // (0x0041) adds 0x00 then 0x41, and toByte keeps only the low 8 bits.
                    digest.update((character.code ushr 8).toByte())
                    digest.update(character.code.toByte())
                }
            }
            else -> {
                val result = request as ResultCompat<*>
                val client = state as WebChromeClientProxyApi.WebChromeClientImpl
                // On failure, the error is passed to the registrar's logError with the tag
                // "WebChromeClientImpl".
                if (result.isFailure) {
                    val registrar = client.api.pigeonRegistrar
                    val error = result.exceptionOrNull()!!
                    registrar.logError("WebChromeClientImpl", error)
                } else {
                    val value = result.getOrNull() as String?
                    val prompt = target as JsPromptResult
                    // A non-null string confirms the prompt with that text, and null cancels it.
                    if (value != null) prompt.confirm(value) else prompt.cancel()
                }
                // This branch returns null, while the other two return Unit.
                return null
            }
        }
        return Unit
    }
}
