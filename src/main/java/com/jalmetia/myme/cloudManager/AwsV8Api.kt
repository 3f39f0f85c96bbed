/*
 * Registers the phone with a signed backend, fetches the phone's feature list, and gets temporary
 * storage credentials for uploading a file. Each call reads a private key, public key and key name
 * from AwsUtils, plus the current serial id, and sends the request through AwsUploader. A response
 * is accepted only when it is successful and its signature header verifies against the public key.
 * Registration and upload wait on a connectivity stream first, while the feature list and
 * credential calls block their thread. Each response code goes to handleRevokedKey with a callback
 * that reruns the same operation.
 */
package com.jalmetia.myme.cloudManager

import android.content.Context
import android.os.Build
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.syroza.getLogger
import com.jalmetia.awslogsuploader.AwsTransferListener
import com.jalmetia.awslogsuploader.AwsUploader
import com.jalmetia.awslogsuploader.dataModel.FeatureConfig
import com.jalmetia.awslogsuploader.dataModel.FeatureConfigBody
import com.jalmetia.awslogsuploader.dataModel.FeatureConfigResponse
import com.jalmetia.awslogsuploader.dataModel.LogsBucketCredentials
import com.jalmetia.awslogsuploader.dataModel.PhoneLogsBody
import com.jalmetia.awslogsuploader.dataModel.PhoneRegistrationBody
import com.jalmetia.logic_common.PhoneUuidLogic
import com.jalmetia.logic_common.SystemLogic
import com.jalmetia.logic_myme.serialId.MyMeSerialIdManager
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Response

class AwsV8Api(private val context: Context) {

    /**
     * Response header whose value checkResponseValidation verifies against the public key.
     */
    private val SIG_HEADER: String = "x-jalmetia-response-signature"
    /**
     * Sent with the feature config and credential requests; registration passes a literal 1 in
     * that position instead.
     */
    private val VERSION: Int = 2
    private val REQUESTER_TYPE: String = "MOBILE"
    private val OS_TYPE: String = "android"

    val awsUtils = AwsUtils(context, PreferenceManager.getDefaultSharedPreferences(context))
    /**
     * Connectivity values converted from NetworkConnectionLiveData; every caller subscribes afresh
     * and takes only the first value it needs.
     */
    private val networkConnectionRx: Observable<Boolean> = Observable.fromPublisher(
        LiveDataReactiveStreams.toPublisher(
            alwaysOnOwner,
            NetworkConnectionLiveData(context)
        )
    )

    /**
     * Starts false and is set true only by registerPhoneOnServer after a validated response;
     * nothing in this class resets it.
     */
    val phoneRegisteredRx: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    /**
     * Lazy, so the uploader is built only on the first network call.
     */
    private val awsUploader by lazy { AwsUploader(context) }

    /**
     * Waits on the io scheduler for the first true connectivity value, then registers once. It
     * returns silently when the serial id or any key is missing.
     */
    fun registerPhoneOnServer() {
        networkConnectionRx
            .observeOn(Schedulers.io())
            .filter { it }
            .first(false)
            .doOnSuccess {
                val serialId = MyMeSerialIdManager.getCurrentSerialId()
                if (serialId != null) {
                    // Index order matters: 0 is the private key, 1 the public key, 2 the key name.
                    val itemsPairList = arrayOf(awsUtils.getPrivateKey(), awsUtils.getPublicKey(), awsUtils.getKeyName())

                    // Indexes line up after filterNotNull only because this check has already
                    // ruled out nulls.
                    if (itemsPairList.all { it != null }) {
                        val safeList = itemsPairList.filterNotNull()
                        makePhoneRegistration(safeList, serialId)
                            .doOnSuccess { response ->
                                awsUtils.handleRevokedKey(response.code()) { registerPhoneOnServer() }
                                // The public key at index 1 verifies the signature; on a revoked
                                // key the callback above restarts the whole registration.
                                if (checkResponseValidation(response, safeList[1])) {
                                    getLogger().verbose("Phone successfully registered!")
                                    phoneRegisteredRx.onNext(true)
                                } else {
                                    getLogger().error(
                                        "Couldn't register phone because registration request or response was not valid!\n" +
                                                response.errorBody()
                                    )
                                }
                            }
                            .doOnError { getLogger().error("Couldn't make phone registration", it) }
                            .subscribe()
                    }
                }
            }
            .subscribe()
    }

