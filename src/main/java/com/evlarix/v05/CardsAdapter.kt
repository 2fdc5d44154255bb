/*
 * Shows a list of Card objects in a RecyclerView, filling each row with the card's title and
 * possibly shortened text, using sizes read from the hosting MainActivity's options. A short tap
 * on the row or on the body text calls listener with the card and its bound position. A long press
 * stores the card in selectedCard and returns false, so the context menu registered on the row can
 * still open. The body's height follows MainActivity.cardHeight. The row's context must be a
 * MainActivity, or the casts throw.
 */
package com.evlarix.v05

import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

class CardsAdapter(
        private val cardList: List<Card>,
        private val listener: (Card, Int) -> Unit
) : RecyclerView.Adapter<CardsAdapter.ViewHolder>() {

    /**
     * Holds the card from the last long press; as a lateinit, reading it before any long press
     * throws UninitializedPropertyAccessException.
     */
    lateinit var selectedCard: Card

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_cardt, parent, false)
        return ViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cardt = cardList[position]
        var s: String

        with(holder.itemView) {
            // setup listener for long click to show context menu
            val mainActivity = context as MainActivity
            mainActivity.registerForContextMenu(this)

            // card title
            s = "${cardt.title}"
            // Cards that canEdit get the getEmoji result put in front of the title, so "abc" shows
            // as that emoji followed by "abc".
            if (cardt.canEdit()) s = getEmoji(0x1F4DD) + s
            findViewById<TextView>(R.id.tv_card_title)?.text = s

            // card text
            s = cardt.cutCardTifTooBig()
            // The marker line goes in front of text that cutCardTifTooBig has already shortened,
            // so the reader sees both the warning and a part of the text.
            if (cardt.isCardXtooBig(mainActivity.options.maxCardXSize)) s = "*** TOO BIG ***\n" + s
            findViewById<TextView>(R.id.tv_card).text = s
            findViewById<TextView>(R.id.tv_card).setTextSize(TypedValue.COMPLEX_UNIT_SP, mainActivity.options.cardTextSize)
            // The title is always two sp larger than the body, so a cardTextSize of 14 gives a
            // title of 16.
            findViewById<TextView>(R.id.tv_card_title).setTextSize(TypedValue.COMPLEX_UNIT_SP, mainActivity.options.cardTextSize + 2)

            setupCardHeight(holder)
            // The position is the one captured at bind time, not re-read when the click happens.
            setOnClickListener { listener(cardt, position) }
            val layoutBody = findViewById<RelativeLayout>(R.id.body_holder)
            val textViewBody = layoutBody.findViewById<TextView>(R.id.tv_card)
            // The body reports a tap itself on an ACTION_UP that comes before the long press time,
            // and returns false so the text view still detects the long click.
            textViewBody.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                    if (motionEvent.action == MotionEvent.ACTION_UP && motionEvent.eventTime - motionEvent.downTime < ViewConfiguration.getLongPressTimeout())
                        listener(cardt, position)
                    return false
                }
            })

            // The row and the body text both use this, so a long press on either one records the
            // same card.
            fun longClick(): Boolean {
                selectedCard = cardt
                return false // context menu helper will create it
            }

            setOnLongClickListener { longClick() }
            findViewById<TextView>(R.id.tv_card)?.setOnLongClickListener { longClick() }
        }
    }

    /**
     * Sets the body height on each bind, because a recycled row keeps whatever height its last
     * card had.
     */
    private fun setupCardHeight(holder: ViewHolder) {
        with(holder.itemView) {
            val mainActivity = context as MainActivity
            var cardHeight = mainActivity.cardHeight

            when (cardHeight) {
                0 -> { // hidden
                    findViewById<RelativeLayout>(R.id.body_holder)?.layoutParams?.height = 0
                }
                -1 -> { // auto
                    findViewById<RelativeLayout>(R.id.body_holder)?.layoutParams?.height = RelativeLayout.LayoutParams.WRAP_CONTENT
                }
                else -> { // fixed
                    // Any value other than 0 or -1 is taken as a height in pixels, so 300 makes
                    // the body 300 px tall and clips longer text.
                    findViewById<RelativeLayout>(R.id.body_holder)?.layoutParams?.height = cardHeight
                }
            }
        }
    }

    override fun getItemCount() = cardList.size

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
