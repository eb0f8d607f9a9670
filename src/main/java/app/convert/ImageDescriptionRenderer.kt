package app.convert

import kotlin.jvm.internal.Ref

class ImageDescriptionRenderer(private val renderer: I4.e, private val altText: Ref.ObjectRef<String>) : R4.h_2() {
    // Puts a text node with the image's plain description in front of the image, then removes the image.
    override fun b0(image: B4.m_2) {
        val technicalText = buildString {
            val writer = I4.g(this, renderer.a)
            (I4.f(renderer, writer).b_3 as v4.b).c(image)
        }

        val label = ""
        val description = B4.z("$label$technicalText]")
        description.g()
        description.d_3 = image.d_3?.also { it.e = description }
        description.e = image
        image.d_3 = description
        description.a = image.a
        if (description.d_3 == null) description.a!!.b = description
        image.g()

        altText.element = "Markdown 图片仅保留说明文字，不加载附件或网络图片。"
    }
}
