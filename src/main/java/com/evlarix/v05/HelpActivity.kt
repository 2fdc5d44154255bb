/*
 * Shows the help screen in the theme chosen in Options, with a toolbar whose up arrow closes the
 * screen by finishing it.
 */
package com.evlarix.v05

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

class HelpActivity : AppCompatActivity() {
    private val options: Options by lazy { Options(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so that the views inflated from the layout
        // take its styles.
        setTheme(options.theme)
        setContentView(R.layout.activity_help)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    }
}
