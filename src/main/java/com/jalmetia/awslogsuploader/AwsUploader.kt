/*
 * Talks to a log server and to S3 on behalf of a phone. Three server calls each build an
 * Authorization header and return a Retrofit Observable. The header's payload combines a timestamp
 * in seconds, a fresh nonce and a checksum over the HTTP method, path and body. uploadFile sends a
 * local file to an S3 bucket with the session credentials it is given: it copies the file into a
 * cache file, uploads the copy and deletes it once the transfer reaches a terminal state. The
 * cached private key is the only state shared between calls, and isResponseValid checks a server
 * token apart from all of them.
 */
package com.jalmetia.awslogsuploader

import android.content.Context
import android.net.Uri
import android.os.Environment
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.util.IOUtils
import com.syroza.getLogger
import com.jalmetia.awslogsuploader.crypto.Decryption
import com.jalmetia.awslogsuploader.crypto.Encryption
import com.jalmetia.awslogsuploader.dataModel.FeatureConfigBody
import com.jalmetia.awslogsuploader.dataModel.FeatureConfigResponse
import com.jalmetia.awslogsuploader.dataModel.LogsBucketCredentials
import com.jalmetia.awslogsuploader.dataModel.PhoneLogsBody
import com.jalmetia.awslogsuploader.dataModel.PhoneRegistrationBody
import com.jalmetia.awslogsuploader.jwt.AuthorizationJwtHeader
import com.jalmetia.awslogsuploader.jwt.JwtHeader
import com.jalmetia.awslogsuploader.jwt.JwtPayload
import com.jalmetia.awslogsuploader.utils.NonceGenerator
import io.reactivex.Observable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.PrivateKey
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * uploadFile needs a non-null context, because it dereferences it with !!; the three server calls
 * never read it.
 */
class AwsUploader(private val context: Context?) {

    /**
     * Set by whichever server call runs first and kept afterwards, so later privateKey arguments
     * are ignored; switching keys needs a new AwsUploader.
     */
    private var key: PrivateKey? = null

    /**
     * Register the phone with the server
     */
    @Throws(Exception::class)
    fun registerPhone(
        privateKey: String,
        issuer: Int,
        keyName: String,
        subject: String,
        phoneRegistrationBody: PhoneRegistrationBody
    ): Observable<Response<Unit>> {
        key = key ?: Encryption().strToPrivateKey(privateKey)

        val awsUploaderApi = createAwsUploaderApi()
        val jwtHeader = JwtHeader()
        // Integer division gives seconds since the epoch, e.g. 12_345_678_999 ms becomes
        // 12_345_678.
        val timeStamp = System.currentTimeMillis() / 1000
        // The checksum path must equal the URL Retrofit calls, /api/v8/ plus the endpoint path in
        // AwsUploaderApi; changing one without the other makes them disagree.
        val checkSum = getPhoneRegistrationChecksum(phoneRegistrationBody)
        val nonce = NonceGenerator.generateNonce()
        val jwtPayload =
            JwtPayload(timeStamp, issuer, keyName, "phone", subject, checkSum, nonce)

        // The elvis re-parses the key only if the assignment above left key null.
        val authorizationJwtHeader =
            AuthorizationJwtHeader(
                jwtHeader,
                jwtPayload,
                key ?: Encryption().strToPrivateKey(privateKey)
            )
        // The Authorization value is the jwtHeader string of this object, not the JwtHeader
        // created above.
        val authorization = authorizationJwtHeader.jwtHeader

        // Nothing is sent until the returned Observable is subscribed, and each call builds a new
        // Retrofit instance.
        return awsUploaderApi.registerPhone(
            authorization,
            "application/json",
            phoneRegistrationBody
        )
    }

