/*
 * Redeclares the three TransferListener callbacks, with onError taking a non-null Exception, so
 * upload progress, state changes and errors reach one listener type.
 */
package com.jalmetia.awslogsuploader

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState

interface AwsTransferListener : TransferListener {
    override fun onError(id: Int, exception: Exception)

    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long)

    override fun onStateChanged(id: Int, state: TransferState?)
}
