/*
 * Holds the full list of similar-people suggestions, one entry per person.
 */
package com.jalmetia.logic_myme.suggestions

data class AllSimilarSuggestions(val suggestions: List<SimilarPeopleForPerson>)