    /**
     * Get new credentials to upload logs file
     */
    fun getCredentialsForLogs(
        privateKey: String,
        issuer: Int,
        keyName: String,
        subject: String,
        phoneLogsBody: PhoneLogsBody
    ): Observable<Response<LogsBucketCredentials>> {
        // Same steps as registerPhone, with the checksum taken over post and /api/v8/phone/logs.
        key = key ?: Encryption().strToPrivateKey(privateKey)

        val awsUploaderApi = createAwsUploaderApi()
        val jwtHeader = JwtHeader()
        val timeStamp = System.currentTimeMillis() / 1000
        val checkSum = getCredentialsForLogsChecksum(phoneLogsBody)
        val nonce = NonceGenerator.generateNonce()
        val jwtPayload =
            JwtPayload(timeStamp, issuer, keyName, "phone", subject, checkSum, nonce)
        val authorizationJwtHeader =
            AuthorizationJwtHeader(
                jwtHeader,
                jwtPayload,
                key ?: Encryption().strToPrivateKey(privateKey)
            )
        val authorization = authorizationJwtHeader.jwtHeader

        return awsUploaderApi.getCredentials(
            authorization,
            "application/json",
            phoneLogsBody
        )
    }

    /**
     * Get the feature configuration from the server
     */
    fun getFeatureConfig(
        privateKey: String,
        issuer: Int,
        keyName: String,
        subject: String,
        featureConfigBody: FeatureConfigBody
    ): Observable<Response<FeatureConfigResponse>> {
        // Same steps as registerPhone, with the checksum taken over post and /api/v8/config/match.
        key = key ?: Encryption().strToPrivateKey(privateKey)

        val awsUploaderApi = createAwsUploaderApi()
        val jwtHeader = JwtHeader()
        val timeStamp = System.currentTimeMillis() / 1000
        val checkSum = getFeatureConfigChecksum(featureConfigBody)
        val nonce = NonceGenerator.generateNonce()
        val jwtPayload =
            JwtPayload(timeStamp, issuer, keyName, "phone", subject, checkSum, nonce)
        val authorizationJwtHeader =
            AuthorizationJwtHeader(
                jwtHeader,
                jwtPayload,
                key ?: Encryption().strToPrivateKey(privateKey)
            )
        val authorization = authorizationJwtHeader.jwtHeader

        return awsUploaderApi.getFeatureConfig(
            authorization,
            "application/json",
            featureConfigBody
        )
    }

    /**
     * Returns as soon as the upload of the copy is queued; progress, state and errors then arrive
     * on transferListener, and the region is looked up by its name string.
     */
    fun uploadFile(
        file: File, accessKeyId: String, secretAccessKey: String, sessionToken: String,
        region: String, bucket: String, homeFolderPrefix: String, transferListener: AwsTransferListener
    ) {
        getLogger().verbose("### Start uploading process!  ###")
        // The SDK expects this handler to exist before TransferUtility starts transfers.
        TransferNetworkLossHandler.getInstance(context)

        val credentials = BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken)

        val s3Client = AmazonS3Client(credentials, Region.getRegion(region))

        val currentTime = System.currentTimeMillis()
        val uri = Uri.fromFile(file)
        // A millisecond timestamp gives names like logs_12345678 with no extension; the extension
        // is taken later from the original uri.
        val fileName = "logs_$currentTime"

        val outputDir = context?.cacheDir ?: Environment.getDownloadCacheDirectory()

        // Copy the file into the cache directory; the copy is deleted when the upload ends
        val copiedFile = File(outputDir, fileName)
        // If the name already exists, createNewFile returns false without error and the copy then
        // overwrites the file.
        copiedFile.createNewFile()
        createFile(context!!, uri, copiedFile)

        // The explicit s3Client carries the session credentials and region, taking their place in
        // the AWSMobileClient configuration.
        val transferUtility = TransferUtility.builder()
            .context(context)
            .awsConfiguration(AWSMobileClient.getInstance().configuration)
            .defaultBucket(bucket)
            .s3Client(s3Client)
            .build()
        getLogger().verbose("### READY to upload ###")
        // The object key is homeFolderPrefix, a slash, fileName and the file's extension, e.g.
        // phone/logs_12345678.zip.
        val awsTransferListener = transferUtility.upload(
            "$homeFolderPrefix/${fileName}${getFileExtension(uri)}",
            copiedFile
        )

