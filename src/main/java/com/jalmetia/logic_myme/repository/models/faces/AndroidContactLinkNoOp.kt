package com.jalmetia.logic_myme.repository.models.faces

/**
 * No-op operation.
 */
internal object AndroidContactLinkNoOp : () -> Unit {
    /**
     * Does nothing, for callers that need a () -> Unit.
     */
    override fun invoke() {
        // intentionally empty
    }
}
