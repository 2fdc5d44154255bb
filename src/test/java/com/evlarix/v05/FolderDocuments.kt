/*
 * Test-only content provider that serves the files of one folder as documents, using each document
 * id as a file name. register must run first: it sets the shared lateinit folder and installs the
 * provider under its authority, and file resolves every URI against that folder. query answers
 * only the display-name column, openFile opens the file in the requested mode, and call acts only
 * on document deletion.
 */
package com.evlarix.v05

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.io.File

/** The storage provider behind a document the user picks: the files of one folder, named by their ids. */
class FolderDocuments : ContentProvider() {
    companion object {
        private const val AUTHORITY = "com.evlarix.v05.test.documents"
        /**
         * Shared by every provider instance and set only through register.
         */
        lateinit var folder: File

        fun register(folder: File) {
            this.folder = folder
            Robolectric.setupContentProvider(FolderDocuments::class.java, AUTHORITY)
        }

        fun uri(name: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, name)
    }

    private fun file(uri: Uri) = File(folder, DocumentsContract.getDocumentId(uri))

    override fun onCreate() = true

    /**
     * Gives one row with the file name under DISPLAY_NAME and null in each other requested column;
     * a null projection throws.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        MatrixCursor(projection).also { cursor ->
            cursor.addRow(projection!!.map { if (it == OpenableColumns.DISPLAY_NAME) file(uri).name else null })
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any method other than delete is ignored, and the method returns null in every case.
        if (method == DocumentsContract.METHOD_DELETE_DOCUMENT) file(extras!!.getParcelable(DocumentsContract.EXTRA_URI)!!).delete()
        return null
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
