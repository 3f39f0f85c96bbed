/*
 * Helpers that throw IllegalArgumentException with the message followed by the offending patch or
 * diff.
 */
@file:JvmName("ContainerPatchKt")

package com.jalmetia.db

internal fun ContainerPatch.throwError(msg: String): Nothing = throw IllegalArgumentException("$msg (patch: $this)")
internal fun PatchUtils.Diff.throwError(msg: String): Nothing = throw IllegalArgumentException("$msg (diff: $this)")
