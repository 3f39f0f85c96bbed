package com.jalmetia.myme_dynamic_menu

// View type id shared by all seek bar items
internal val seekBarClassId :Int =DynamicMenuUiController.idGenerator.incrementAndGet()
