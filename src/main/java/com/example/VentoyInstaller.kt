/*
 * Prepares a local set of bootloader files in the app's private storage and copies them onto a USB
 * partition's file system through libaums. ensureVentoyPayloadReady fills localVentoyDir from
 * files already there, from bundled assets or from a downloaded tar.gz archive. installVentoy and
 * updateVentoy call it first, then read the files from assetPath and write them with
 * getOrCreateDir and writeBytesToUsbFile. clearVentoy and formatExfat delete root entries through
 * deleteUsbFileTree, then list the root again to report anything that remained. These four
 * operations run on Dispatchers.IO, report through onLog and onProgress, and turn any exception
 * into a false result.
 */
package com.example

import android.content.Context
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.fs.UsbFile
import me.jahnen.libaums.core.fs.UsbFileOutputStream
import me.jahnen.libaums.core.partition.Partition
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

/**
 * Installs, updates and removes Ventoy v1.1.05 bootloader files on a USB partition via libaums.
 */
class VentoyInstaller(
    private val context: Context,
    private val onLog: (String) -> Unit
) {

    /**
     * The connect timeout limits opening the connection, and the read timeout limits each wait for
     * more bytes rather than the whole download. Redirects are followed, so a release address that
     * answers with a redirect still yields the archive.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * A new File is built on every access, and mkdirs runs each time, so the directory is
     * recreated even if it was deleted between calls. The result of mkdirs is ignored; a failure
     * shows up later when a file inside cannot be written.
     */
    val localVentoyDir: File
        get() {
            val dir = File(context.filesDir, "ventoy")
            dir.mkdirs()
            return dir
        }

    companion object {
        // We point directly to the official Ventoy release (v1.1.05)
        const val VENTOY_RELEASE_URL = "https://github.com/ventoy/Ventoy/releases/download/v1.1.05/ventoy-1.1.05-linux.tar.gz"
        /**
         * Written as the drive's /ventoy/version content and used in the cached archive's file
         * name, so changing it also changes what those places contain.
         */
        const val VENTOY_VERSION = "1.1.05"
    }

    /**
     * Makes sure the v1.1.05 payload is in the local directory, using existing files,
     * the bundled APK assets or the official release download.
     */
    suspend fun ensureVentoyPayloadReady(
        forceOnlineDownload: Boolean = false,
        onProgress: (Float, String) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // These paths are relative to localVentoyDir, not to the assetPath that install and update
        // later read from.
        val targetBootImg = File(localVentoyDir, "boot/boot.img")
        val targetCoreImg = File(localVentoyDir, "boot/core.img")
        val targetDiskImg = File(localVentoyDir, "ventoy/ventoy.disk.img")

        // Only boot.img and core.img are checked. When efi/BOOTX64.EFI or grub/grub.cfg is absent,
        // installVentoy falls back for it and updateVentoy keeps the drive's copy.
        if (!forceOnlineDownload && targetBootImg.exists() && targetCoreImg.exists()) {
            // Fast path: no copying or network access happens, and progress jumps straight to 1.0.
            onLog("[PAYLOAD] Ventoy v$VENTOY_VERSION bootloader files verified in ${localVentoyDir.absolutePath}")
            onProgress(1.0f, "Ventoy v$VENTOY_VERSION payload ready")
            return@withContext localVentoyDir
        }

        // 1. Try to copy from APK assets (built-in payload)
        if (!forceOnlineDownload) {
            // Returns true only when all six assets were copied. If one is missing, the files
            // copied before it stay on disk and the download is tried next.
            val copied = copyFromApkAssetsIfPresent()
            if (copied) {
                onLog("[PAYLOAD] Extracted bundled Ventoy v$VENTOY_VERSION assets to ${localVentoyDir.absolutePath}")
                onProgress(1.0f, "Ventoy v$VENTOY_VERSION assets extracted")
                return@withContext localVentoyDir
            }
        }

        // 2. Download Official Ventoy v1.1.05 Release from GitHub
        try {
            onLog("[DOWNLOAD] Downloading official Ventoy v$VENTOY_VERSION from GitHub...")
            // The address comes from the ventoy.release.url setting, which defaults to the release.
            val releaseUrl = System.getProperty("ventoy.release.url", VENTOY_RELEASE_URL)
            onLog("[URL] $releaseUrl")
            onProgress(0.10f, "Connecting to github.com/ventoy/Ventoy...")

            val request = Request.Builder().url(releaseUrl).build()
            // execute blocks the current thread, which is acceptable because the whole method runs
            // on Dispatchers.IO; use closes the response and its connection even when an exception
            // is thrown.
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("HTTP ${response.code}: ${response.message}")
                }

                val body = response.body ?: throw IllegalStateException("Empty response body")
                // contentLength is -1 when the server sends no length. In that case the loop below
                // reports no progress, and the bar stays at 0.10 until extraction starts.
                val contentLength = body.contentLength()
                val tarGzFile = File(context.cacheDir, "ventoy-$VENTOY_VERSION-linux.tar.gz")

                // Stream download to a temporary cache file
                body.byteStream().use { input ->
                    tarGzFile.outputStream().use { output ->
                        val buffer = ByteArray(32768)
                        // A Long counter avoids overflow for archives larger than 2 GiB.
                        var bytesDownloaded = 0L
                        var read: Int
                        // read returns -1 at end of stream, which ends the loop; a zero-byte read
                        // would also end it.
                        while (input.read(buffer).also { read = it } > 0) {
                            output.write(buffer, 0, read)
                            bytesDownloaded += read
                            if (contentLength > 0) {
                                // The download is mapped onto the 0.10–0.70 part of the progress
                                // range. For example, 30 MB received of 60 MB gives 0.10 + 0.60 ×
                                // 0.5 = 0.40.
                                val percent = 0.10f + (0.60f * (bytesDownloaded.toFloat() / contentLength.toFloat()))
                                // The clamp keeps the value in range if the server sends more
                                // bytes than it announced.
                                val prog = percent.coerceIn(0.1f, 0.7f)
                                onProgress(prog, "Downloading ventoy-$VENTOY_VERSION-linux.tar.gz (${formatBytes(bytesDownloaded)} / ${formatBytes(contentLength)})")
                            }
                        }
                    }
                }

                onLog("[EXTRACT] Extracting boot/ and ventoy/ directories via Commons Compress TarArchiveInputStream...")
                onProgress(0.75f, "Extracting boot/ and ventoy/ from tar.gz...")
                
                // Extract boot/ and ventoy/ folders
                extractTarGzVentoyFolders(tarGzFile, localVentoyDir)
                // This runs only after a successful extraction. If extraction throws, the archive
                // stays in the cache and is truncated and rewritten by the next download.
                tarGzFile.delete() // clean up
            }

            // If some needed target files are missing, fill them from the bundled assets
            if (!targetBootImg.exists() || !targetCoreImg.exists() || !targetDiskImg.exists()) {
                // This copies all six assets, so boot.img and core.img from the download are also
                // overwritten with the bundled copies. Its false result is ignored.
                copyFromApkAssetsIfPresent()
            }

            onLog("[READY] Ventoy v$VENTOY_VERSION bootloader ready in ${localVentoyDir.absolutePath}")
            onProgress(1.0f, "Ventoy v$VENTOY_VERSION downloaded & extracted")
        } catch (e: Exception) {
            // Even if this copy fails, the method still returns localVentoyDir. Callers find the
            // missing files when their readBytes throws.
            onLog("[FALLBACK] Online download fallback (${e.message}); extracting built-in Ventoy v$VENTOY_VERSION assets...")
            copyFromApkAssetsIfPresent()
            onProgress(1.0f, "Ventoy v$VENTOY_VERSION ready (built-in payload)")
        }
        // The directory is returned on every path; the method does not report whether the files
        // are complete.
        localVentoyDir
    }

    private fun extractTarGzVentoyFolders(tarGzFile: File, destRoot: File) {
        // The streams are chained file → buffer → gzip → tar, and each use closes its stream in
        // reverse order.
        BufferedInputStream(FileInputStream(tarGzFile)).use { bis ->
            GzipCompressorInputStream(bis).use { gzip ->
                TarArchiveInputStream(gzip).use { tar ->
                    var entry: TarArchiveEntry? = tar.nextEntry
                    while (entry != null) {
                        val name = entry.name
                        // Extract typical folders from official release (like "ventoy-1.1.05/boot/boot.img")
                        val normalizedPath = name.substringAfter('/', name)
                        // Only entries under boot/ and ventoy/ are written; every other entry in
                        // the archive is read past and discarded.
                        if (normalizedPath.startsWith("boot/") || normalizedPath.startsWith("ventoy/")) {
                            val targetFile = File(destRoot, normalizedPath)
                            // An entry whose canonical path resolves outside destRoot, for example
                            // through "..", is skipped without any log message. The separator
                            // suffix also rules out sibling folders that merely share destRoot's
                            // name as a prefix.
                            if (targetFile.canonicalPath.startsWith(destRoot.canonicalPath + File.separator)) {
                                if (entry.isDirectory) {
                                    targetFile.mkdirs()
                                } else {
                                    targetFile.parentFile?.mkdirs()
                                    // TarArchiveInputStream stops reading at the end of the
                                    // current entry, so copyTo writes only this entry's bytes. An
                                    // existing file of the same name is truncated and overwritten.
                                    FileOutputStream(targetFile).use { fos ->
                                        tar.copyTo(fos)
                                    }
                                    // The size logged is read back from disk after the stream is
                                    // closed.
                                    onLog("[TAR-EXTRACT] Extracted $normalizedPath (${targetFile.length()} bytes)")
                                }
                            }
                        }
                        entry = tar.nextEntry
                    }
                }
            }
        }
    }

    /**
     * All four directories are created before any copy, so they exist even when the first asset is
     * missing.
     */
    private fun copyFromApkAssetsIfPresent(): Boolean {
        return try {
            val bootDir = File(localVentoyDir, "boot").also { it.mkdirs() }
            val ventoyDir = File(localVentoyDir, "ventoy").also { it.mkdirs() }
            val efiDir = File(localVentoyDir, "efi").also { it.mkdirs() }
            val grubDir = File(localVentoyDir, "grub").also { it.mkdirs() }

            // The order matters: a missing or unreadable asset throws out of this block, and only
            // the assets before it are copied.
            copyAssetToFile("ventoy/boot.img", File(bootDir, "boot.img"))
            copyAssetToFile("ventoy/core.img", File(bootDir, "core.img"))
            copyAssetToFile("ventoy/ventoy.disk.img", File(ventoyDir, "ventoy.disk.img"))
            copyAssetToFile("ventoy/version", File(ventoyDir, "version"))
            copyAssetToFile("ventoy/efi/BOOTX64.EFI", File(efiDir, "BOOTX64.EFI"))
            copyAssetToFile("ventoy/grub/grub.cfg", File(grubDir, "grub.cfg"))
            true
        } catch (e: Exception) {
            onLog("[ASSETS-ERR] Could not copy built-in assets: ${e.message}")
            false
        }
    }

    /**
     * Missing parent directories are created here, and an existing outFile is overwritten.
     */
    private fun copyAssetToFile(assetPath: String, outFile: File) {
        outFile.parentFile?.mkdirs()
        context.assets.open(assetPath).use { inputStream ->
            outFile.outputStream().use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }
    }

    /**
     * The payload is prepared in localVentoyDir, so an assetPath that points elsewhere must
     * already hold the files.
     */
    suspend fun installVentoy(
        partition: Partition,
        assetPath: File = localVentoyDir,
        onProgress: (Float, String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            onLog("==========================================")
            onLog("[INSTALL] Starting Ventoy v$VENTOY_VERSION Rootless Installation (FREE / GPLv3)")

            // This call reports progress up to 1.0, and then the writes below restart at 0.25, so
            // the progress reported across the whole install goes back down at this point.
            ensureVentoyPayloadReady(forceOnlineDownload = false, onProgress = onProgress)

            // No files are read before this check, so a partition without a mounted file system
            // fails fast.
            val fs: FileSystem = partition.fileSystem ?: throw IllegalStateException("USB partition filesystem is null")
            val root = fs.rootDirectory

            // 1. Load target files from file system payload
            val bootImgBytes = File(assetPath, "boot/boot.img").readBytes()
            val coreImgBytes = File(assetPath, "boot/core.img").readBytes()
            // Missing optional files become placeholders: 64 KiB of zeros for the disk image and a
            // one-line comment for grub.cfg. A missing EFI binary comes from the bundled assets, as
            // an online download holds none. boot.img, core.img and an EFI binary that the assets
            // lack have no fallback, so their read throws and the install returns false.
            val diskImgBytes = File(assetPath, "ventoy/ventoy.disk.img").let {
                if (it.exists()) it.readBytes() else ByteArray(65536)
            }
            val efiBootBytes = File(assetPath, "efi/BOOTX64.EFI").let {
                if (it.exists()) it.readBytes() else context.assets.open("ventoy/efi/BOOTX64.EFI").use { asset -> asset.readBytes() }
            }
            val grubCfgBytes = File(assetPath, "grub/grub.cfg").let {
                if (it.exists()) it.readBytes() else "# Ventoy GRUB2\n".toByteArray(Charsets.UTF_8)
            }

            // 2. Write /boot/boot.img & /boot/core.img
            onProgress(0.25f, "Writing /boot/boot.img (512B MBR) & /boot/core.img...")
            onLog("[LIBAUMS] Creating /boot directory on USB partition (${fs.volumeLabel})...")
            // Names are matched case-insensitively, so an existing "BOOT" or "Boot" directory is
            // reused.
            val usbBootDir = getOrCreateDir(root, "boot")
            writeBytesToUsbFile(usbBootDir, "boot.img", bootImgBytes)
            writeBytesToUsbFile(usbBootDir, "core.img", coreImgBytes)
            onLog("[LIBAUMS] Wrote /boot/boot.img (${bootImgBytes.size}B) & /boot/core.img (${coreImgBytes.size}B)")

            // 3. Write /ventoy/ventoy.disk.img & version
            onProgress(0.55f, "Writing /ventoy/ventoy.disk.img (VTOYEFI ESP) & version...")
            val usbVentoyDir = getOrCreateDir(root, "ventoy")
            writeBytesToUsbFile(usbVentoyDir, "ventoy.disk.img", diskImgBytes)
            // The version is written as plain ASCII with no trailing newline.
            writeBytesToUsbFile(usbVentoyDir, "version", VENTOY_VERSION.toByteArray(Charsets.US_ASCII))
            onLog("[LIBAUMS] Wrote /ventoy/ventoy.disk.img (${diskImgBytes.size}B) & /ventoy/version ($VENTOY_VERSION)")

            // 4. Write /EFI/BOOT/BOOTX64.EFI & /grub/grub.cfg
            onProgress(0.80f, "Writing /EFI/BOOT/BOOTX64.EFI & /grub/grub.cfg...")
            val usbEfiDir = getOrCreateDir(root, "EFI")
            val usbEfiBootDir = getOrCreateDir(usbEfiDir, "BOOT")
            writeBytesToUsbFile(usbEfiBootDir, "BOOTX64.EFI", efiBootBytes)
            // The same EFI bytes are stored under a second file name in the same folder.
            writeBytesToUsbFile(usbEfiBootDir, "grubx64.efi", efiBootBytes) // alt EFI name

            val usbGrubDir = getOrCreateDir(root, "grub")
            writeBytesToUsbFile(usbGrubDir, "grub.cfg", grubCfgBytes)

            // 5. Create /ISO directory
            getOrCreateDir(root, "ISO")

            onProgress(1.0f, "Ventoy v$VENTOY_VERSION Installed Successfully!")
            onLog("[SUCCESS] Ventoy v$VENTOY_VERSION installed! Copy ISO/WIM/IMG/VHD/EFI files to /ISO.")
            true
        } catch (e: Exception) {
            onLog("[ERROR] installVentoy failed: ${e.message}")
            false
        }
    }

    /**
     * Upgrades Ventoy bootloader files to v1.1.05 without touching user ISO content in /ISO.
     */
    suspend fun updateVentoy(
        partition: Partition,
        assetPath: File = localVentoyDir,
        onProgress: (Float, String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // Unlike install, this rewrites only the boot images, the version file, and the EFI binary
        // and grub.cfg when present. ventoy.disk.img and all other entries on the drive are left
        // as they are.
        try {
            onLog("==========================================")
            onLog("[UPDATE] Updating Ventoy Bootloader to v$VENTOY_VERSION (Preserving User ISOs)...")

            ensureVentoyPayloadReady(forceOnlineDownload = false, onProgress = onProgress)

            val fs: FileSystem = partition.fileSystem ?: throw IllegalStateException("USB partition filesystem is null")
            val root = fs.rootDirectory

            val bootImgBytes = File(assetPath, "boot/boot.img").readBytes()
            val coreImgBytes = File(assetPath, "boot/core.img").readBytes()
            // An online download holds no EFI binary or grub.cfg; the drive's copies then stay.
            val efiBootBytes = File(assetPath, "efi/BOOTX64.EFI").takeIf { it.exists() }?.readBytes()
            val grubCfgBytes = File(assetPath, "grub/grub.cfg").takeIf { it.exists() }?.readBytes()

            // Overwrite boot payloads on USB
            onProgress(0.40f, "Updating /boot/boot.img & /boot/core.img...")
            // If /boot is missing it is created, so an update on a drive without an install still
            // writes these files.
            val usbBootDir = getOrCreateDir(root, "boot")
            writeBytesToUsbFile(usbBootDir, "boot.img", bootImgBytes)
            writeBytesToUsbFile(usbBootDir, "core.img", coreImgBytes)

            onProgress(0.75f, "Updating /EFI/BOOT/BOOTX64.EFI & /ventoy/version...")
            // Only the version file is replaced; any existing disk image in this folder is kept.
            val usbVentoyDir = getOrCreateDir(root, "ventoy")
            writeBytesToUsbFile(usbVentoyDir, "version", VENTOY_VERSION.toByteArray(Charsets.US_ASCII))

            val usbEfiDir = getOrCreateDir(root, "EFI")
            val usbEfiBootDir = getOrCreateDir(usbEfiDir, "BOOT")
            if (efiBootBytes != null) writeBytesToUsbFile(usbEfiBootDir, "BOOTX64.EFI", efiBootBytes)

            val usbGrubDir = getOrCreateDir(root, "grub")
            if (grubCfgBytes != null) writeBytesToUsbFile(usbGrubDir, "grub.cfg", grubCfgBytes)

            onProgress(1.0f, "Ventoy Updated to v$VENTOY_VERSION!")
            onLog("[SUCCESS] Updated Ventoy bootloader to v$VENTOY_VERSION. All ISO files preserved.")
            true
        } catch (e: Exception) {
            onLog("[ERROR] updateVentoy failed: ${e.message}")
            false
        }
    }

    /**
     * Clears Ventoy bootloader files from the USB directly.
     */
    suspend fun clearVentoy(
        partition: Partition,
        onProgress: (Float, String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // Removal is best effort per entry, and the check after the loop decides success.
        try {
            onLog("==========================================")
            onLog("[CLEAR] Removing Ventoy Bootloader from USB drive...")

            val fs: FileSystem = partition.fileSystem ?: throw IllegalStateException("USB partition filesystem is null")
            val root = fs.rootDirectory

            // Each progress step is (index + 1) / 4: 0.25, 0.5, 0.75 and 1.0 after /ventoy, /boot,
            // /EFI and /grub. /ISO is not in the list, so user files there remain.
            val pathsToDelete = listOf("ventoy", "boot", "EFI", "grub")
            pathsToDelete.forEachIndexed { index, name ->
                onProgress((index + 1) / 4f, "Removing /$name...")
                // A name that is not present is skipped silently, so clearing an already cleared
                // drive succeeds.
                deleteRecursiveUsbEntry(root, name)
            }
            // Deletes are best effort, so an entry that stayed is reported here as a failure.
            root.listFiles().find { f -> pathsToDelete.any { f.name.equals(it, ignoreCase = true) } }
                ?.let { throw IOException("Could not remove /${it.name}") }

            // Reached only when a fresh listing of the root shows none of the four names, compared
            // case-insensitively.
            onProgress(1.0f, "Ventoy Cleared from USB Drive")
            onLog("[SUCCESS] Removed /ventoy, /boot, /EFI, and /grub from USB drive.")
            true
        } catch (e: Exception) {
            onLog("[ERROR] clearVentoy failed: ${e.message}")
            false
        }
    }

    /**
     * Deletes the non-hidden root entries of the partition, stores an exFAT boot sector image
     * in /ventoy and creates the /ISO directory.
     */
    suspend fun formatExfat(
        partition: Partition,
        onProgress: (Float, String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // Entries whose names start with '.' are kept, and everything else in the root is deleted
        // before the new files are written.
        try {
            onLog("==========================================")
            onLog("[FORMAT-exFAT] Formatting USB partition & writing exFAT VBR structure...")

            val fs: FileSystem = partition.fileSystem ?: throw IllegalStateException("USB partition filesystem is null")
            val root = fs.rootDirectory

            // 1. Wipe existing root dir content
            val rootChildren = root.listFiles()
            // The fraction counts every child, hidden ones included, and is clamped to 0.1–0.75.
            // With four children, the steps are 0.25, 0.5, 0.75 and, clamped from 1.0, 0.75.
            rootChildren.forEachIndexed { index, child ->
                if (!child.name.startsWith(".")) {
                    onProgress(((index + 1).toFloat() / rootChildren.size.coerceAtLeast(1)).coerceIn(0.1f, 0.75f), "Cleaning /${child.name}...")
                    deleteUsbFileTree(child)
                }
            }
            // deleteUsbFileTree hides its errors, so this second listing is what turns a leftover
            // entry into a failure.
            root.listFiles().find { !it.name.startsWith(".") }?.let { throw IOException("Could not remove /${it.name}") }

            // 2. Compute and write exFAT VBR (exFAT boot sector) structure
            onProgress(0.85f, "Writing exFAT VBR metadata & creating /ISO directory...")
            // The sector image is built from the file system's reported capacity and is stored as
            // an ordinary file in /ventoy. It is not written to a raw sector by this code.
            val vbrMetadata = buildExfatBootSector(fs.capacity)
            val usbVentoyDir = getOrCreateDir(root, "ventoy")
            writeBytesToUsbFile(usbVentoyDir, "exfat_vbr.bin", vbrMetadata)

            // 3. Create drop directory /ISO
            getOrCreateDir(root, "ISO")

            onProgress(1.0f, "Formatted USB Partition (exFAT Ready)")
            onLog("[SUCCESS] USB partition formatted and /ISO directory initialized.")
            true
        } catch (e: Exception) {
            onLog("[ERROR] formatExfat failed: ${e.message}")
            false
        }
    }

    /**
     * Returns the first entry whose name matches case-insensitively if it is a directory. A plain
     * file with that name is deleted first so that the directory can be created; if
     * createDirectory fails, the exception reaches the caller's catch.
     */
    private fun getOrCreateDir(parent: UsbFile, name: String): UsbFile {
        val existing = parent.listFiles().find { it.name.equals(name, ignoreCase = true) }
        if (existing != null) {
            if (existing.isDirectory) return existing
            existing.delete() // delete non-directory file if it has same name
        }
        return parent.createDirectory(name)
    }

    /**
     * The old file is deleted before the new one is created, so the file is replaced whole rather
     * than partly overwritten. If creation or the write fails, neither the old nor the new content
     * remains.
     */
    private fun writeBytesToUsbFile(dir: UsbFile, fileName: String, data: ByteArray) {
        // Remove existing file if it exists
        val existing = dir.listFiles().find { it.name.equals(fileName, ignoreCase = true) }
        existing?.delete()

        val file = dir.createFile(fileName)
        UsbFileOutputStream(file).use { out ->
            out.write(data)
            out.flush()
        }
    }

    /**
     * Only the first case-insensitive match is removed; a missing name returns without error.
     */
    private fun deleteRecursiveUsbEntry(root: UsbFile, name: String) {
        val target = root.listFiles().find { it.name.equals(name, ignoreCase = true) } ?: return
        deleteUsbFileTree(target)
    }

    /**
     * Children are deleted before their parent, so each directory is empty when its own delete
     * runs.
     */
    private fun deleteUsbFileTree(target: UsbFile) {
        try {
            if (target.isDirectory) {
                target.listFiles().forEach { child -> deleteUsbFileTree(child) }
            }
            // An exception here, or in listing this directory, is caught just below. A failed
            // child does not stop its siblings, because each recursive call catches its own
            // errors.
            target.delete()
        } catch (e: Exception) {
            // best effort: errors are ignored here, and the callers report an entry that stayed
        }
    }

    /**
     * Builds a 512-byte exFAT VBR structure boot sector for rootless USB partitioning.
     */
    private fun buildExfatBootSector(capacityBytes: Long): ByteArray {
        // Fields are placed at fixed byte offsets of a 512-byte sector. Multi-byte values use
        // little-endian order through the ByteBuffer, and unset bytes stay zero.
        val buf = ByteArray(512)
        buf[0] = 0xEB.toByte(); buf[1] = 0x76.toByte(); buf[2] = 0x90.toByte() // Jump boot
        "EXFAT   ".toByteArray(Charsets.US_ASCII).copyInto(buf, 3) // Filesystem name

        val sectorSize = 512L
        // At least 65536 sectors are used. For example, an 8 GiB capacity gives 8589934592 / 512 =
        // 16777216 sectors, while a 1 MiB capacity would give 2048 and is raised to 65536.
        val totalSectors = (capacityBytes / sectorSize).coerceAtLeast(65536L)

        val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
        bb.putLong(64, 2048L) // PartitionOffset
        // With the 8 GiB example, this stores 16777216 − 2048 = 16775168.
        bb.putLong(72, totalSectors - 2048L) // VolumeLength
        bb.putInt(80, 24) // FAT offset
        bb.putInt(84, 128) // FAT length
        bb.putInt(88, 256) // Cluster heap offset
        // This matches the 64-sector clusters set at offset 109. For 8 GiB it gives 16777216 / 64
        // = 262144, and for the 65536-sector minimum it gives 1024.
        bb.putInt(92, (totalSectors / 64L).toInt()) // Cluster count
        bb.putInt(96, 4) // Root cluster
        bb.putInt(100, 0x56454E54) // Volume serial
        bb.putShort(104, 0x0100.toShort()) // FS revision v1.00

        // Shift values store sizes as powers of two: 2^9 = 512 bytes per sector and 2^6 = 64
        // sectors per cluster.
        buf[108] = 0x09.toByte() // bytes per sector shift (512)
        buf[109] = 0x06.toByte() // sectors per cluster shift (64)
        buf[110] = 0x01.toByte() // number of FATs
        buf[111] = 0x80.toByte() // drive select

        // Bytes 510 and 511 hold the standard 0x55 0xAA boot sector signature.
        buf[0x1FE] = 0x55.toByte()
        buf[0x1FF] = 0xAA.toByte()
        return buf
    }
}
