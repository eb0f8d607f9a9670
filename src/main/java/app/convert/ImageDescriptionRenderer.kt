package app.convert

import kotlin.jvm.internal.Ref
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Image
import org.commonmark.node.Text
import org.commonmark.renderer.text.TextContentRenderer

class ImageDescriptionRenderer(private val renderer: TextContentRenderer, private val warning: Ref.ObjectRef<String>) : AbstractVisitor() {
    // Puts a text node with the image's plain description in front of the image, then removes the image.
    override fun visit(image: Image) {
        val altText = buildString {
            renderer.render(image, this)
        }

        val label = ""
        val description = Text("$label$altText]")
        image.insertBefore(description)
        image.unlink()

        warning.element = "Markdown 图片仅保留说明文字，不加载附件或网络图片。"
    }
}
