/*
 * Models a multi-selection list entry: a titled item whose option children share one list of
 * chosen integer values. Its controller shows the title and a comma-joined summary of the chosen
 * options. A tap on the row or its go_to icon posts this list to the view model's currentMenu.
 * Options change the selection through addChosen and removeChosen, which keep the values unique
 * and sorted, and currentValueAsString serializes them with Gson as a JSON array.
 */
package com.jalmetia.myme_dynamic_menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson

// View type id shared by every multi selection list
private val classId = DynamicMenuUiController.idGenerator.incrementAndGet()

/**
 * currentValue stores option values, not option objects, and defaults to an empty list, so nothing
 * starts chosen. A list passed in by the caller is the same object and is changed in place by
 * addChosen and removeChosen.
 */
class MenuItemMultiSelectionList(private val parent: DynamicMenuItem,
                                 val title: String,
                                 val id: String,
                                 val armNeedsReset: Boolean,
                                 private val currentValue: ArrayList<Int> = ArrayList(),
                                 val options: ArrayList<MenuItemMultiSelectionOption> = ArrayList()
): DynamicMenuItem {
    override fun children(): ArrayList<MenuItemMultiSelectionOption> {
        return options
    }

    override fun title(): String {
        return title
    }

    override fun parent(): DynamicMenuItem = parent

    override fun uiController(): ListUiController {
        return ListUiController()
    }

    inner class ListUiController: DynamicMenuUiController{
        override fun inflate(inflater: LayoutInflater, parent: ViewGroup): DynamicMenuViewHolder {
            val view = inflater.inflate(R.layout.menu_item_list, parent, false)
            return DynamicMenuViewHolder(view)
        }

        override fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel) {
            viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The row and the go_to icon both post this list to currentMenu, so either tap
                    // has the same effect.
                    viewModel.currentMenu.postValue(this@MenuItemMultiSelectionList)
                }

            })

            viewHolder.itemView.findViewById<ImageView>(R.id.go_to).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    viewModel.currentMenu.postValue(this@MenuItemMultiSelectionList)
                }

            })

            val title = viewHolder.itemView.findViewById<TextView>(R.id.title)
            title.text = this@MenuItemMultiSelectionList.title

            val chosen = viewHolder.itemView.findViewById<TextView>(R.id.chosen)
            chosen.text = chosenAsString()
        }

        override fun clearLeftovers(viewHolder: DynamicMenuViewHolder) {}

        override fun classId(): Int = classId

        /**
         * Builds the summary in option order, not value order, using each option's toString. For
         * example, options A (3), B (1) and C (2) with chosen values [1, 3] give "A, B". No chosen
         * options give an empty string.
         */
        private fun chosenAsString(): String{
            var result = ""
            val chosenItems = ArrayList<MenuItemMultiSelectionOption>()

            options.forEach{option->
                if (isChosen(option)){
                    chosenItems.add(option)
                }
            }

            if (chosenItems.isEmpty()){
                return result
            }else{
                result = chosenItems.first().toString()
            }

            chosenItems.drop(1).forEach{
                result += ", $it"
            }

            return result
        }
    }

    fun isChosen(option: MenuItemMultiSelectionOption): Boolean{
        return currentValue.contains(option.value)
    }

    fun addChosen(option: MenuItemMultiSelectionOption){
        // Ignores options that are not in this list and values that are already present, so each
        // value appears at most once. Sorting keeps the JSON ascending: adding 5 to [2, 7] stores
        // [2, 5, 7].
        if (options.contains(option) && !isChosen(option)){
            currentValue.add(option.value)
            currentValue.sort()
        }
    }

    fun removeChosen(option: MenuItemMultiSelectionOption){
        if (options.contains(option) && isChosen(option)){
            // Kotlin's remove with an Int argument removes that value from the list, not the
            // element at that index.
            currentValue.remove(option.value)
            currentValue.sort()
        }
    }

    fun currentValueAsString(): String{
        // For chosen values [1, 3] this returns "[1,3]". Only the values are serialized, never the
        // labels.
        return Gson().toJson(currentValue)
    }
}
