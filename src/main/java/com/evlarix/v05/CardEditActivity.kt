/*
 * Edits a Card's title and text and returns the edited copy under arcCARD with RESULT_OK. The card
 * is read lazily from the intent on first use. Stored HTML is shown with <br> turned into line
 * breaks, and on save the text is kept both as HTML in cardX and raw in cardT. The up arrow
 * finishes without setting a result.
 */
package com.evlarix.v05

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.EditText

const val arcNEWTITLE = "Activity_Result_Command_NEW_TITLE"

class CardEditActivity : AppCompatActivity() {
    /**
     * The cast throws on first access if the extra is missing or is not a Card.
     */
    private val card: Card by lazy{intent.getSerializableExtra(arcCARD) as Card }
    private val options: Options by lazy{ Options(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(options.theme)
        setContentView(R.layout.activity_card_edit)
        setupToolbar()
        setupCard()
        findViewById<FloatingActionButton>(R.id.fab_save_new).setOnClickListener{
            finishEdit()
        }
    }

    private fun  setupCard(){
        if (card.title != null)
            findViewById<EditText>(R.id.et_title).setText(card.title)
        if (card.cardX != null)
            findViewById<EditText>(R.id.et_card).setText(fromHTML(card.cardX.toString()))
    }

    private fun setupToolbar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.newCard_toolbar_title))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * Only an exactly empty title is rejected, so a title of spaces passes. On rejection the copy
     * is dropped and the screen stays open.
     */
    private fun finishEdit(){
        //canEdit has been checked
        val editedCard = card.copy(title = findViewById<EditText>(R.id.et_title).text.toString(),
                cardX =  toHTML(findViewById<EditText>(R.id.et_card).text.toString()),
                cardT = findViewById<EditText>(R.id.et_card).text.toString())      //must be on rawString because telephone detection is on rawstring
        editedCard.setModifiedNow()
        if ( findViewById<EditText>(R.id.et_title).text.toString() != ""){
            setResult(Activity.RESULT_OK, intent.putExtra(arcCARD,editedCard))
            finish()
        }
        else
            showToast(this,"title should not be empty")
    }

    /**
     * Only newlines are converted, so "a\nb" becomes "a<br>b" and fromHTML turns it back, while
     * other characters pass into the HTML unchanged.
     */
    private fun toHTML(src:String):String{
        return src.replace("\n","<br>")
    }

    private fun fromHTML(src:String):String{
        return src.replace("<br>","\n")
    }
}
