/*
 * Builds a random string of `length` characters, each picked uniformly from 62 ASCII letters and
 * digits, readable but not settable from outside.
 */
package com.interfaces

import java.util.Random

class UUIDShort(length: Int = 11) {
    private val letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    var string: String = ""
        private set

    init {
        string = "";
        for (i in 0 until length) {
            string += letters[Random().nextInt(letters.length)];
        }
    }
}
