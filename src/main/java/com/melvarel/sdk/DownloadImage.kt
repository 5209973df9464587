/*
 * Downloads a bitmap for a URL on the IO dispatcher and hands it to an AfterDownload delegate on
 * the main thread through MainScope. Each call starts its own coroutine, and failures are logged
 * with SMLog rather than rethrown.
 */
package com.melvarel.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

class DownloadImage {

    fun execute(url: String, delegate: AfterDownload) {

        val exceptionHandler =
            CoroutineExceptionHandler { _, exception ->
                SMLog.e("SM_SDK", "Error downloading the image", exception)
            }
        MainScope().launch(exceptionHandler) {
            val image = async(dispatcher) {
                downloadTask.downloadBitmap(url)
            }
            // await rethrows any failure from downloadBitmap, so on failure the delegate is
            // skipped and the error is logged here.
            try {
                delegate.onAfterDownload(image.await())
            } catch (e: Exception) {
                SMLog.e("SM_SDK", "Error managing the image", e)
            }
        }
    }

    val dispatcher: CoroutineDispatcher
        get()  = Dispatchers.IO

    /**
     * Builds a new DownloadTask on every access.
     */
    val downloadTask: DownloadTask
        get()  = DownloadTask()

    val sMManager: SMManager
        get()  = SMManager.getInstance()
}
