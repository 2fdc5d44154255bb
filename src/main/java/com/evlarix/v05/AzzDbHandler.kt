/*
 * Stores Card objects in one SQLite table keyed by a text uid and maps them to and from rows.
 * getContentValues turns a Card into column values for insert and update, and getCardFromCursor
 * rebuilds a Card from the current cursor row, so both must stay in step with the column list in
 * onCreate. Each public method opens its own readable or writable database, runs one statement and
 * closes it again, so callers need no open or close order. dbUpdateCardsList refills a list owned
 * by the caller in place instead of returning a new one.
 */
package com.evlarix.v05

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/* ##################################################################################
 * ## Azz Card HelperClass
 * ################################################################################## */
class AzzDbHandler
    (context: Context, dbName: String?) :
    SQLiteOpenHelper(context, dbName, null, 1) {

    // The schema version is fixed at 1 in the constructor, so this runs only when that number is
    // raised; it discards every stored card and rebuilds an empty table.
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL("DROP TABLE IF EXISTS $TABLE_CARDS")
        onCreate(db)
    }

    // IF NOT EXISTS keeps the statement harmless when the table is already there; after the drop
    // in onUpgrade it always creates a fresh one.
    override fun onCreate(db: SQLiteDatabase?) {
        val createTable = "CREATE TABLE IF NOT EXISTS $TABLE_CARDS(" +
                "$COLUMN_UID TEXT PRIMARY KEY, " +
                "$COLUMN_TITLE TEXT, " +
                "$COLUMN_CARDB BLOB, " +
                "$COLUMN_CARDX TEXT, " +
                "$COLUMN_CARDT TEXT, " +
                "$COLUMN_CREATED TEXT, " +
                "$COLUMN_MODIFIED TEXT, " +
                "$COLUMN_PHONENR TEXT, " +
                "$COLUMN_ICONID INTEGER, " +
                "$COLUMN_LOCKED INTEGER, " +
                "$COLUMN_LOCATION TEXT, " +
                "$COLUMN_SETTINGS TEXT)"
        db?.execSQL(createTable)
    }

    // The schema, the cursor reader and the ContentValues builder all take column names from these
    // constants; because the version stays 1, renaming one does not change tables already on a
    // device.
    companion object {
        private const val TABLE_CARDS = "cards"
        private const val COLUMN_UID = "uid"//PK
        private const val COLUMN_TITLE = "title"
        private const val COLUMN_CARDB = "cardB"//!Blob! not in use
        private const val COLUMN_CARDX = "cardX"//String xml
        private const val COLUMN_CARDT = "cardT"//String
        private const val COLUMN_CREATED = "created"
        private const val COLUMN_MODIFIED = "modified"
        private const val COLUMN_PHONENR = "phoneNr"
        private const val COLUMN_ICONID = "iconID"
        private const val COLUMN_LOCKED = "locked"
        private const val COLUMN_LOCATION = "location"
        private const val COLUMN_SETTINGS = "settings"
        //sql statement to get all cards
        private const val SQL_ALL = "SELECT * FROM $TABLE_CARDS"
    }

    /* ***********************************************************
    * Helper: convert Cursor to Object
    * *********************************************************** */
    @SuppressLint("Range")
    private fun getCardFromCursor(aCursor: Cursor): Card {
        // A column missing from the cursor gives index -1, and the lambdas then return null
        // instead of letting getString or getInt fail on a bad index.
        val getFldValue: (String) -> String? = { fldName ->
            val idx = aCursor.getColumnIndex(fldName)
            if (idx > -1) aCursor.getString(idx) else null
        }
        val getFldIntValue: (String) -> Int? = { fldName ->
            val idx = aCursor.getColumnIndex(fldName)
            if (idx > -1) aCursor.getInt(idx) else null
        }

        // Arguments are positional and must follow the primary constructor order of Card (uid,
        // title, cardX, cardT, created, modified, phoneNr, iconID, locked, location, settings);
        // selected keeps its default false.
        return (Card(
            getFldValue(COLUMN_UID),
            getFldValue(COLUMN_TITLE),
            getFldValue(COLUMN_CARDX),
            getFldValue(COLUMN_CARDT),
            getFldValue(COLUMN_CREATED),
            getFldValue(COLUMN_MODIFIED),
            getFldValue(COLUMN_PHONENR),
            getFldIntValue(COLUMN_ICONID),
            getFldIntValue(COLUMN_LOCKED),
            getFldValue(COLUMN_LOCATION),
            getFldValue(COLUMN_SETTINGS)
        ))
    }

    /* ***********************************************************
    * helper getContentValues
    * *********************************************************** */
    private fun getContentValues(aCard: Card): ContentValues {
        // ContentValues.put with a null value stores SQL NULL, so nullable fields are written as
        // NULL, not left out; uid is included, so an update also rewrites the key column.
        val values = ContentValues()
        values.put(COLUMN_UID, aCard.uid)
        values.put(COLUMN_TITLE, aCard.title)
        values.put(COLUMN_CARDX, aCard.cardX)
        values.put(COLUMN_CARDT, aCard.cardT)
        values.put(COLUMN_CREATED, aCard.created)
        values.put(COLUMN_MODIFIED, aCard.modified)
        values.put(COLUMN_PHONENR, aCard.phoneNr)
        values.put(COLUMN_ICONID, aCard.iconID)
        values.put(COLUMN_LOCKED, aCard.locked)
        values.put(COLUMN_LOCATION, aCard.location)
        values.put(COLUMN_SETTINGS, aCard.settings)
        return values
    }

    /* ***********************************************************
     * Get all cards to mutableList: full or part by Filter
     * *********************************************************** */
    fun dbUpdateCardsList(cards: MutableList<Card>, aFilter: String? = null) {
        // Clearing first means that an empty table or a filter with no matches leaves the list
        // empty.
        cards.clear()
        val db = this.readableDatabase
        // The filter is a substring match on title: aFilter "ab" is bound as "%ab%". It is passed
        // as an argument rather than spliced into the SQL, but % or _ inside it still act as LIKE
        // wildcards. A null filter loads every row, including rows whose title is NULL.
        val cursor = if (aFilter != null)
            db.rawQuery("$SQL_ALL WHERE $COLUMN_TITLE LIKE ?", arrayOf("%$aFilter%"))
        else
            db.rawQuery(SQL_ALL, null)
        // moveToFirst returns false on an empty result, so the loop is skipped.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                cards.add(getCardFromCursor(cursor))
                cursor.moveToNext()
            }
        }
        cursor.close()
        db.close()
    }

    /* ***********************************************************
     * dbAdd: Card to Database
     * *********************************************************** */
    fun dbAddCard(aCard: Card): Boolean {
        val db = this.writableDatabase
        // insert returns the new rowid, or -1 when it fails, for example on a uid that already
        // exists as primary key, so a result above 0 means success.
        val result = db.insert(TABLE_CARDS, null, getContentValues(aCard)) > 0
        db.close()
        return result
    }

    /* ***********************************************************
     * dbDelete a Card
     * *********************************************************** */
    fun dbDeleteCard(aCard: Card): Boolean {
        val db = this.writableDatabase
        // Rows are matched by uid alone; the result is true when at least one row was removed.
        val result = db.delete(TABLE_CARDS, "$COLUMN_UID = ?", arrayOf(aCard.uid.toString())) > 0
        db.close()
        return result
    }

    /* ***********************************************************
     * dbUpdate a Card
     * *********************************************************** */
    fun dbUpdateCard(aCard: Card): Boolean {
        val db = this.writableDatabase
        // Every mapped column of the row is overwritten from the card; the result is false when no
        // row has that uid.
        val result = db.update(TABLE_CARDS, getContentValues(aCard), "$COLUMN_UID = ?", arrayOf(aCard.uid.toString())) > 0
        db.close()
        return result
    }

    /* ***********************************************************
     * dbRename a Card
     * *********************************************************** */
    fun dbRenameCard(aCard: Card, aNewName: String): Boolean = dbUpdateCard( aCard.copy( title = aNewName) )

    /* ***********************************************************
     * dbDuplicate a Card
     * *********************************************************** */
    fun dbDuplicateCard(aCard: Card, aNewName: String): Boolean {
        // cloneCard gives the copy a fresh uid so that the insert does not collide with the
        // primary key of the source; the created and modified stamps are copied from the source
        // unchanged.
        val values = getContentValues(cloneCard(aCard, aNewName))
        val db = this.writableDatabase
        val result = db.insert(TABLE_CARDS, null, values) > 0
        db.close()
        return result
    }

    /* ***********************************************************
     * get database RecordsCount
     * *********************************************************** */
    fun getRecordsCount(): Int {
        val db = this.readableDatabase
        // The count comes from a full SELECT of every row, not from a COUNT query.
        val c = db.rawQuery(SQL_ALL, null)
        val cnt = c.count
        c.close()
        db.close()
        return cnt
    }


}
