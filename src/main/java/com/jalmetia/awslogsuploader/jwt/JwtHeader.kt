package com.jalmetia.awslogsuploader.jwt

/**
 * Header part of the JWT
 * @param typ defaults to "JWT"
 * @param alg defaults to "RS256"
 */
data class JwtHeader(val typ: String = "JWT", val alg: String = "RS256")
