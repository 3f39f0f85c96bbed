/*
 * Plain data holder for the fields serialized into a signed JWT payload.
 */
package com.jalmetia.awslogsuploader.jwt

internal data class JwtPayload(val iat: Long, val ver: Int, val key: String, val iss: String, val sub: String, val sum: String, val an: Long)
