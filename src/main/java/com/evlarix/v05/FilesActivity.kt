/*
 * Lists the database files in getDbPath and lets the user open, create, rename or delete them,
 * then returns the choice to the caller through the result intent. The caller passes the name of
 * the file that is already open in the arcMAIN extra, and rename and delete refuse that file.
 * Opening or creating writes the name into arcFILE and a new-file flag into arcNEW, sets RESULT_OK
 * and finishes. After each change, refreshFiles builds a new FilesAdapter, and the context menu
 * reads selectedFile from whichever adapter is current.
 */
package com.evlarix.v05

import android.app.Activity
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import java.io.File
import java.io.FileFilter

/**
 * These are intent extra keys: arcFILE carries the chosen file name back, arcMAIN brings in the
 * open file's name, and arcNEW tells whether the chosen file is to be created.
 */
const val arcFILE = "Activity_Result_Command_FILE"
const val arcMAIN = "Activity_Result_Command_MAIN"
const val arcNEW = "Activity_Result_Command_NEW"

class FilesActivity : AppCompatActivity() {

    private val options by lazy { Options(this) }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme has to be set before setContentView, or the views inflated there would not use
        // it.
        setTheme(options.theme)
        setContentView(R.layout.activity_files)

        findViewById<RecyclerView>(R.id.lv_files).layoutManager = LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false)

        setupToolbar()

        refreshFiles()

        findViewById<FloatingActionButton>(R.id.fab_new_file).setOnClickListener { newFile() }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.files_toolbar_title)
        supportActionBar?.subtitle = getString(R.string.files_toolbar_subtitle)
    }

    /**
     * Extensions are compared without the dot and are case-sensitive, so "a.DBS" is left out when
     * the resource is lowercase.
     */
    private fun getFiles(): Array<File> = getDbPath(this).listFiles(FileFilter { it.extension == getString(R.string.dbs_extension) })
    /**
     * Adds files with the db extension as well; refreshFiles uses this only when options.showWinDb
     * is set.
     */
    private fun getFilesDbDbs(): Array<File> = getDbPath(this).listFiles(FileFilter { it.extension == getString(R.string.dbs_extension) || it.extension == getString(R.string.db_extension) })
    private fun refreshFiles() {
        val files = if (options.showWinDb) {
            getFilesDbDbs()
        } else {
            getFiles()
        }

        findViewById<RecyclerView>(R.id.lv_files).adapter = FilesAdapter(files) { file, code: Int -> onClickItem(file, code) }
    }

    private fun getCurrentFile(): String? = intent.getStringExtra(arcMAIN)
    /**
     * Compares only the full name with its extension, so "a.dbs" matches an arcMAIN of "a.dbs" but
     * not one of "a".
     */
    fun isFileOpened(aFile: File): Boolean = aFile.name == getCurrentFile()
    /**
     * Returns true and shows a toast when the file is open, so callers can just return early.
     */
    private fun checkIsFileOpened(aFile: File): Boolean {
        val result = isFileOpened(aFile)
        if (result) android.widget.Toast.makeText(this, "can't do this with open file: " + aFile.nameWithoutExtension, android.widget.Toast.LENGTH_LONG).show()
        return result
    }

    private fun openFileAndFinish(aFileName: String, isNew: Boolean) {
        // Writes into the intent this activity was started with, so arcMAIN goes back to the
        // caller along with the new extras.
        intent.putExtra(arcFILE, aFileName)
        intent.putExtra(arcNEW, isNew)
        setResult(Activity.RESULT_OK, intent)

        finish()
    }

    private fun newFile() {
        val eNewName = EditText(this)
        AlertDialog.Builder(this)
                .setTitle("Create new file")
                .setView(eNewName)
                .setPositiveButton("Ok", { dialog, which ->
                    if (!eNewName.text.isBlank()) {
                        // Typing "notes" returns the name "notes." followed by the dbs extension,
                        // with isNew true; nothing is written to disk here.
                        openFileAndFinish(eNewName.text.toString() + "." + getString(R.string.dbs_extension), true)
                        showToast(this, "new file created: " + eNewName.text + ".")
                        finish()
                    }
                })
                .setNegativeButton("Cancel", { dialog, which -> })
                .create().show()
    }

    private fun deleteFile(aFile: File) {
        if (checkIsFileOpened(aFile)) return

        AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete file " + aFile.name + " ?")
                .setPositiveButton("Delete", { dialog, which -> File(getDbPath(this).path + "/" + aFile.name).delete(); refreshFiles() })
                .setNegativeButton("Cancel", { dialog, which -> })
                .create().show()
    }

    private fun renameFile(aFile: File) {
        if (checkIsFileOpened(aFile)) return

        val eNewName = EditText(this)
        eNewName.hint = aFile.nameWithoutExtension
        eNewName.setText(aFile.nameWithoutExtension)

        AlertDialog.Builder(this)
                .setTitle("Rename file")
                .setView(eNewName)
                .setPositiveButton("Ok", { dialog, which ->
                    if (!eNewName.text.isBlank()) {
                        // The new name always gets the dbs extension, so renaming "x.db" to "y"
                        // gives "y.dbs".
                        val newFile = File(getDbPath(this).path + "/" + eNewName.text + "." + getString(R.string.dbs_extension))
                        // An existing file is never replaced, and a failed rename is reported.
                        if (newFile.exists() || !aFile.renameTo(newFile)) showToast(this, "can't rename file to " + newFile.name)
                        // Runs whether or not the rename worked, so the list always shows what is
                        // on disk.
                        refreshFiles()
                    }
                })
                .setNegativeButton("Cancel", { dialog, which -> })
                .create().show()
    }

    /**
     * aCode is the value that FilesAdapter passes through the callback set up in refreshFiles.
     */
    private fun onClickItem(aFile: File, aCode: Int) {
        // Only cmdFILE_OPEN opens a file; other codes are ignored.
        if (aCode == cmdFILE_OPEN) openFileAndFinish(aFile.name, false)
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        // The cast relies on refreshFiles having installed a FilesAdapter; the header shows that
        // adapter's selectedFile without its extension.
        menu?.setHeaderTitle("file: " + (findViewById<RecyclerView>(R.id.lv_files).adapter as FilesAdapter).selectedFile.nameWithoutExtension)
        menuInflater.inflate(R.menu.menu_file, menu)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        val selectedFile = (findViewById<RecyclerView>(R.id.lv_files).adapter as FilesAdapter).selectedFile

        when (item.itemId) {
            R.id.mi_file_delete -> deleteFile(selectedFile)
            R.id.mi_file_edit -> renameFile(selectedFile)
        }

        // The item is handled first, and the value the superclass returns is what gets passed
        // back.
        return super.onContextItemSelected(item)
    }
}
