package com.jalmetia.awslogsuploader.dataModel

/**
 * Answer of phone/logs: short-lived S3 credentials and where the logs go.
 */
data class LogsBucketCredentials(
    val accessKeyId: String,
    val secretAccessKey: String,
    val sessionToken: String,
    val region: String,
    val s3Bucket: String,
    val homeFolderPrefix: String
)
