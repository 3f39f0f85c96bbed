package com.jalmetia.awslogsuploader.utils

import java.security.SecureRandom

class NonceGenerator {
    companion object {
        /**
         * Always returns a 12-digit value between 100000000000 and 999999999999, which fits in a
         * Long.
         */
        fun generateNonce(): Long {
            val r = SecureRandom()

            /** Generate a nonce number that doesn't start with 0
             * and of fixed length 12 */
            val chars = CharArray(12)
            // nextInt(9) gives 0..8, so adding '1' yields a leading digit of '1'..'9'.
            chars[0] = (r.nextInt(9) + (1 + '0'.toInt())).toChar()
            for (i in 1 until chars.size) {
                chars[i] = (r.nextInt(10) + '0'.toInt()).toChar()
            }
            return String(chars).toLong()
        }
    }
}
