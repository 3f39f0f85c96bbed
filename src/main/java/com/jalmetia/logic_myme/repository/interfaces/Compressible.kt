/*
 * Extends Streamable without adding members, so it acts only as a marker type.
 */
package com.jalmetia.logic_myme.repository.interfaces

import com.jalmetia.syncDocs.Streamable

interface Compressible : Streamable
