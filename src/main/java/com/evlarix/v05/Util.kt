/*
 * Small top-level helpers for toasts, debug logging, notification sounds, database file locations,
 * integer parsing with a fallback, dp-to-pixel conversion and emoji strings.
 */
package com.evlarix.v05

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import android.widget.Toast
import java.io.File
import kotlin.math.round

fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
fun showLog(message: String) {
    Log.d("test", message)
}

fun Context.beep(aRingtone: String = "") {
    // An empty argument selects the default notification sound, and any other text is parsed as a
    // ringtone URI.
    val ringtoneUri = if (aRingtone == "") RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) else Uri.parse(aRingtone)
    RingtoneManager.getRingtone(applicationContext, ringtoneUri).play()
}

fun getDbPath(context: Context): File {
    // The name is a placeholder whose file need not exist. Only its parent, the databases
    // directory, is returned.
    val dbFile = context.getDatabasePath("any")
    return dbFile.parentFile
}

fun Context.existDb(dbName: String): Boolean {
    val dbFile = getDatabasePath(dbName)
    return dbFile.exists()
}

fun strToIntDef(str: String, def: Int) =
        str.toIntOrNull() ?: def

fun Context.dpToPx(dp: Int) : Int {
    // Rounds to the nearest pixel, e.g. 16 dp at density 2.75 gives 44.
    return round(dp * resources.displayMetrics.density).toInt()
}

fun getEmoji(unicode: Int): String {
    // toChars returns two chars for code points above U+FFFF, so emoji outside the basic plane
    // still form one valid string.
    return String(Character.toChars(unicode))
}
