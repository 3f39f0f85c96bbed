/*
 * Holds the views of one log row, looked up once when the row is created so that the adapter can
 * rebind records without searching again. level is the top container that is coloured by level,
 * and throwableContainer is the bottom one.
 */
package com.jalmetia.myme.infrastructure.activities

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme.R

class LoggingViewHolder(view: View) : RecyclerView.ViewHolder(view){

    val description: TextView = view.findViewById(R.id.logging_desvription)
    val throwable: TextView = view.findViewById(R.id.logging_throwable)
    val level: ConstraintLayout= view.findViewById(R.id.logging_item_top)
    val message: TextView = view.findViewById(R.id.logging_message)
    val throwableContainer: ConstraintLayout = view.findViewById(R.id.logging_item_bottom)
}
