/*
 * Compares arm and phone API versions by major number only, first for the main API and then for
 * each intent present on both sides. validateVersions drives the check and stops at the first
 * non-equal result, returning it as a mismatch or an error. validateMajorVersion requires both
 * strings to fully match a three-part numeric pattern, with an optional underscore-and-letters
 * suffix, before comparing.
 */
package com.zaldevio

import com.interfaces.JalmetiaIntent
import java.util.regex.Matcher
import java.util.regex.Pattern

class ApiValidator {
    sealed class ApiVersionValidateResult {
        object equal : ApiVersionValidateResult()
        data class error(val error: String) : ApiVersionValidateResult()
        /**
         * Because it implements ApiMismatch, it can be passed to ConnectionResult.needsUpgrade's
         * copying constructor.
         */
        data class mismatch(
            override val armVersion: String,
            override val phoneVersion: String,
            override val apiName: String,
            override val mismatchType: ApiMismatchType,
            override val mymeCanUpdate: Boolean
        ) : ApiVersionValidateResult(), ApiMismatch
    }

    companion object {
        fun validateVersions(
            localMainApi: String,
            remoteMainApi: String,
            localIntents: List<JalmetiaIntent>,
            remoteIntents: List<JalmetiaIntent>
        ): ApiVersionValidateResult {
            // The remote version is treated as the arm side and the local one as the phone side;
            // the empty apiName marks the main API.
            val validateMainApiResult = validateMajorVersion(remoteMainApi, localMainApi, "")

            // The != test works because equal is a singleton, and error and mismatch instances are
            // never equal to it.
            return if (validateMainApiResult != ApiVersionValidateResult.equal) {
                // Main API mismatch
                validateMainApiResult
            } else {
                // Validate individual API's
                localIntents.forEach { localIntent ->
                    val remoteApi = remoteIntents.find { it.name == localIntent.name }

                    // Local intents with no same-named remote intent are skipped, not reported;
                    // with duplicate remote names, find takes the first match.
                    remoteApi?.let { remoteIntent ->
                        val res = validateMajorVersion(remoteIntent.version, localIntent.version, remoteIntent.name)
                        if (res != ApiVersionValidateResult.equal)
                            // This return exits validateVersions from inside forEach, so the first
                            // differing intent in local-list order wins and later ones go
                            // unchecked.
                            return res
                    }
                }
                // Reached when every shared intent agrees, or when localIntents is empty or shares
                // no names with remoteIntents.
                ApiVersionValidateResult.equal
            }
        }

        private fun validateMajorVersion(armVersion: String, phoneVersion: String, apiName: String): ApiVersionValidateResult {
            // Example: 2.10.3_beta matches, but 2.10 or v2.10.3 do not, since matches() needs the
            // whole string to fit.
            val pattern = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)(_([a-zA-Z]*))?")
            val armMatcher: Matcher = pattern.matcher(armVersion)
            val phoneMatcher: Matcher = pattern.matcher(phoneVersion)

            return if (armMatcher.matches() && phoneMatcher.matches()) {
                // Only the major component is compared; minor, patch and suffix are ignored, so
                // arm 3.0.0 against phone 3.9.1 gives equal.
                val armMajor = armVersion.split(".").firstOrNull()
                    ?: return ApiVersionValidateResult.error("Arm version's pattern is invalid")
                val phoneMajor = phoneVersion.split(".").firstOrNull()
                    ?: return ApiVersionValidateResult.error("Phone version's pattern is invalid")
                // Arm 1.4.0 against phone 2.0.0 gives armNeedsUpgrade with mymeCanUpdate true; the
                // reverse gives phoneNeedsUpgrade with false.
                if (armMajor.toInt() < phoneMajor.toInt())
                    ApiVersionValidateResult.mismatch(
                        armVersion,
                        phoneVersion,
                        apiName,
                        ApiMismatchType.armNeedsUpgrade,
                        true
                    )
                else if (armMajor.toInt() > phoneMajor.toInt())
                    ApiVersionValidateResult.mismatch(
                        armVersion,
                        phoneVersion,
                        apiName,
                        ApiMismatchType.phoneNeedsUpgrade,
                        false
                    )
                else
                    ApiVersionValidateResult.equal
            } else
                ApiVersionValidateResult.error("Version's pattern is invalid")
        }
    }
}
