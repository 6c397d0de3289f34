/*
 * Saves text from a Capacitor call into a Downloads folder and returns where it went. Below API 29
 * it writes a plain UTF-8 file into the app-specific external Downloads directory. From API 29 it
 * inserts a pending MediaStore Downloads row, streams the bytes into it, then clears the pending
 * flag. Each path ends in exactly one resolve or reject.
 */
package com.tordavex.app

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

/**
 * Native file export for the app: writes the given text to the device's
 * Downloads folder.
 *
 * On Android 10+ no storage permission is needed: we write through MediaStore
 * into the Downloads collection. On Android 9 and below the app-specific
 * external Downloads directory is used.
 */
@CapacitorPlugin(name = "TordaVexFiles")
class TordaVexFilesPlugin : Plugin() {

    @PluginMethod
    fun saveText(call: PluginCall) {
        val rawName = call.getString("fileName")
        if (rawName == null) {
            call.reject("fileName is required")
            return
        }
        val text = call.getString("text")
        if (text == null) {
            call.reject("text is required")
            return
        }
        // Only the MediaStore branch uses mimeType; the pre-API-29 File write ignores it.
        val mimeType = call.getString("mimeType") ?: "application/octet-stream"

        // Strip any path the caller passed; only the bare name is used.
        val name = rawName
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .ifBlank { "tordavex-export.txt" }

        try {
            val result = JSObject()
            // Q is API 29, the first level with MediaStore.Downloads and RELATIVE_PATH.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Null means external storage is unavailable. The directory is app-specific, and
                // writeText overwrites any existing file with the same name.
                val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                if (dir == null) {
                    call.reject("Storage is not available")
                    return
                }
                val file = File(dir, name)
                file.writeText(text, Charsets.UTF_8)
                result.put("location", file.absolutePath)
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // While IS_PENDING is 1, other apps cannot see the entry; it is reset only
                    // after the bytes are written.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri == null) {
                    call.reject("Could not create the file in Downloads")
                    return
                }
                // A null stream takes the elvis branch and rejects; use closes the stream after
                // the write.
                resolver.openOutputStream(uri)?.use { out ->
                    out.write(text.toByteArray(Charsets.UTF_8))
                } ?: run {
                    call.reject("Could not write the file")
                    return
                }
                // Clearing first makes the update change only IS_PENDING.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                // Here location is a label built from the name, not a filesystem path.
                result.put("location", "Downloads/$name")
            }
            call.resolve(result)
        } catch (e: Exception) {
            // Exceptions from file or resolver calls become a rejection carrying their message.
            call.reject(e.message ?: "Could not save the file")
        }
    }
}
