/*
 * Shows one Card received under the arcCARD extra: its HTML text goes into a WebView and its title
 * and creation time into the action bar. The bottom bar lets the user delete, dial, open the map
 * or edit, and the options menu sets a phone number. Editing and the map run as child screens
 * started for result, and their returned card replaces the held one before the view is redrawn.
 * Leaving by the up arrow, the back key or a delete puts the current card into the launching
 * intent with RESULT_OK, so the caller receives any changes.
 */
package com.evlarix.v05

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.webkit.ValueCallback
import android.webkit.WebView

/**
 * Intent extra key under which a serialized Card passes between this screen, its caller, the edit
 * screen and the map screen.
 */
const val arcCARD = "Activity_Result_Command_CARD"

class CardActivity : AppCompatActivity() {
    private companion object Constants{
        /**
         * Request codes that tell results from CardEditActivity and MapsActivity apart in
         * onActivityResult.
         */
        private const val CODE_EDITCARD = 51
        private const val CODE_LOCATION = 52
    }
    private lateinit var card: Card
    private val options: Options by lazy{ Options(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so that the layout inflates with it.
        setTheme(options.theme)
        // The cast throws if the extra is missing or is not a Card, and card must be set before
        // setupCard or any handler reads it.
        card = intent.getSerializableExtra(arcCARD) as Card
        setContentView(R.layout.activity_card)
        setupToolbar()
        setupBottomNavigation()
            setupCard()
    }

    /**
     * Re-publishes the current card as the result when the back key closes this screen.
     */
    override fun onBackPressed() {
        updateCard()
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_card_options, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun setupCard(){
        findViewById<TextView>(R.id.tv_title).text = card.title
        // cardX is force-unwrapped, so any card shown here needs non-null HTML text.
        findViewById<WebView>(R.id.wv_cardX).loadDataWithBaseURL(null,card.cardX!!,"text/html","utf-8",null)
        supportActionBar?.title = card.title
        supportActionBar?.subtitle = "created: ${card.createdFormatted()}"
    }

    private fun updateCard(){
        // putExtra returns the launching intent itself, so the result keeps that intent's other
        // extras and replaces only the card.
        setResult(Activity.RESULT_OK, intent.putExtra(arcCARD,card))
    }

    private fun setupToolbar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            updateCard()
            finish()
        }
    }

    /**
     * Both request codes are handled the same way: a returned card replaces the held one and the
     * view is redrawn, while a cancelled result leaves it unchanged.
     */
    override fun onActivityResult(requestCode:Int,resultCode:Int,data: Intent?){
        super.onActivityResult(requestCode,resultCode,data)
        if(resultCode == Activity.RESULT_OK){
            when(requestCode){
                CODE_EDITCARD -> {
                    if(data != null){
                        card = data.getSerializableExtra(arcCARD) as Card
                        setupCard()     //changed Card
                    }
                }
                CODE_LOCATION -> {
                    if(data != null){
                        card = data.getSerializableExtra(arcCARD) as Card
                        setupCard()
                    }
                }
             }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //here one can evaluate various specific options...
        if(item.itemId == R.id.mi_card_setPhoneNr) setPhoneNr()
        return super.onOptionsItemSelected(item)
    }

    private fun setupBottomNavigation(){
        // The returned Boolean decides whether the tapped item shows as selected, and unknown
        // items return false.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener {
            when(it.itemId){
                R.id.mi_card_delete_b -> gotoDelete()
                R.id.mi_card_dial -> gotoDial()
                R.id.mi_card_location -> showMap()
                R.id.mi_card_edit -> gotoEdit()

                else -> false
            }
        }
    }

    /**
     * Only an editable card is marked, and it then reaches the caller through the result set by
     * updateCard; otherwise nothing changes and the item stays unselected.
     */
    private fun gotoDelete():Boolean{
        // delete card if possible
        if(card.canEdit()){
            // The marked card reaches the caller through the result set here.
            card.markToDelete()
            updateCard()
            finish()
            return true
        }
        else {
            showToast(this, "can't delete original card")
            return false
        }
    }

    private  fun gotoEdit():Boolean{
        val iGotoNewCard = Intent(this, CardEditActivity::class.java)
        if (card.canEdit())
            iGotoNewCard.putExtra(arcCARD, card)
        else {
            showToast(this, "can't edit original card. A copy created")
            // A card that cannot be edited is cloned and titled from its raw text, and the edited
            // clone later replaces the held card through onActivityResult.
            iGotoNewCard.putExtra(arcCARD, cloneCard(card, newTitle = card.cardT))
        }
        startActivityForResult(iGotoNewCard, CODE_EDITCARD)
        return true
    }

