/*
 * Shows an array of files as a RecyclerView list, one row per file with its name and last-modified
 * date and time. A tap calls the listener with the file and cmdFILE_OPEN. A long press or the
 * row's menu button first stores the row's file in selectedFile and then lets the context menu
 * open, so the activity's menu handling can tell which file was picked. Rows for files the
 * activity reports as opened are drawn in blue.
 */
package com.evlarix.v05

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Command code sent to the listener, together with the file, when a row is tapped.
 */
const val cmdFILE_OPEN = 1

class FilesAdapter (
        private val fileList: Array<File>,
        private val listener: (File, Int) -> Unit
): RecyclerView.Adapter<FilesAdapter.ViewHolder>() {

    /**
     * Set only by a long press or the menu button, so reading it before either happens throws, as
     * lateinit requires.
     */
    lateinit var selectedFile: File
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
                                        LayoutInflater.from(parent.context).inflate(
                                                R.layout.list_item_file,
                                                parent,
                                                false)
                                        )

    override fun getItemCount(): Int = fileList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val file = fileList[position]

        with (holder.itemView){
            (context as FilesActivity).registerForContextMenu(this)
            setOnLongClickListener {
                selectedFile = file
                // Returning false leaves the long click unconsumed, so the view goes on to show
                // the context menu registered above.
                false
            }
            findViewById<TextView?>(R.id.tv_file)?.text = file.name
            findViewById<TextView?>(R.id.tv_file_details)?.text =
                                                DateFormat.getDateTimeInstance().format(Date(file.lastModified()))

            if ((context as FilesActivity).isFileOpened(file)) {
                findViewById<TextView?>(R.id.tv_file)?.setTextColor(Color.BLUE)
                findViewById<TextView?>(R.id.tv_file_details)?.setTextColor(Color.BLUE)
            } else TextView(context).textColors.let {
                findViewById<TextView?>(R.id.tv_file)?.setTextColor(it)
                findViewById<TextView?>(R.id.tv_file_details)?.setTextColor(it)
            }

            setOnClickListener {
                listener(file, cmdFILE_OPEN)
            }
            findViewById<ImageView?>(R.id.b_file_menu)?.setOnClickListener {
                selectedFile = file
                this.showContextMenu()
            }
        }
    }
}
