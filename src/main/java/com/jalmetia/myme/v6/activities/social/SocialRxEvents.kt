/*
 * Process-wide pair of PublishSubjects for step increments and social type; values sent with no
 * subscriber are lost.
 */
package com.jalmetia.myme.v6.activities.social

import io.reactivex.subjects.PublishSubject

class SocialRxEvents {

    companion object {
        val instance = SocialRxEvents()
    }

    val nextScreen = PublishSubject.create<Int>()
    val social = PublishSubject.create<String>()

}