        // The returned TransferObserver gets a wrapping listener so that the copy can be deleted
        // when the transfer ends.
        setTransferListener(awsTransferListener, transferListener, copiedFile)
        getLogger().verbose("### UPLOADING ###")
    }

    /**
     * Forwards every callback to listener and adds logging and cleanup of file.
     */
    private fun setTransferListener(
        awsTransferListener: TransferObserver,
        listener: AwsTransferListener, file: File
    ) {
        awsTransferListener.setTransferListener(object : AwsTransferListener {
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                listener.onProgressChanged(id, bytesCurrent, bytesTotal)
            }

            override fun onStateChanged(id: Int, state: TransferState?) {
                listener.onStateChanged(id, state)
                getLogger().verbose("File uploading state was changed - ${state?.name}")
                // Only these three states delete the copy; states such as PAUSED or
                // WAITING_FOR_NETWORK keep it so the transfer can resume from it. The caller is
                // notified before the delete.
                if (state == TransferState.COMPLETED || state == TransferState.FAILED || state == TransferState.CANCELED) {
                    file.delete()
                }
            }

            // An error alone does not delete the copy; removal waits for a later FAILED or
            // CANCELED state.
            override fun onError(id: Int, exception: Exception) {
                getLogger().error("### ERROR failed to upload file ###", exception)
                listener.onError(id, exception)
            }
        })
    }

    private fun createFile(context: Context, srcUri: Uri, dstFile: File) {
        try {
            // A null stream returns silently. Both streams are closed whether or not the copy succeeds.
            val inputStream = context.contentResolver.openInputStream(srcUri) ?: return
            inputStream.use { input ->
                FileOutputStream(dstFile).use { output -> IOUtils.copy(input, output) }
            }
        } catch (e: IOException) {
            // An IOException only prints the stack trace, so uploadFile carries on with whatever
            // the copy holds.
            e.printStackTrace()
        }

    }

    /**
     * Examples: logs.zip gives .zip, a.tar.gz gives .gz, README or a null last segment gives an
     * empty string, and archive. gives an empty string because the text after the dot is blank.
     */
    private fun getFileExtension(uri: Uri): String {
        val name = uri.lastPathSegment ?: ""
        val lastDotIndex = name.lastIndexOf(".")
        val fileExtension = if (lastDotIndex < 0) "" else name.substring(lastDotIndex + 1, name.length)
        return if (fileExtension.isBlank()) "" else ".$fileExtension"
    }

    /**
     * The property value must end with a slash, because api/v8/ is appended directly; the relative
     * paths in AwsUploaderApi resolve against the result, so phone/register becomes
     * .../api/v8/phone/register.
     */
    private fun createAwsUploaderApi(): AwsUploaderApi {
        return Retrofit.Builder()
            // The system property myme.cloud.url points the requests at another server (the local
            // cloud replacement); the server in the code stays the default.
            .baseUrl(System.getProperty("myme.cloud.url", "https://api.example/") + "api/v8/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AwsUploaderApi::class.java)
    }

    private fun getPhoneRegistrationChecksum(body: PhoneRegistrationBody): String {
        return Encryption().sha256Checksum(
            "put",
            "/api/v8/phone/register",
            body.toString()
        )
    }

    private fun getCredentialsForLogsChecksum(body: PhoneLogsBody): String {
        return Encryption().sha256Checksum(
            "post",
            "/api/v8/phone/logs",
            body.toString()
        )
    }

    private fun getFeatureConfigChecksum(body: FeatureConfigBody): String {
        return Encryption().sha256Checksum(
            "post",
            "/api/v8/config/match",
            body.toString()
        )
    }

    /**
     * Returns true when constructing Decryption with the key and token does not throw; any
     * exception is logged and gives false.
     */
    fun isResponseValid(publicKey: String, jwt: String): Boolean {
        return try {
            Decryption(publicKey, jwt)
            getLogger().verbose("Server response is valid")
            true
        } catch (ex: Exception) {
            getLogger().error("Invalid Signature. Couldn't verify the response from the server", ex)
            false
        }
    }
}