    /**
     * Builds the body from phone uuid, package name, OS type, app version and model, and signs the
     * call with the private key and key name. firstElement turns the uploader stream into a Maybe
     * that completes empty if the stream emits nothing.
     */
    internal fun makePhoneRegistration(list: List<String>, serialId: String): Maybe<Response<Unit>> {
        getLogger().verbose("Registering phone")

        val phoneRegistrationBody = PhoneRegistrationBody(
            PhoneUuidLogic.getInstance().getPhoneUuid(),
            context.packageName,
            OS_TYPE,
            "6.0.57",
            getPhoneModel()
        )

        return awsUploader.registerPhone(list[0], 1, list[2], serialId, phoneRegistrationBody)
            .doOnError { getLogger().error("Failed to make phone registration", it) }
            .firstElement()
    }

    private fun getPhoneModel(): String {
        return with(Build.MANUFACTURER) {
            // Example: manufacturer "Foo" with model "Bar 5" gives "Foo Bar 5", while model "FOO
            // X1" stays as is because the prefix test ignores case.
            val model = Build.MODEL
            //fix phone models that start with its manufacturer name
            if (!model.toLowerCase().startsWith(this.toLowerCase())) "${this} $model" else model
        }
    }

    /**
     * Runs synchronously and blocks the caller. It returns the config array, or null on missing
     * keys or an invalid response; doOnError runs only when a response arrived but failed
     * validation.
     */
    fun getListOfFeatures(doOnError: () -> Unit): Array<FeatureConfig>? {
        getLogger().verbose("Getting list of features available on the registered phone")
        val itemsPairList = arrayOf(
            awsUtils.getPrivateKey(),
            awsUtils.getPublicKey(),
            awsUtils.getKeyName(),
            MyMeSerialIdManager.getCurrentSerialId()
        )

        if (itemsPairList.all { it != null }) {
            val safeList = itemsPairList.filterNotNull()
            // Passes private key, key name and serial id; index 1, the public key, is kept for
            // validation.
            val response = getFeatureConfig(safeList[0], safeList[2], safeList[3])
            if (response != null) {
                // A revoked key triggers a fresh call through the callback, and its result is not
                // returned from here.
                awsUtils.handleRevokedKey(response.code()) { getListOfFeatures(doOnError) }

                return if (checkResponseValidation(response, safeList[1])) {
                    getLogger().verbose("Received a valid response for the list of features call")
                    response.body()?.config
                } else {
                    getLogger().error(
                        "Failed to get list of features enabled. Reason: ${Gson().toJson(response.errorBody()) ?: ""}"
                    )
                    doOnError()
                    null
                }
            }
        }
        getLogger().error(
            "Failed to get list of features enabled. Reason: Couldn't get valid keys."
        )
        return null
    }

    private fun getFeatureConfig(
        privateKey: String,
        keyName: String,
        serialId: String
    ): Response<FeatureConfigResponse>? {

        // Blocks until the serial id and the software and hardware versions are available.
        // substring(0, 6) keeps the first six characters, e.g. "1.2.3.4567" becomes "1.2.3.", and
        // throws if the version is shorter.
        val featureConfigBody = FeatureConfigBody(
            REQUESTER_TYPE,
            MyMeSerialIdManager.getSerialId().blockingGet(),
            SystemLogic.getInstance().softwareVersionRx.blockingFirst().substring(0, 6),
            SystemLogic.getInstance().hardwareVersionRx.blockingFirst(),
            PhoneUuidLogic.getInstance().getPhoneUuid(),
            context.packageName,
            "6.0.57",
            OS_TYPE,
            Build.VERSION.SDK_INT.toString()
        )

        // blockingFirst rethrows a stream error after the log above, so callers must expect
        // exceptions.
        return awsUploader
            .getFeatureConfig(privateKey, VERSION, keyName, serialId, featureConfigBody)
            .doOnError { getLogger().error("Failed to get feature config", it) }
            .blockingFirst()
    }

