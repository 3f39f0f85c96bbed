package com.jalmetia.myme_dynamic_menu

// View type id shared by all single selection list items
internal val singleSelectionListClassId :Int =DynamicMenuUiController.idGenerator.incrementAndGet()
