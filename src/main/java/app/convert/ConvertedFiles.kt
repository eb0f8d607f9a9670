/*
 * Pairs the produced files with a warning string; data-class equality still compares both fields.
 */
package app.convert

import java.io.File

/** 转换得到的文件列表及附带的提示信息。 */
data class ConvertedFiles(val warning: String, val files: List<File>) {
    override fun hashCode(): Int = files.hashCode() * 31 + warning.hashCode()

    override fun toString(): String = "ConvertedFiles(files=$files, warning=$warning)"
}
