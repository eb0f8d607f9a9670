/*
 * Extracts one archive picked through the document framework into a chosen output folder, in three
 * phases tracked by `status`. First it copies the source into a per-run cache folder (up to 2 GB).
 * Then it unpacks the entries into `filesDir` with checks on entry paths, entry counts and sizes.
 * Last it rebuilds the tree under `destUri` and resolves name conflicts. Progress is posted to
 * `session.mainHandler` and throttled, and `bytesWritten` restarts in each phase. Every document
 * created or renamed is recorded so `rollback` can undo it, and those records are cleared only
 * after success.
 */
package app.archive2

import android.net.Uri
import android.os.SystemClock
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import com.github.junrar.Archive
import com.github.junrar.ArchiveOptions
import com.github.junrar.exception.RarException
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.FileHeader
import org.apache.commons.compress.PasswordRequiredException
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.util.ArrayList
import java.nio.charset.StandardCharsets
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * One instance serves one extraction; `conflictPolicy` is var because an "…:all" answer to a
 * conflict prompt replaces it for the rest of the run.
 */
class ArchiveExtractor(
  val session: ExtractionHandler,
  val taskId: String,
  val sourceUri: Uri,
  val destUri: Uri,
  val password: CharArray?,
  var conflictPolicy: String
) {
  /**
   * A random UUID gives each run its own cache folder, so two runs never share temporary files.
   */
  val tempDir = File(session.activity.cacheDir, "extraction/${UUID.randomUUID()}")
  val filesDir = File(tempDir, "files")
  /**
   * Kept in creation order so `rollback` can walk it backwards and delete children before their
   * parent folders.
   */
  val createdDocuments = ArrayList<Uri>()
  /**
   * Each pair holds the renamed backup of an overwritten document and its former name; the backup
   * is deleted on success or renamed back by `rollback`.
   */
  val renamedDocuments = ArrayList<Pair<Uri, String>>()
  /**
   * Keyed by normalized entry path in archive order; the saving loop replays this order, and the
   * keys catch duplicate entries.
   */
  val extractedFiles = LinkedHashMap<String, File>()
  /**
   * Filled lazily per parent URI string and kept current on every create, so conflict checks avoid
   * re-listing the provider.
   */
  val childrenCache = LinkedHashMap<String, MutableMap<String, Uri>>()
  var bytesWritten = 0L
  /**
   * -1 means the total is unknown to the progress listener.
   */
  var totalBytes = -1L
  var entryCount = 0
  var skippedCount = 0
  var lastProgressTime = 0L
  var status = "preparing"

  fun addBytes(value: Int, limit: Long) {
    val count = value.toLong()
    // Written as `limit - bytesWritten` so the sum can't overflow; e.g. limit 2147483648, written
    // 2147418112: a 65536 chunk passes (equal), the next one throws.
    if (count > limit - bytesWritten) {
      // The message depends on the phase: while preparing the limit is on the archive copy, later
      // on unpacked data.
      throw IOException(if (status == "preparing") "压缩包不能超过 2 GB" else "解压后总大小不能超过 4 GB")
    }
    bytesWritten += count
  }

  /**
   * Bytes are counted before each write, so a chunk that would pass `limit` is never written;
   * closing either stream is left to the caller.
   */
  @Throws(IOException::class)
  fun copyStream(input: InputStream, output: BufferedOutputStream, limit: Long, name: String) {
    val buffer = ByteArray(65536)
    while (true) {
      // Runs once per 64 KiB read, so cancellation is noticed within one buffer.
      ExtractionHandler.checkCancelled(session)
      val size = input.read(buffer)
      if (size < 0) break
      addBytes(size, limit)
      output.write(buffer, 0, size)
      reportProgress(name)
    }
  }

  fun reportProgress(name: String, force: Boolean = false) {
    val now = SystemClock.elapsedRealtime()
    // Unforced reports come at most every 150 ms; `force` is used at phase changes and file ends
    // so the final numbers always get out.
    if (!force && now - lastProgressTime < 150) return
    lastProgressTime = now
    session.mainHandler.post(TaskRunnable(1, session, mapOf("taskId" to taskId, "status" to status, "name" to name, "bytes" to bytesWritten, "total" to totalBytes, "count" to entryCount)))
  }

  @Throws(IOException::class)
  fun createFolder(parent: Uri, name: String): Uri {
    // An existing folder of the same name is reused, so entries merge into it instead of failing.
    val existing = childrenByName(parent)[name]
    if (existing != null) {
      if (session.queryMetadata(existing)["directory"] != true) {
        throw IOException("目标位置存在同名文件，无法创建文件夹：$name")
      }
      return existing
    }
    val created = DocumentsContract.createDocument(session.activity.contentResolver, parent, DocumentsContract.Document.MIME_TYPE_DIR, name) ?: throw IOException("无法创建输出目录，请重新选择可写目录")
    // Recorded before the name check so a document the provider stored under another name is still
    // removed by `rollback`.
    createdDocuments.add(created)
    // A provider may change the requested name; continuing would write into an unexpected folder,
    // so the run stops.
    if (session.queryMetadata(created)["name"] != name) throw IOException("输出目录发生同名变化，请重新选择位置")
    childrenByName(parent)[name] = created
    return created
  }

  @Throws(IOException::class)
  fun childrenByName(parent: Uri): MutableMap<String, Uri> {
    return childrenCache.getOrPut(parent.toString()) {
      // The listing runs once per parent; if two children share a name, the later one wins the map
      // slot.
      LinkedHashMap<String, Uri>().also { for (child in session.listChildDocuments(parent)) it[session.queryMetadata(child)["name"] as String] = child }
    }
  }

  @Throws(IOException::class)
  fun createEntry(path: String, directory: Boolean): File {
    ExtractionHandler.checkCancelled(session)
    // Directories count too, and the count rises before validation, so the 10001st entry of any
    // kind fails.
    entryCount++
    if (entryCount > 10000) throw IOException("压缩包内条目不能超过 10000 个")
    // Backslashes become slashes and trailing slashes go, so "a\\b\\" and "a/b" land on the same
    // key.
    val normalized = path.replace('\\', '/').trimEnd('/')
    val parts = normalized.split(*charArrayOf())
    if (normalized.isEmpty() || normalized.length > 2048 || parts.size > 32 || parts.any { it.isEmpty() || it == "." || it == ".." || it.contains(':') || it.any { char -> char.code < 32 } }) throw IOException("压缩包包含不安全的文件路径")
    val target = File(filesDir, normalized)
    // Canonical paths resolve any remaining ".." or symlink, so a target outside `filesDir` is
    // refused even if the text checks passed.
    if (!target.canonicalPath.startsWith("${filesDir.canonicalPath}${File.separator}")) throw IOException("")
    // A directory entry may reuse a folder already made as a parent of an earlier file; any other
    // existing target is a conflict.
    if (normalized in extractedFiles || target.exists() && (!directory || !target.isDirectory)) throw IOException("压缩包包含重复或冲突的文件路径")
    // `mkdirs` returns false when the folder already exists, so `isDirectory` is the fallback
    // check.
    val ready = if (directory) target.mkdirs() || target.isDirectory else target.parentFile!!.mkdirs() || target.parentFile!!.isDirectory
    if (!ready) throw IOException("无法创建临时文件目录")
    extractedFiles[normalized] = target
    return target
  }

  /**
   * Copies one unpacked temp file into `parent` under its own name, first settling any clash with
   * an existing child by policy.
   */
  @Throws(IOException::class, InterruptedException::class)
  fun writeFile(source: File, name: String, parent: Uri) {
    var outputName = source.name
    val existing = childrenByName(parent)[outputName]
    if (existing != null) {
      var choice = conflictPolicy
      if (choice == "ask") {
        // Stale answers are cleared and a fresh `conflictId` is set so only a reply to this prompt
        // is taken.
        session.conflictChoices.clear()
        session.conflictId = UUID.randomUUID().toString()
        session.mainHandler.post(TaskRunnable(1, session, mapOf("taskId" to taskId, "status" to "conflict", "name" to name, "conflictId" to session.conflictId)))
        while (true) {
          ExtractionHandler.checkCancelled(session)
          // A short poll keeps checking cancellation while the user decides.
          val received = session.conflictChoices.poll(150, TimeUnit.MILLISECONDS) ?: continue
          choice = received.substringBefore(':')
          // A reply like "rename:all" gives choice "rename" and makes it the policy for later
          // clashes.
          if (received.endsWith(":all")) conflictPolicy = choice
          break
        }
        session.conflictId = ""
      }
      when (choice) {
        "skip" -> { skippedCount++; bytesWritten += source.length(); reportProgress(name); return }
        "cancel" -> { session.taskCancelled.set(true); ExtractionHandler.checkCancelled(session) }
        "overwrite" -> {
          if (session.queryMetadata(existing)["directory"] == true) throw IOException("同名文件夹不能被文件覆盖，请选择重命名")
          // Compares document IDs on the same authority; if `getDocumentId` fails, it falls back
          // to plain URI equality.
          if (existing.authority == sourceUri.authority && runCatching { DocumentsContract.getDocumentId(existing) == DocumentsContract.getDocumentId(sourceUri) }.getOrDefault(existing == sourceUri)) throw IOException("不能覆盖源压缩包，请选择重命名或其他目录")
          // The existing document is renamed, not deleted, so `rollback` can bring it back; the
          // random prefix makes a clash unlikely.
          val tempName = "${UUID.randomUUID().toString().take(8)}-${outputName.take(160)}"
          val backup = DocumentsContract.renameDocument(session.activity.contentResolver, existing, tempName) ?: throw IOException("")
          renamedDocuments.add(backup to outputName)
          // Drops the old name from the cache so the new document can be created under it.
          childrenCache[parent.toString()]?.remove(outputName)
        }
        "rename" -> {
          // Tries "stem (n).ext" for n = 1..10000 against current children; a dot at index 0 isn't
          // an extension, so "report.pdf" becomes "report (1).pdf" and ".env" becomes ".env (1)".
          outputName = (1..10000).firstOrNull { index ->
            val stem = outputName.lastIndexOf('.').takeIf { it > 0 } ?: outputName.length
            "${outputName.substring(0, stem)} ($index)${outputName.substring(stem)}" !in childrenByName(parent)
          }?.let { outputName.substring(0, outputName.lastIndexOf('.').takeIf { length -> length > 0 } ?: outputName.length) + " ($it)" + outputName.substring(outputName.lastIndexOf('.').takeIf { length -> length > 0 } ?: outputName.length) } ?: throw IOException("同名文件过多，请更换输出目录")
        }
        else -> throw IOException("无效的同名文件处理选项")
      }
    }
    // The lowercased extension picks the MIME type; unknown ones fall back to octet-stream.
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(outputName.substringAfterLast('.', "").lowercase(Locale.ROOT)) ?: "application/octet-stream"
    val created = DocumentsContract.createDocument(session.activity.contentResolver, parent, mime, outputName) ?: throw IOException("无法写入输出目录，请检查授权和可用空间")
    createdDocuments.add(created)
    if (session.queryMetadata(created)["name"] != outputName) throw IOException("输出目录发生同名变化，请重试或选择重命名")
    childrenByName(parent)[outputName] = created
    (session.activity.contentResolver.openOutputStream(created, "") ?: throw IOException("无法写入解压文件")).buffered().use { output ->
      source.inputStream().buffered().use { input -> copyStream(input, output, 4L * 1024 * 1024 * 1024, name) }
    }
    // Forced so each finished file shows up even inside the 150 ms window.
    reportProgress(name, force = true)
  }

  /**
   * Writes one entry to its temp file; `bytesWritten` spans all entries, so the 4 GB cap is on the
   * whole archive.
   */
  @Throws(IOException::class)
  fun writeEntry(target: File, name: String, input: InputStream) {
    target.outputStream().buffered().use { output ->
      copyStream(input, output, 4L * 1024 * 1024 * 1024, name)
    }
  }

  /**
   * Checks header-declared sizes before any entry is written, so oversized archives fail early.
   */
  @Throws(IOException::class)
  fun checkTotals(totals: List<Number>) {
    if (totals.size > 10000) throw IOException("压缩包内条目不能超过 10000 个")
    var total = 0L
    for (value in totals) {
      val size = value.toLong()
      // One unknown (negative) size makes the total unknown and skips the remaining limit and
      // space checks.
      if (size < 0) { totalBytes = -1; return }
      // Overflow-safe: the remaining room is compared, not the sum.
      if (size > 4L * 1024 * 1024 * 1024 - total) throw IOException("解压后总大小不能超过 4 GB")
      total += size
    }
    // Keeps a 16 MiB margin; e.g. 3 GiB of entries with 3 GiB + 10 MiB free fails.
    if (total > tempDir.usableSpace - 16L * 1024 * 1024) throw IOException("手机可用空间不足，请清理后重试")
    totalBytes = total
  }

  /**
   * Returns true when anything could not be undone.
   */
  fun rollback(): Boolean {
    var failed = false
    for (document in createdDocuments.asReversed()) {
      // A created folder that still has children is not deleted and counts as a failure.
      val hasChildren = runCatching { session.queryMetadata(document)["directory"] == true && session.listChildDocuments(document).isNotEmpty() }.getOrDefault(false)
      if (hasChildren || !runCatching { DocumentsContract.deleteDocument(session.activity.contentResolver, document) }.getOrDefault(false)) failed = true
    }
    // Runs after the deletions so the new document holding the original name is gone before the
    // backup is renamed back.
    for ((document, original) in renamedDocuments.asReversed()) {
      if (runCatching { DocumentsContract.renameDocument(session.activity.contentResolver, document, original) }.getOrNull() == null) failed = true
    }
    return failed
  }

  @Suppress("BlockingMethodInNonBlockingContext")
  @Throws(IOException::class, InterruptedException::class, RarException::class)
  fun extract(): Map<String, Any?> {
    val outputMetadata = session.queryMetadata(destUri)
    // `flags` must include `FLAG_DIR_SUPPORTS_CREATE`, or no entry could be created.
    if (outputMetadata["directory"] != true || ((outputMetadata["flags"] as Long) and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE.toLong()) == 0L) {
      throw IOException("输出目录不可写，请重新选择输出位置")
    }

    // The folder name is fresh, so `mkdirs` returning false means it could not be made.
    if (!filesDir.mkdirs()) throw IOException("无法创建解压临时目录")
    val sourceMetadata = session.queryMetadata(sourceUri)
    val archiveFile = File(tempDir, "archive")
    // While preparing, the total is the source size, so progress tracks the archive copy.
    totalBytes = sourceMetadata["size"] as Long
    reportProgress("", force = true)
    (session.activity.contentResolver.openInputStream(sourceUri) ?: throw IOException("源文件已失效，请重新选择压缩包")).use { input ->
      archiveFile.outputStream().buffered().use { output -> copyStream(input, output, 2L * 1024 * 1024 * 1024, "") }
    }
    ExtractionHandler.checkCancelled(session)

    // The type comes from the copied file's content.
    val archiveType = FileInputStream(archiveFile).use { ExtractionHandler.detectArchiveType(it) }
    // Counters are reset so the extracting phase reports only unpacked bytes, with total unknown
    // until `checkTotals` sets it.
    status = "extracting"; bytesWritten = 0; totalBytes = -1; reportProgress("", force = true)

    when (archiveType) {
      "gzip" -> BufferedInputStream(FileInputStream(archiveFile), 8192).use { input ->
        val gzipOptions = GzipCompressorInputStream.builder()
        // ISO-8859-1 maps every header byte to a char, so a stored file name never fails to
        // decode.
        gzipOptions.setFileNameCharset(StandardCharsets.ISO_8859_1)
        gzipOptions.setInputStream(input)
        gzipOptions.get().use { gzip ->
          // Read the first tar block and verify its header checksum before handing the stream to the tar reader.
          val probe = PushbackInputStream(gzip, 512)
          // TAR headers fill 512-byte blocks, so a short first block can't hold one.
          val block = ByteArray(512)
          var filled = 0
          while (filled < 512) {
            ExtractionHandler.checkCancelled(session)
            val read = probe.read(block, filled, 512 - filled)
            if (read < 0) break
            filled += read
          }
          if (filled != 512) throw IOException("")
          // An all-zero block is the TAR end marker and has no checksum to verify.
          if (block.any { it.toInt() != 0 }) {
            val header = TarArchiveEntry(block)
            if (!header.isCheckSumOK) throw IOException("")
          }
          // Pushes the block back so the TAR reader starts at the first header.
          probe.unread(block)
          TarArchiveInputStream(probe).use { tar ->
            while (true) {
              ExtractionHandler.checkCancelled(session)
              val entry = tar.nextEntry ?: break
              if (!entry.isCheckSumOK) throw IOException("TAR 文件头校验失败，压缩包可能损坏")
              val flag = entry.linkFlag.toInt()
              // Type '1' (49) is a hard link and '2' (50) a symlink; other files must be '0' (48)
              // or the old NUL flag.
              if (flag == 50 || flag == 49 || !entry.isDirectory && flag != 0 && flag != 48) throw IOException("不支持压缩包中的链接或特殊文件")
              val target = createEntry(entry.name, entry.isDirectory)
              // The TAR stream yields only the current entry's data, so it is passed through
              // directly.
              if (!entry.isDirectory) writeEntry(target, entry.name, tar)
            }
          }
        }
      }
      "zip" -> ZipFile(archiveFile).use { zip ->
        if (zip.isSplitArchive) throw IOException("暂不支持分卷压缩包，请选择完整的单个压缩包")
        // Signals that a password is needed rather than failing later on reading encrypted data.
        if (zip.isEncrypted && password == null) throw PasswordRequiredException("")
        if (password != null) zip.setPassword(password)
        val entries: List<FileHeader> = zip.fileHeaders
        // Runs before any entry is created, so limits apply to the whole listing up front.
        checkTotals(entries.map { it.uncompressedSize })
        for (header in entries) {
          val target = createEntry(header.fileName, header.isDirectory)
          if (header.isDirectory) continue
          zip.getInputStream(header).use { input -> writeEntry(target, header.fileName, input) }
        }
      }
      "" -> {
        val rarOptions = ArchiveOptions.builder()
        // The library gets a copy of the password array.
        rarOptions.password(password?.clone())
        // Caps the dictionary at 64 MiB.
        rarOptions.maxDictionarySize(64L * 1024 * 1024)
        Archive(archiveFile, rarOptions.build()).use { archive ->
          if (archive.hasBrokenHeaders()) throw IOException("RAR 文件头损坏或密码错误")
          val headers = archive.fileHeaders
          val mainHeader = archive.mainHeader
          if (mainHeader != null && mainHeader.isMultiVolume || headers.any { header -> header.isSplitBefore || header.isSplitAfter }) throw IOException("暂不支持分卷压缩包，请选择完整的单个压缩包")
          if ((archive.isEncrypted || headers.any { header -> header.isEncrypted }) && password == null) throw PasswordRequiredException("")
          checkTotals(headers.map { header -> header.fullUnpackSize })
          for (header in headers) {
            // Mode bits 0xA000 under mask 0xF000 are the Unix symlink type.
            if (header.redirection != null || header.fileAttr and 0xF000 == 0xA000) throw IOException("不支持压缩包中的文件链接")
            val name = header.fileName
            val directory = header.isDirectory
            val target = createEntry(name, directory)
            if (directory) continue
            BufferedOutputStream(FileOutputStream(target), 8192).use { output -> archive.extractFile(header, ProgressOutputStream(session, this, output, header)) }
          }
        }
      }
      "" -> {
        val sevenZOptions = SevenZFile.builder()
        sevenZOptions.setFile(archiveFile)
        sevenZOptions.setPassword(password)
        // 65536 KiB caps the 7z decoder at 64 MiB.
        sevenZOptions.setMaxMemoryLimitKiB(65536)
        sevenZOptions.get().use { sevenZ ->
          checkTotals(sevenZ.entries.map { entry -> entry.size })
          while (true) {
            ExtractionHandler.checkCancelled(session)
            val entry = sevenZ.nextEntry ?: break
            // Anti-items mark deletions and hold no data.
            if (entry.isAntiItem) throw IOException("不支持包含删除指令的 7Z 压缩包")
            val name = entry.name
            val target = createEntry(name, entry.isDirectory)
            if (!entry.isDirectory) writeEntry(target, name, StreamAdapter(sevenZ, 0))
          }
        }
      }
    }

    ExtractionHandler.checkCancelled(session)
    val expected = bytesWritten
    // The saving phase total is the unpacked byte count, which `writeFile` counts again while
    // copying out.
    status = "saving"; totalBytes = expected; bytesWritten = 0; reportProgress("", force = true)
    val sourceName = sourceMetadata["name"] as String
    // Derive the output folder name from the archive name.
    val stripped = Pattern.compile("").matcher(sourceName).replaceAll("")
    val sanitized = Pattern.compile("").matcher(stripped).replaceAll("_")
    // The name is cut to 100 characters and trimmed; an empty result, "." and ".." are not used.
    val baseName = sanitized.take(100).trim().takeUnless { it.isEmpty() || it == "." || it == ".." }
    val outputName = baseName ?: ""
    // An existing folder of that name is reused, so output merges into it.
    val container = createFolder(destUri, outputName)
    // Keyed by path prefix; "" is the container itself.
    val directories = mutableMapOf("" to container)
    for ((path, file) in extractedFiles) {
      ExtractionHandler.checkCancelled(session)
      val parts = path.split(*charArrayOf())
      var parent = container
      var prefix = ""
      // Parent folders are made on first use and cached, so each is created once even if no
      // directory entry lists it.
      for (part in parts.dropLast(1)) {
        prefix = if (prefix.isEmpty()) part else "$prefix/$part"
        parent = directories.getOrPut(prefix) { createFolder(parent, part) }
      }
      if (file.isDirectory) directories[path] = createFolder(parent, file.name) else writeFile(file, path, parent)
    }
    ExtractionHandler.checkCancelled(session)
    var warning = ""
    // Only after every file is saved are the overwritten originals deleted; a failed delete sets a
    // warning but doesn't fail the run.
    for ((document, _) in renamedDocuments) {
      val deleted = runCatching { DocumentsContract.deleteDocument(session.activity.contentResolver, document) }.getOrDefault(false)
      if (!deleted) warning = ""
    }
    // With both lists cleared, a later `rollback` can't remove or restore anything.
    renamedDocuments.clear()
    createdDocuments.clear()
    // `count` leaves out skipped files, which `skipped` reports apart.
    return mapOf("uri" to container.toString(), "name" to outputName, "sourceName" to sourceName, "size" to expected, "count" to entryCount - skippedCount, "skipped" to skippedCount, "warning" to warning)
  }

}
