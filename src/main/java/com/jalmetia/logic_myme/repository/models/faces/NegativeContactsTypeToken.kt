package com.jalmetia.logic_myme.repository.models.faces

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for the set of negative contact ids.
 */
class NegativeContactsTypeToken internal constructor() : TypeToken<Set<String>>()