    private fun textSelected():String{
        // The selection arrives asynchronously in the callback, which shows it as a toast.
        findViewById<WebView>(R.id.wv_cardX).evaluateJavascript("getSelection().toString()",
                ValueCallback {
            res -> showToast(this,res) })
        return "xxx"
    }

    /**
     * For each line and prefix, the text after the first occurrence of the prefix is cut to 16
     * characters. Characters other than digits, spaces, '+' and '^' become '~', and the part
     * before the first '~' is trimmed. For example, prefix "Tel:" on "Tel: 0123 456-78 x" gives
     * "0123 456". A null source yields an empty list, and a line can add one match per prefix,
     * duplicates included.
     */
    private fun detectPhoneNumbers(prefixes:Array<String>, src:String?):ArrayList<String>{
        val pNrs : ArrayList<String> = ArrayList()
        if (src != null) {
            for (line in src.lines()) {
                for(pre in prefixes){
                    val pN = line.substringAfter(pre,"").take(16)
                    if(pN.isNotEmpty()){
                        val pNc = pN.replace(Regex("[^0-9^ ^+]"),"~")
                        var pNs = pNc.substringBefore("~").trim()
                        // a "+" prefix is consumed by substringAfter, so put it back
                        if(pre == "+")
                            pNs = "+" + pNs
                        if(pNs.isNotEmpty())
                            pNrs.add(pNs)
                    }
                }
            }
        }

        return pNrs
    }

    /**
     * A stored non-blank number wins, then the first number found in the raw text cardT, and
     * otherwise an empty string.
     */
    private fun detectFirstPhoneNr():String{
        if(card.phoneNr.isNullOrBlank()){
            //detect phone number and take the first
            // Generate a string-array in resource for this purpose
            val prefixes =
                    resources.getStringArray(R.array.phone_prefixes)
            val ms = detectPhoneNumbers(prefixes, card.cardT)
            return  if(ms.isEmpty()) "" else ms.first()
        }
        return card.phoneNr!!
    }

    private fun setupPhoneNrDialogBuilder(et:EditText):AlertDialog.Builder{
        et.setText(detectFirstPhoneNr())
        et.hint = "enter phone number"
        et.inputType = InputType.TYPE_CLASS_PHONE
        return AlertDialog.Builder(this)
                .setTitle("new phone nr")
                    .setView(et)
                .setNegativeButton("Cancel") { dialog, which -> }
    }

    /**
     * Blank input clears the number to null, and the modification time is updated either way.
     */
    private fun setPhoneNrFromEditText(et: EditText){
        if (!et.text.isBlank()) {
            card.phoneNr = et.text.toString()
        } else
            card.phoneNr = null
        card.setModifiedNow()
    }

    private fun setPhoneNr(){
        //cmd to choose, set new phone number
        val eNewPhone = EditText(this)
        setupPhoneNrDialogBuilder(eNewPhone)
            .setPositiveButton("Ok") { dialog, which -> setPhoneNrFromEditText(eNewPhone)}
             .show()
        // show() returns without waiting, so this redraw runs before any Ok press.
        setupCard()
    }

    private fun doDial(phNr:String){
        val inDial = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        inDial.data = Uri.parse("tel:" + phNr)
        startActivity(inDial)
    }

    /**
     * A stored number is dialed at once. Otherwise the dialog opens prefilled with a detected
     * number: Ok dials without saving, and Save stores the number without dialing.
     */
    private fun gotoDial():Boolean{
        val phNr = card.phoneNr
        if (phNr.isNullOrBlank()) {
            // no stored number: let the user enter or confirm one
            val eNewPhone = EditText(this)
            setupPhoneNrDialogBuilder(eNewPhone)
                    .setPositiveButton("Ok") { dialog, which -> doDial(eNewPhone.text.toString()) }
                    .setNeutralButton("Save"){ dialog, which -> setPhoneNrFromEditText(eNewPhone)}
                    .show()
        }
        else{
            doDial(phNr.toString())
                }
            return true
    }

    /**
     * The map screen gets the current card and returns it under CODE_LOCATION, and the hint toast
     * appears only while the card has no location.
     */
    private fun showMap():Boolean{
        val iGotoMap = Intent(this,
                MapsActivity::class.java)
        iGotoMap.putExtra(arcCARD,card)
        //short feedback for the unadvanced users
        startActivityForResult(iGotoMap,CODE_LOCATION)
        //try warn message - helpful for some users
        if (card.location == null)
            showToast(this,"Click on the map to mark place. Drag marker to change location.")
        return true
    }

}
