/*
 * Collects scan results: found files, total byte length and error count.
 */
package app.maintenance

import java.io.File

data class Scan(val files: MutableList<File> = ArrayList(), var bytes: Long = 0L, var errors: Int = 0)
