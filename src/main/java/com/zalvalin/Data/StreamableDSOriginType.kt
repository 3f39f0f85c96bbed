package com.zalvalin.Data

/**
 * Chooses which repository lookup StreamableWithOrigin uses to resolve its key.
 */
enum class StreamableDSOriginType {
    TAGS, // groups
    PEOPLE, // people
    EVERYONE // everyone tag
}
