/*
 * Plain RecyclerView holder whose view each menu UI controller inflates and populates.
 */
package com.jalmetia.myme_dynamic_menu

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DynamicMenuViewHolder(view: View) : RecyclerView.ViewHolder(view)
