/*
 * Shows the cards of the open database in a staggered grid, filtered by the search view text and
 * sorted by options.sorting. onCreate sets up the drawer and filter, copies the sample database on
 * first run, then opens options.dbName, which fills cards and rebuilds the adapter. Child screens
 * are started for a result, and onActivityResult dispatches on the request code to add, update,
 * open, import or export. Each database change ends in loadCards, so the list and subtitle match
 * the file. menuOptions only exists once onCreateOptionsMenu has run.
 */
package com.evlarix.v05

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.provider.DocumentFile
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.SearchView
import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.io.FileOutputStream

class  MainActivity: AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
	companion object Constants {
		/**
		 * Request codes let onActivityResult tell results apart, so each value must be distinct.
		 */
		private const val CODE_OPEN = 41
		private const val CODE_CARD = 50
		private const val CODE_NEWCARD = 51
		private const val CODE_IMPORT = 42
		private const val CODE_EXPORT = 43
		private const val CODE_SETTINGS = 44

		/**
		 * Stored in options.cardSize. cardHeight maps CARDS_FULLSIZE (-1) to MATCH_PARENT;
		 * CARDS_TITLES and any unknown value fall through to a height of 0.
		 */
		private const val CARDS_TITLES = 0
		private const val CARDS_SMALL = 1
		private const val CARDS_LARGE = 2
		private const val CARDS_FULLSIZE = -1
	}

	/**
	 * Lazy, so it is first built when onCreate calls setTheme, after the activity exists as a
	 * Context.
	 */
	val options: Options by lazy { Options(this) }
	/**
	 * In-memory copy of every card in the open database, refilled by loadCards. Filtering reads it
	 * without changing it, and title uniqueness is checked against it.
	 */
	private val cards = mutableListOf<Card>()
	/**
	 * Assigned in onCreateOptionsMenu; checkMenuItem and setLvCardsSpanCount throw if they run
	 * before that.
	 */
	private lateinit var menuOptions: Menu

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The theme must be set before setContentView so the layout inflates with it.
		setTheme(options.theme)
		setContentView(R.layout.activity_main)

		setupNavigation()
		// setupFilter runs before openFile, so loadCards sees the restored query. prepareSamplesDb
		// runs before openFile, so a first run finds the sample file.
		setupFilter()
		prepareSamplesDb()
		openFile()

		// Starts as a single column; onCreateOptionsMenu later applies the stored span count.
		lv_cards.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
		fab_new_card.setOnClickListener { gotoNewCard() }
	}

	override fun onResume() {
		super.onResume()
		filter.hideKeyboard()
	}

	private fun checkMenuItem(id: Int) {
		menuOptions.findItem(id).isChecked = true
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_options, menu)
		menuOptions = menu;
		// Applied here rather than in onCreate because the icon update needs the menu.
		setLvCardsSpanCount(options.lvCardsSpanCount)
		when (options.cardSize) {
			CARDS_TITLES -> checkMenuItem(R.id.mi_cards_titles)
			CARDS_SMALL -> checkMenuItem(R.id.mi_cards_small)
			CARDS_LARGE -> checkMenuItem(R.id.mi_cards_large)
			CARDS_FULLSIZE -> checkMenuItem(R.id.mi_cards_full_size)
		}
		return super.onCreateOptionsMenu(menu)
	}

	private fun setupFilter() {
		filter.queryHint = "Filter cards..."
		// The query is restored before the listener is attached, so this neither filters nor
		// rewrites options.filter.
		filter.setQuery(options.filter, true)
		filter.isIconifiedByDefault = false
		filter.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
			override fun onQueryTextChange(newText: String?): Boolean {
				filterCards(newText)
				// Every edit is saved, so the next launch restores it through setupFilter.
				options.filter = newText.toString()
				return true
			}

			override fun onQueryTextSubmit(query: String?): Boolean {
				return true
			}
		})
	}

	/**
	 * Moves focus to filter and then clears it from the receiver, so the filter loses focus; the
	 * keyboard is then hidden for the receiver's window.
	 */
	fun View.hideKeyboard() {
		filter.requestFocus()
		this.clearFocus()
		val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		imm.hideSoftInputFromWindow(this.windowToken, 0)
	}

	private fun setupNavigation() {
		setSupportActionBar(toolbar)
		// Hides the keyboard whenever the drawer opens, so it doesn't stay over the drawer.
		val toggle = object : ActionBarDrawerToggle(this, layout_drawer, toolbar, R.string.nav_open, R.string.nav_close) {
			override fun onDrawerOpened(drawerView: View) {
				filter.hideKeyboard()
				super.onDrawerOpened(drawerView)
			}
		}
		layout_drawer.addDrawerListener(toggle)
		// Makes the toolbar icon match the drawer's current open or closed state.
		toggle.syncState()
		navigation.setNavigationItemSelectedListener(this)
	}

	override fun onBackPressed() {
		if (layout_drawer.isDrawerOpen(GravityCompat.START)) {
			layout_drawer.closeDrawer(GravityCompat.START)
		} else {
			super.onBackPressed()
		}
	}

	private fun prepareSamplesDb() {
		val dbName = getString(R.string.db_sample)
		val dbPath = getDatabasePath(dbName)
		// Copies only when the file is absent, so edits to the sample survive later launches.
		// openOrCreateDatabase creates the file and its folder before the asset bytes overwrite
		// it.
		if (!dbPath.exists()) {
			openOrCreateDatabase(dbName, MODE_PRIVATE, null).close()
			val inputStream = assets.open("databases/$dbName")
			val outputStream = FileOutputStream(dbPath.path)
			inputStream.copyTo(outputStream)
			inputStream.close()
			outputStream.flush()
			outputStream.close()
			// Makes the sample the current database on the first run.
			openFile(dbName)
		}
	}

	private fun importDatabaseFromUri(uri: Uri?): String? {
		try {
			// A null uri throws here and is rewrapped by the catch below.
			val file = DocumentFile.fromSingleUri(this, uri!!)
			// File(...).name keeps only the last path part, e.g. "a/b.db" becomes "b.db", so the
			// copy stays in the databases folder. A null name, or the rejected ones, also end in
			// the catch.
			val fileName = File(file.name).name
			require(fileName.isNotEmpty() && fileName != "." && fileName != "..")
			var importFile = getDatabasePath(fileName)
			// An existing database of that name is never overwritten.
			if (importFile.exists()) { showToast(this, "$fileName already exists"); return null }
			// A null stream leaves an empty file; isDbFile then rejects it and importFile deletes
			// it.
			val inputStream = contentResolver.openInputStream(uri)

			val outputStream = FileOutputStream(importFile.path)
			inputStream?.copyTo(outputStream)
			inputStream?.close()
			outputStream.flush()
			outputStream.close()
			return fileName
		} catch (e: Throwable) {
			// Any failure is rethrown with the uri path and isn't handled in this class.
			throw RuntimeException("The " + uri?.path + " database couldn't be installed.", e)
		}
	}
	/**
	 * Copies the current database file over the chosen document ("w" mode) and returns the
	 * document's name for the toast.
	 */
	private fun exportDatabaseToUri(uri: Uri?): String {
		try {
			val file = DocumentFile.fromSingleUri(this, uri!!)
			val fileName = file.name
			val exportFile = getDatabasePath(options.dbName)
			var inputStream = exportFile.inputStream()
			var outputStream = contentResolver.openOutputStream(uri, "w")
			inputStream.copyTo(outputStream!!)
			inputStream.close()
			outputStream.flush()
			outputStream.close()
			return fileName
		} catch (e: Throwable) {
			throw RuntimeException("The " + uri?.path + " database couldn't be exported.", e)
		}
	}

	private fun importFile(uri: Uri?) {
		// A null name means nothing was copied, so nothing is opened.
		val importFileName = importDatabaseFromUri(uri) ?: return
		if (isDbFile(importFileName)) {
			openFile(importFileName)
		} else {
			showToast(this, "$importFileName is not evlaRix database")
			// Removes a rejected import so it doesn't sit among the databases.
			getDatabasePath(importFileName).delete()
		}
	}

	private fun exportFile(uri: Uri?) {
		showToast(this, "${exportDatabaseToUri(uri)} exported")
	}

	// a database file is recognised by the SQLite header at the start of its first line
	private fun isDbFile(aFile: String): Boolean {
		// Only the first line is compared with the SQLite prefix. An empty file has no first line,
		// so it is not a database.
		return getDatabasePath(aFile).bufferedReader().use {
			// Reads as text up to the first line break. Only a first line that starts with the
			// resource prefix counts.
			it.lineSequence().firstOrNull()?.startsWith(getString(R.string.SQLitePrefix)) == true
		}
	}

	/**
	 * With no arguments, it re-reads the current database.
	 */
	private fun openFile(fName: String = options.dbName, isNew: Boolean = false) {
		val dbPath = getDatabasePath(fName)
		fun load() {
			options.dbName = fName
			loadCards()
		}
		when {
			// An existing readable file must pass isDbFile. A name with no file yet is loaded only
			// when isNew is set, which CODE_OPEN takes from arcNEW.
			dbPath.exists() && dbPath.canRead() ->
				if (isDbFile(fName)) load()
				else showToast(this, "file is encrypted or not evlaRix database")
			isNew -> load()
			else -> showToast(this, "file not accessible")
		}
	}

	/**
	 * The icon shows the layout the next toggle will switch to: at 1 column it shows 2x2, at 4 it
	 * shows list. Values outside 1..4 keep the old icon but are still applied and stored.
	 */
	private fun setLvCardsSpanCount(sC: Int = options.lvCardsSpanCount) {
		(lv_cards.layoutManager as StaggeredGridLayoutManager).spanCount = sC
		when (sC) {
			1 -> menuOptions.findItem(R.id.mi_list_or_grid).setIcon(R.drawable.ic_grid_2x2)
			2 -> menuOptions.findItem(R.id.mi_list_or_grid).setIcon(R.drawable.ic_grid_3x2)
			3 -> menuOptions.findItem(R.id.mi_list_or_grid).setIcon(R.drawable.ic_grid_4x3)
			4 -> menuOptions.findItem(R.id.mi_list_or_grid).setIcon(R.drawable.ic_list)
		}
		options.lvCardsSpanCount = sC
	}
	/**
	 * Cycles 1→2→3→4→1; any other count is re-applied unchanged.
	 */
	private fun toggleLvCardsSpanCount() {
		var spanCount = (lv_cards.layoutManager as StaggeredGridLayoutManager).spanCount
		setLvCardsSpanCount(when(spanCount) {
			1 -> 2
			2 -> 3
			3 -> 4
			4 -> 1
			else -> spanCount
		})
	}

	/**
	 * Converts the chosen size to pixels; for example, CARDS_LARGE gives
	 * dpToPx(options.cardHeightLarge).
	 */
	val cardHeight: Int get() = with(options) { when(cardSize) {
		CARDS_FULLSIZE -> MATCH_PARENT
		CARDS_SMALL -> dpToPx(cardHeightSmall)
		CARDS_LARGE -> dpToPx(cardHeightLarge)
		else -> 0
	}}

	private fun setCardSize(cS: Int) {
		options.cardSize = cS
		// Rebinds the existing adapter so rows pick up the new cardHeight without reloading.
		lv_cards.adapter?.notifyDataSetChanged()
	}


	/**
	 * A new handler on each call, always bound to the options.dbName current at that moment.
	 */
	private fun getAzzDb(): AzzDbHandler = AzzDbHandler(this, options.dbName)
	private fun loadCards() {
		// Refills cards in place, then reapplies the text currently in the search view.
		getAzzDb().dbUpdateCardsList(cards)
		filterCards(findViewById<SearchView>(R.id.filter).query.toString())
	}
	private fun filterCards(aFilter: String? = null) {
		// Case-insensitive substring match, so an empty query keeps every card. A card with a null
		// title throws.
		val filteredCards = cards.filter { it.title!!.contains(aFilter.toString(), ignoreCase = true) }
			.let {
				// Codes 0-5 select title, created or modified, ascending then descending; other
				// codes keep the order from the database.
				when (options.sorting) {
					0 -> it.sortedBy { it.title }
					1 -> it.sortedByDescending { it.title }
					2 -> it.sortedBy { it.created }
					3 -> it.sortedByDescending { it.created }
					4 -> it.sortedBy { it.modified }
					5 -> it.sortedByDescending { it.modified }
					else -> it
				}
			}

		// The adapter is rebuilt on every filter, and a click opens that card.
		lv_cards.adapter = CardsAdapter(filteredCards) { aCard, _ -> gotoCard(aCard) }
		supportActionBar?.subtitle = "${options.dbName} (${filteredCards.size} ${getString(R.string.cards)})"
	}
	private fun findCardByTitle(aTitle: String?): Card? = cards.find { it.title == aTitle }
	private fun isSameTitle(aTitle: String?): Boolean = findCardByTitle(aTitle) != null
	/**
	 * Appends "*" until no card matches; with "Note" and "Note*" taken, "Note" becomes "Note**".
	 */
	private fun makeTitleUnique(aTitle: String?): String? {
		var newTitle = aTitle
		while (isSameTitle(newTitle)) newTitle += "*"
		return newTitle
	}

	private fun getCardFromIntent(anIntent: Intent): Card {
		// The cast fails unless arcCARD holds a Card.
		return anIntent.getSerializableExtra(arcCARD) as Card
	}
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK)
			when (requestCode) {
				CODE_CARD -> data?.let { updateCard(getCardFromIntent(it)) }
				CODE_NEWCARD -> data?.let { addCard(getCardFromIntent(it)) }
				// FilesActivity returns the chosen name in arcFILE and whether it is new in
				// arcNEW.
				CODE_OPEN -> data?.let { data.getStringExtra(arcFILE)?.let {
						openFile(it, data.getBooleanExtra(arcNEW, false)) } }
				CODE_IMPORT -> data?.let { importFile(it.data) }
				CODE_EXPORT -> data?.let { exportFile(it.data) }
				CODE_SETTINGS -> {
					if (data?.getBooleanExtra(arcResort, false) == true) recreate()
					if (data?.getBooleanExtra(arcRecreate, false) == true) recreate()
				}
			}
	}

	private fun addCard(card: Card) {
		// Inserts under a title unique among the loaded cards.
		getAzzDb().dbAddCard(card.copy(title = makeTitleUnique(card.title)))
		loadCards()
	}
	private fun updateCard(card: Card) {
		// A card the database doesn't update is inserted as new. The delete check comes after, so
		// a card flagged by needDelete is removed either way.
		if (!getAzzDb().dbUpdateCard(card)) addCard(card)
		if (card.needDelete()) getAzzDb().dbDeleteCard(card)
		loadCards()
	}
	private fun deleteCard(aCard: Card) {
		// Only editable cards are deleted; the rest just get a toast.
		if (aCard.canEdit()) {
			getAzzDb().dbDeleteCard(aCard)
			loadCards()
		} else showToast(this, "can't delete original card")
	}
	private fun renameCard(aCard: Card, duplicate: Boolean = false) {
		var eNewName = EditText(this)
			.also {
				it.hint = "enter new title"
				// When duplicating, the title is prefilled already unique, so pressing Ok at once
				// succeeds.
				it.setText(aCard.title.let { if (duplicate) makeTitleUnique(it) else it })
			}
		AlertDialog.Builder(this)
			.setTitle("New title")
			.setView(eNewName)
			.setPositiveButton("Ok") { _, _ ->
				if (!eNewName.text.isBlank())
					// The new title must be non-blank and must not match any loaded card.
					if (!isSameTitle(eNewName.text.toString())) {
						if (duplicate) getAzzDb().dbDuplicateCard(aCard, eNewName.text.toString())
						else getAzzDb().dbRenameCard(aCard, eNewName.text.toString())
						loadCards()
					} else showToast(this, "title should be unique")
				else showToast(this, "title should not be empty")
			}
			.setNegativeButton("Cancel") { _, _ -> }
			.create()
			.show()
	}
	private fun duplicateCard(aCard: Card) {
		renameCard(aCard, true)
	}

	private fun gotoCard(aCard: Card) {
		// Cards over options.maxCardXSize are never opened.
		if (!aCard.isCardXtooBig(options.maxCardXSize)) {
			val intent = Intent(this, CardActivity::class.java)
				.putExtra(arcCARD, aCard)
			startActivityForResult(intent, CODE_CARD)
		} else showToast(this, "card is too big")
	}
	private fun gotoNewCard() {
		// The new card is titled with the current filter text.
		var addTitle = findViewById<SearchView>(R.id.filter).query.toString()
		val intent = Intent(this, CardEditActivity::class.java)
			.putExtra(arcCARD, Card(title = addTitle))
		startActivityForResult(intent, CODE_NEWCARD)
	}
	private fun gotoImport() {
		val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
			addCategory(Intent.CATEGORY_OPENABLE)
			// Any MIME type is allowed; importFile checks the content afterwards with isDbFile.
			type = "*/*"
		}
		startActivityForResult(intent, CODE_IMPORT)
	}
	private fun gotoExport() {
		val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
			addCategory(Intent.CATEGORY_OPENABLE)
			type = "*/*"
			// Suggests the current database name as the document name.
			putExtra(Intent.EXTRA_TITLE, options.dbName)
		}
		startActivityForResult(intent, CODE_EXPORT)
	}

	private fun gotoFiles() {
		startActivityForResult(
			Intent(this, FilesActivity::class.java)
			.putExtra(arcMAIN, options.dbName)
			, CODE_OPEN)
	}
	private fun gotoSettings() {
		startActivityForResult(Intent(applicationContext, SettingsActivity::class.java),CODE_SETTINGS)
	}
	private fun gotoHelp() {
		startActivity(Intent(this, HelpActivity::class.java))
	}

	override fun onNavigationItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.ni_import -> gotoImport()
			R.id.ni_export -> gotoExport()
			R.id.ni_files -> gotoFiles()
			R.id.ni_settings -> gotoSettings()
			R.id.ni_help -> gotoHelp()
		}
		// The drawer closes after any item, including unhandled ones.
		findViewById<DrawerLayout>(R.id.layout_drawer).closeDrawer(GravityCompat.START)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.mi_list_or_grid -> toggleLvCardsSpanCount()
			R.id.mi_cards_titles -> setCardSize(CARDS_TITLES)
			R.id.mi_cards_small -> setCardSize(CARDS_SMALL)
			R.id.mi_cards_large -> setCardSize(CARDS_LARGE)
			R.id.mi_cards_full_size -> setCardSize(CARDS_FULLSIZE)
		}
		// Checks any chosen item, including the list/grid toggle.
		item.isChecked = true
		return super.onOptionsItemSelected(item)
	}

	override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
		super.onCreateContextMenu(menu, v, menuInfo)
		(lv_cards.adapter as CardsAdapter).selectedCard
			.let {
			menu?.setHeaderTitle(it.title)
			menuInflater.inflate(R.menu.menu_card, menu)
			// Rename, delete and duplicate are disabled for cards whose canEdit is false.
			menu?.findItem(R.id.mi_card_rename)?.isEnabled = it.canEdit()
			menu?.findItem(R.id.mi_card_delete)?.isEnabled = it.canEdit()
			menu?.findItem(R.id.mi_card_duplicate)?.isEnabled = it.canEdit()
		}
	}

	override fun onContextItemSelected(item: MenuItem): Boolean {
		(lv_cards.adapter as CardsAdapter).selectedCard.let {
			when(item.itemId) {
				R.id.mi_card_duplicate -> duplicateCard(it)
				R.id.mi_card_rename -> renameCard(it)
				R.id.mi_card_delete -> deleteCard(it)
			}
		}
		return super.onContextItemSelected(item)
	}
}
