package com.jalmetia.logic_myme.Colors

import com.jalmetia.logic_myme.R
import com.jalmetia.logic_myme.repository.repo

object CustomColors {
    val DEFAULT_COLOR = R.color.custom_color_default
    val EVERYONE_COLOR = R.color.custom_color_everyone
    val colors = listOf(
        R.color.custom_color_1,
        R.color.custom_color_2,
        R.color.custom_color_3,
        R.color.custom_color_4,
        R.color.custom_color_5,
        R.color.custom_color_6,
        R.color.custom_color_7,
        R.color.custom_color_8,
        R.color.custom_color_9,
        R.color.custom_color_10,
        R.color.custom_color_11,
        R.color.custom_color_12
    )

    val placeHolderColor = R.color.custom_color_place_holder

    // pass in index to fetch a color from group colors list,
    // will return default color if no such color exists.
    fun getColor(i : Int) = colors.getOrNull(i % colors.size) ?: DEFAULT_COLOR
    // get an available color, will fetch a color that is not used by groups.
    fun getAvailableColor() = getAvailableColors(1).first()

    /**
     * Returns indices into colors, not color values. Free entries come first in list order, then
     * indices cycle from the count of valid groups; e.g. 14 valid groups and 12 colors start at 14
     * % 12 = 2.
     */
    fun getAvailableColors(amount: Int): List<Int> {
        val allGroups = repo.groups.allAsArray()
        val freeColorsStartingFromTotal = colors.filter { color -> !allGroups.any { it.color == color } }.toMutableSet()
        val usedColors = allGroups.filter { validateColor(it.color) }
        var i = usedColors.size
        val list = mutableListOf<Int>()

        while (list.size < amount) {
            val colorIdx =
                if (freeColorsStartingFromTotal.isEmpty()) i % colors.size
                else with (colors.indexOf(freeColorsStartingFromTotal.first())) { freeColorsStartingFromTotal.remove(colors[this]); this }
            list.add(colorIdx)
            i++
        }

        return list
    }

    /**
     * -1 and indices past the list end count as not valid.
     */
    fun validateColor(i: Int) = i != -1 && i < colors.size  // if color is larger than number of colors, you're in undefined color mode!!!
}
