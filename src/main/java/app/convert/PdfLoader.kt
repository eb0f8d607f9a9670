package app.convert

import android.graphics.pdf.PdfRenderer
import io.flutter.plugins.webviewflutter.ResultCompat
import kotlin.jvm.internal.Ref
import java.io.IOException

// 读取 PDF 页数、转发调用结果、生成集合元素的字符串表示。
class PdfLoader(
    private val target: Any,
    private val kind: Int,
) : (Any?) -> Any {
    override fun invoke(request: Any?): Any {
        // Kind 0 records the page count, and kind 1 forwards a Result wrapped in ResultCompat.
        // Other kinds print a collection element, showing the collection itself as
        // "(this Collection)" so it does not recurse.
        when (kind) {
            0 -> {
                val pdfRenderer = request as PdfRenderer
                // 记录 PdfRenderer 读取的页数，并限制在 1 至 200 页。
                val totalPages = pdfRenderer.pageCount
                (target as Ref.IntRef).element = totalPages
                // The count is stored before the range check, so the caller still sees it when a
                // 0-page or 201-page file throws.
                if (totalPages !in 1..200) throw IOException("PDF 页数必须在 1 至 200 页之间")
                return Unit
            }
            1 -> {
                val result = request as Result<Any?>
                (target as (Any) -> Any?).invoke(ResultCompat(result))
                return Unit
            }
            else -> return if (request === target) "(this Collection)" else request.toString()
        }
    }
}
