package com.jalmetia.myme_dynamic_menu

// View type id shared by all single selection option items
internal val singleSelectionOptionClassId :Int =DynamicMenuUiController.idGenerator.incrementAndGet()
