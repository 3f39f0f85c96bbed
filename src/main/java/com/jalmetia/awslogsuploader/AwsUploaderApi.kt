/*
 * Declares the three Retrofit endpoints AwsUploader calls, each taking an Authorization header, a
 * Content-Type header and a body that Gson turns into JSON. The paths are relative, so they
 * resolve against a base URL ending in api/v8/. Wrapping results in Response delivers non-2xx
 * statuses as values rather than errors, so status checks fall to the subscriber.
 */
package com.jalmetia.awslogsuploader

import com.jalmetia.awslogsuploader.dataModel.FeatureConfigBody
import com.jalmetia.awslogsuploader.dataModel.FeatureConfigResponse
import com.jalmetia.awslogsuploader.dataModel.LogsBucketCredentials
import com.jalmetia.awslogsuploader.dataModel.PhoneLogsBody
import com.jalmetia.awslogsuploader.dataModel.PhoneRegistrationBody
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

interface AwsUploaderApi {

    companion object

    @POST("phone/logs")
    fun getCredentials(
        @Header("Authorization") authorization: String,
        @Header("Content-Type") contentType: String,
        @Body phoneLogs: PhoneLogsBody
    ): Observable<Response<LogsBucketCredentials>>

    /**
     * The Unit body means only the status code carries information.
     */
    @PUT("phone/register")
    fun registerPhone(
        @Header("Authorization") authorization: String,
        @Header("Content-Type") contentType: String,
        @Body phoneRegistration: PhoneRegistrationBody
    ): Observable<Response<Unit>>

    @POST("config/match")
    fun getFeatureConfig(
        @Header("Authorization") authorization: String,
        @Header("Content-Type") contentType: String,
        @Body featureConfig: FeatureConfigBody
    ): Observable<Response<FeatureConfigResponse>>
}