    /**
     * Uses only the first connectivity value and handles it on the main thread; false calls
     * onNoInternet. Credentials are fetched in a coroutine because getCredentials blocks. A failed
     * or unverified credential response uploads nothing and never calls the listener.
     */
    fun uploadFileToServer(file: File, awsTransferListener: AwsTransferListener, onNoInternet: (() -> Unit)? = null) {
        networkConnectionRx
            .first(false)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                if (it) {
                    val sharedPrefList = arrayOf(
                        awsUtils.getPrivateKey(),
                        awsUtils.getPublicKey(),
                        awsUtils.getKeyName(),
                        MyMeSerialIdManager.getCurrentSerialId()
                    )

                    if (sharedPrefList.all { it != null }) {
                        val safeList = sharedPrefList.filterNotNull()
                        GlobalScope.launch {
                            // Turns any exception from the blocking credential call into null, so
                            // the coroutine ends quietly.
                            val credentialResponse = try {
                                getCredentials(safeList[0], safeList[2], safeList[3])
                            } catch (e: Exception) {
                                null
                            }

                            if (credentialResponse != null) {
                                // On a revoked key the callback repeats the whole upload with the
                                // same file, listener and no-internet handler.
                                awsUtils.handleRevokedKey(credentialResponse.code()) { uploadFileToServer(file, awsTransferListener, onNoInternet) }
                                (credentialResponse.takeIf {
                                    checkResponseValidation(
                                        it,
                                        safeList[1]
                                    )
                                }?.body()
                                    ?.let {
                                        uploadFile(file, it, awsTransferListener)
                                    })
                            }
                        }
                    }
                } else {
                    onNoInternet?.invoke()
                }
            }
            .doOnError { getLogger().error("Something bad happened", it) }
            .subscribe()
    }

    /**
     * Blocks until the uploader answers, and throws if its stream errors.
     */
    internal fun getCredentials(privateKey: String, keyName: String, serialId: String): Response<LogsBucketCredentials>? {
        getLogger().verbose("Getting credentials for logs")

        val logsBody = PhoneLogsBody(
            PhoneUuidLogic.getInstance().getPhoneUuid(),
            context.packageName
        )

        return awsUploader.getCredentialsForLogs(privateKey, VERSION, keyName, serialId, logsBody)
            .doOnError {
                getLogger().error(
                    "Failed to get credentials for logs",
                    it
                )
            }
            .blockingFirst()
    }

    /**
     * Hands the temporary credential fields to the uploader unchanged; progress and results reach
     * the caller only through the listener.
     */
    internal fun uploadFile(file: File, credentials: LogsBucketCredentials, listener: AwsTransferListener) {
        awsUploader.uploadFile(
            file, credentials.accessKeyId, credentials.secretAccessKey,
            credentials.sessionToken, credentials.region, credentials.s3Bucket,
            credentials.homeFolderPrefix, listener
        )
    }

    /**
     * Returns false for an unsuccessful status, a missing header or a failed check. Only the
     * header value and the public key go to isResponseValid.
     */
    internal fun checkResponseValidation(response: Response<*>, publicKey: String): Boolean {
        if (response.isSuccessful) {
            // A successful response is expected to carry the signature header, and is treated as
            // invalid when it is absent.
            val signature = response.headers()[SIG_HEADER] ?: return false
            if (awsUploader.isResponseValid(publicKey, signature)) {
                return true
            }
        }
        return false
    }
}
