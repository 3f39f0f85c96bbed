/*
 * Declares no members, so implementing it only tags a type.
 */
package com.jalmetia.logic_myme.repository.interfaces

interface ContainableAlgo
