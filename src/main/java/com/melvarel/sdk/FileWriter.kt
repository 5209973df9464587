/*
 * Saves one object to an app-private file with Java serialization, in the form
 * FileReader.executeRead reads back. execute launches executeWrite on a single-threaded view of
 * the IO dispatcher that every FileWriter shares, so writes run one after another off the main
 * thread. Failures are only logged.
 */
package com.melvarel.sdk

import android.content.Context
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectOutput
import java.io.ObjectOutputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

class FileWriter {

    fun execute(context: Context, fileName: String, content: Any) {

        val exceptionHandler =
            CoroutineExceptionHandler { _, exception ->
                SMLog.e("SM_SDK", "Error writing the file '$fileName'", exception)
            }
        MainScope().launch(dispatcher + exceptionHandler) {

            try {
                executeWrite(context, fileName, content)
            } catch (ex: Exception) {
                SMLog.e("SM_SDK", "Error writing the file '$fileName'", ex)
            }
        }
    }

    @Throws(IOException::class)
    fun executeWrite(context: Context, fileName: String, content: Any) {

        // MODE_PRIVATE replaces any existing content of the file rather than appending to it.
        val fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)
        try {
            val oos = getObjectOutput(fos)

            // content must be Serializable; otherwise writeObject throws NotSerializableException,
            // which execute catches and logs.
            oos.writeObject(content)
            oos.close()
        } finally {
            fos.close()
        }

    }

    @Throws(IOException::class)
    fun getObjectOutput(fos: FileOutputStream): ObjectOutput {
        return ObjectOutputStream(fos)
    }

    val dispatcher: CoroutineDispatcher
        get()  = WRITES

    val sMManager: SMManager
        get()  = SMManager.getInstance()

    companion object {
        /**
         * One write at a time, in the order they were asked for, so that a file saved twice in a
         * row ends with the later content.
         */
        private val WRITES = Dispatchers.IO.limitedParallelism(1)
    }
}
