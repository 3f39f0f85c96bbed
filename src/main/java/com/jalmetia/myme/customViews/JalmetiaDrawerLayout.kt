package com.jalmetia.myme.customViews

import android.content.Context
import android.util.AttributeSet
import androidx.drawerlayout.widget.DrawerLayout

/**
 * The app's navigation drawer root (activity_master).
 */
class JalmetiaDrawerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : DrawerLayout(context, attrs)
