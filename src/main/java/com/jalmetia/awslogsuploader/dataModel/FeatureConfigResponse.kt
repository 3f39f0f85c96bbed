package com.jalmetia.awslogsuploader.dataModel

/**
 * Answer of config/match: the features that apply to this phone.
 */
class FeatureConfigResponse(val config: Array<FeatureConfig>?)
