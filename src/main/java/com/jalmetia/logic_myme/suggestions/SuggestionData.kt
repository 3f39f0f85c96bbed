/*
 * Pairs the two person summaries that make up one merge suggestion.
 */
package com.jalmetia.logic_myme.suggestions

import com.jalmetia.logic_myme.db.dataClasses.PersonSummaryData

data class SuggestionData(val stand: PersonSummaryData,
                          val staged: PersonSummaryData)
