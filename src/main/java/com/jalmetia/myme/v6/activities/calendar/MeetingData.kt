package com.jalmetia.myme.v6.activities.calendar

/**
 * endTime and the facesIds list grow while close meetings are merged; all other fields are fixed.
 */
data class MeetingData(val personId: String,
                       val profileImageId: String,
                       val meetingImageId: String,
                       val facesIds: MutableList<String>,
                       val name: String,
                       val startTime: Long,
                       var endTime: Long,
                       val isRecognized: Boolean,
                       val locationName: String?,
                       val smiled: Boolean
)
