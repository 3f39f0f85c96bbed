@file:JvmName("MenuItemButtonKt")

package com.jalmetia.myme_dynamic_menu

/**
 * This allows for each ui controller class to have it's own unique identifier.
 */
internal val menuItemButtonClassId: Int  = DynamicMenuUiController.idGenerator.incrementAndGet()
