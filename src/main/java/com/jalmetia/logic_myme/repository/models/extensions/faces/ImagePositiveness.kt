package com.jalmetia.logic_myme.repository.models.extensions.faces

enum class ImagePositiveness(val number: Int) {
    MAYBE(-1), // both image and group don't know
    NO(0), // dont put image in that group
    YES(1), // put image in that group
    FAILED_SIGNATURE(2),
    NO_SIGNATURE(3);

    companion object {
        /**
         * Only YES, NO or MAYBE is returned. Any other number falls back to MAYBE.
         */
        fun get(number: Int): ImagePositiveness {

            return when {
                number == YES.number -> YES
                number == NO.number -> NO
                number == MAYBE.number -> MAYBE
                else -> MAYBE
            }

        }
    }
}
