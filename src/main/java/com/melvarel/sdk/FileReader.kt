/*
 * Reads one Java-serialized object from an app-private file and passes it to an optional callback.
 * execute runs executeRead on the IO dispatcher inside a MainScope coroutine, then awaits the
 * result on the main thread and calls onAfterProcess with it. Errors are logged, not rethrown.
 */
package com.melvarel.sdk

import android.content.Context
import java.io.FileInputStream
import java.io.IOException
import java.io.ObjectInput
import java.io.ObjectInputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

class FileReader {

    fun execute(context: Context, fileName: String, callback: GlobalCallback<Any?>?) {

        val exceptionHandler =
            CoroutineExceptionHandler { _, exception ->
                SMLog.e("SM_SDK", "Error reading the file '$fileName'", exception)
            }
        MainScope().launch(exceptionHandler) {
            val content = async(dispatcher) {
                executeRead(context, fileName)
            }

            try {
                // With a null callback the file is still read and the result is dropped; read
                // errors rethrown by await land in this catch.
                callback?.onAfterProcess(content.await())
            } catch (e: Exception) {
                SMLog.e("SM_SDK", "Error managing the file '$fileName'", e)
            }
        }
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun executeRead(context: Context, filename: String?): Any? {
        val file = context.getFileStreamPath(filename)
        var content: Any? = null

        // A missing or zero-length file returns null without opening a stream.
        if (file != null) {
            if (file.exists() && file.length() > 0) {
                val fis = context.openFileInput(filename)
                try {
                    val ois = getObjectInput(fis)
                    content = ois.readObject()
                    ois.close()
                } finally {
                    fis.close()
                }
            }
        }

        return content
    }

    @Throws(IOException::class)
    fun getObjectInput(fis: FileInputStream): ObjectInput {
        return ObjectInputStream(fis)
    }

    val dispatcher: CoroutineDispatcher
        get()  = Dispatchers.IO

    val sMManager: SMManager
        get()  = SMManager.getInstance()
}
