package com.jalmetia.awslogsuploader.dataModel

/**
 * One feature setting: its key and values.
 */
data class FeatureConfig(val key: String, val values: List<String>)
