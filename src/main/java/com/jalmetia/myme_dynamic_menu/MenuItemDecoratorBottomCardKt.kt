@file:JvmName("MenuItemDecoratorBottomCardKt")

package com.jalmetia.myme_dynamic_menu

/********
 *
 * This allows for each ui controller class to have it's own unique identifier.
 *
 * We use it inside ourselves (yay!)
 */
internal val menuItemDecoratorBottomCardClassId: Int  = DynamicMenuUiController.idGenerator.incrementAndGet()
