/*
 * Robolectric tests of the file screen reached from the drawer, and of importing and exporting
 * through the system document picker. Files live in the app's databases directory. After the file
 * screen returns, the main subtitle shows the open file's name and its card count. Import and
 * export use FolderDocuments registered on a temporary folder, so the picked documents are real
 * files that the test can read and write.
 */
package com.evlarix.v05

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private fun name(row: View) = row.findViewById<TextView>(R.id.tv_file).text.toString()
    private fun FilesActivity.names() = findViewById<RecyclerView>(R.id.lv_files).rows().map(::name).sorted()
    private fun FilesActivity.row(file: String) = findViewById<RecyclerView>(R.id.lv_files).rows().first { name(it) == file }
    /**
     * Presses the row's own menu button, then selects the item as if it were chosen from that
     * context menu.
     */
    private fun FilesActivity.fileMenu(file: String, item: Int) {
        row(file).findViewById<View>(R.id.b_file_menu).performClick()
        onContextItemSelected(RoboMenuItem(item))
    }

    /**
     * Opens the file screen from the drawer and wraps it so that its result can be handed back to
     * the main screen.
     */
    private fun MainActivity.files(): Started<FilesActivity> {
        drawer(R.id.ni_files)
        return started(FilesActivity::class.java)
    }

    @Test
    fun filesAreListedCreatedAndOpened() {
        val main = startMain()
        val files = main.files()
        assertEquals(listOf("sample.dbs"), files.activity.names())
        // The test expects the open file to be shown in blue.
        assertEquals(Color.BLUE, files.activity.row("sample.dbs").findViewById<TextView>(R.id.tv_file).currentTextColor)
        files.activity.findViewById<FloatingActionButton>(R.id.fab_new_file).performClick()
        // The typed name gets the .dbs extension, and the new, empty file becomes the open file
        // once the screen returns.
        answer("notes")
        files.returnResult()
        assertEquals("notes.dbs (0 cards)", main.supportActionBar!!.subtitle)

        val again = main.files()
        assertEquals(listOf("notes.dbs", "sample.dbs"), again.activity.names())
        // Tapping a row opens that file, and the subtitle then counts its four cards.
        again.activity.row("sample.dbs").performClick()
        again.returnResult()
        assertEquals("sample.dbs (4 cards)", main.supportActionBar!!.subtitle)
    }

    @Test
    fun renameAndDeleteRefuseTheOpenFile() {
        val main = startMain()
        // A second file is copied in so that rename and delete can succeed on a file that is not
        // open.
        main.getDatabasePath("sample.dbs").copyTo(main.getDatabasePath("old.dbs"))
        val files = main.files().activity
        files.fileMenu("sample.dbs", R.id.mi_file_edit)
        // The toast names the open file without its extension.
        assertEquals("can't do this with open file: sample", toast())
        files.fileMenu("sample.dbs", R.id.mi_file_delete)
        assertEquals("can't do this with open file: sample", toast())

        files.fileMenu("old.dbs", R.id.mi_file_edit)
        answer("renamed")
        assertEquals(listOf("renamed.dbs", "sample.dbs"), files.names())
        files.fileMenu("renamed.dbs", R.id.mi_file_edit)
        // Renaming onto the name of an existing file is refused, and both files stay as they were.
        answer("sample")
        assertEquals("can't rename file to sample.dbs", toast())
        assertEquals(listOf("renamed.dbs", "sample.dbs"), files.names())
        files.fileMenu("renamed.dbs", R.id.mi_file_delete)
        answer()
        assertEquals(listOf("sample.dbs"), files.names())
    }

    @Test
    fun windowsFilesAreShownWhenTheSettingSaysSo() {
        val main = startMain()
        // A .db file is listed only once the showWindb setting is true.
        main.getDatabasePath("sample.dbs").copyTo(main.getDatabasePath("windows.db"))
        assertEquals(listOf("sample.dbs"), main.files().activity.names())
        settings().edit().putBoolean("showWindb", true).commit()
        assertEquals(listOf("sample.dbs", "windows.db"), main.files().activity.names())
    }

    /**
     * Opens the picker from the drawer and answers it with the named document's URI as if the user
     * had chosen it. The picker intent is returned so the caller can check its action or extras.
     */
    private fun MainActivity.pick(item: Int, document: String): Intent {
        drawer(item)
        val picker = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FolderDocuments.uri(document)))
        idle()
        return picker.intent
    }

    @Test
    fun importTakesSQLiteFilesOnly() {
        val folder = Files.createTempDirectory("documents").toFile()
        FolderDocuments.register(folder)
        val main = startMain()
        main.getDatabasePath("sample.dbs").copyTo(File(folder, "picked.dbs"))

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, main.pick(R.id.ni_import, "picked.dbs").action)
        assertEquals("picked.dbs (4 cards)", main.supportActionBar!!.subtitle)
        // Import copies rather than moves, so the picked document is still in the folder.
        assertTrue(File(folder, "picked.dbs").exists())
        // Both plain text and an empty file are refused by content, and nothing is written to the
        // databases directory.
        for (text in listOf("just text", "")) {
            File(folder, "notes.txt").writeText(text)
            main.pick(R.id.ni_import, "notes.txt")
            assertEquals("notes.txt is not evlaRix database", toast())
            assertFalse(main.getDatabasePath("notes.txt").exists())
        }
        assertEquals("picked.dbs (4 cards)", main.supportActionBar!!.subtitle)

        // The name clash is reported for sample.dbs even though the picked content is not a
        // database, and the local file is kept.
        File(folder, "sample.dbs").writeText("just text")
        main.pick(R.id.ni_import, "sample.dbs")
        assertEquals("sample.dbs already exists", toast())
        assertTrue(main.getDatabasePath("sample.dbs").exists())
    }

    @Test
    fun exportWritesTheOpenFileToThePickedDocument() {
        val folder = Files.createTempDirectory("documents").toFile()
        FolderDocuments.register(folder)
        File(folder, "copy.dbs").createNewFile()
        val main = startMain()
        // The picker is offered the open file's name as its default title, and the document then
        // receives a byte-for-byte copy.
        val picker = main.pick(R.id.ni_export, "copy.dbs")
        assertEquals("sample.dbs", picker.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("copy.dbs exported", toast())
        assertArrayEquals(main.getDatabasePath("sample.dbs").readBytes(), File(folder, "copy.dbs").readBytes())
    }
}
