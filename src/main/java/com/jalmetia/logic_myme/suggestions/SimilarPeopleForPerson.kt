package com.jalmetia.logic_myme.suggestions

/**
 * Similar suggestions for given person id
 */
data class SimilarPeopleForPerson(val id: String,
                                  var similarList: List<String>)
