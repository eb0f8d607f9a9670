/*
 * Removes picked files from the handler's shared maps or from storage, chosen by kind. Kind 0
 * forgets one id from both sources and encryptedFiles. Any other kind deletes original files, but
 * only those whose recorded encryption output still hashes to its stored value and whose source
 * still hashes to the value taken when it was added. Each requested id ends up either in the
 * deleted list or as a numbered retained message.
 */
package file.lmenc

import android.provider.DocumentsContract
import io.flutter.plugin.common.MethodCall

class FileDeleter(
    private val call: MethodCall,
    private val handler: FileCryptoHandler,
    private val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                val id = call.argument<String>("")
                handler.sources.remove(id)
                handler.encryptedFiles.remove(id)
                emptyMap<String, Any>()
            }
            else -> {
                // A missing argument becomes an empty list, so the reply then holds two empty
                // lists.
                val ids = call.argument<List<String>>("") ?: emptyList()
                val deleted = ArrayList<String>()
                val retained = ArrayList<String>()
                // distinct() stops one id being handled twice; the number in a retained message is
                // its 1-based position after that.
                ids.distinct().forEachIndexed { index, id ->
                    try {
                        val verified = handler.encryptedFiles[id]
                            ?: throw CryptoException(
                                "没有可验证的加密结果，原文件保留"
                            )
                        val source = verified.source
                        // The output is checked before the source, so an original is never deleted
                        // while its encrypted copy is missing or altered; contentEquals compares
                        // array contents.
                        val outputHash =
                            handler.computeSha256ForUri(verified.output, 106954752L).first
                        if (!outputHash.contentEquals(verified.hash)) {
                            throw CryptoException("加密结果已变化，原文件保留")
                        }
                        val sourceUri = source.uri
                        val sourceHash = handler.computeSha256ForUri(sourceUri, 104857600L).first
                        if (!sourceHash.contentEquals(source.hash)) {
                            throw CryptoException("原文件已变化，未删除")
                        }
                        val activity = handler.activity
                        // A URI that is not a document URI skips deleteDocument, and a false from
                        // either call keeps the original and both map entries.
                        if (DocumentsContract.isDocumentUri(
                                activity,
                                sourceUri
                            ) &&
                            DocumentsContract.deleteDocument(
                                activity.contentResolver,
                                sourceUri
                            )
                        ) {
                            deleted += id
                            handler.sources.remove(id)
                            handler.encryptedFiles.remove(id)
                        } else {
                            throw CryptoException(
                                "文件提供方未允许删除，请在文件管理器处理，原文件保留"
                            )
                        }
                    } catch (e: Exception) {
                        retained += "" + (index + 1) + "" + handler.errorMessage(e)
                    }
                }
                mapOf("deleted" to deleted, "retained" to retained)
            }
        }
    }
}
