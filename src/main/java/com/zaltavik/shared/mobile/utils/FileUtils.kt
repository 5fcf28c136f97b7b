/*
 * Reads whole text files into strings line by line, appending "\n" after every line, so non-empty
 * output always ends with a newline. readTextFile works on a filesystem path and logs IOException,
 * returning whatever was read before the failure. readRawTextFile reads an Android raw resource
 * and returns null on a read failure. Both close their reader in finally and ignore errors from
 * close.
 */
package com.zaltavik.shared.mobile.utils

import android.content.Context
import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * FileUtils retrieve some functions related to file.
 */
class FileUtils {
    companion object {
        fun readTextFile(filePath: String): String {
            val realFilePath = if (filePath.startsWith("file://")) "file://".toRegex().replaceFirst(filePath, "") else filePath
            val file = File(realFilePath)
            val text = StringBuilder()
            var br: BufferedReader? = null

            try {
                br = BufferedReader(FileReader(file))
                var line: String?=br.readLine()

                while (line != null) {
                    text.append(line)
                    text.append("\n")
                    line = br.readLine()
                }
            } catch (e: IOException) {
                Log.d("FileUtils", e.message!!)
            } finally {
                if (br != null)
                    try {
                        br.close()
                    } catch (e: IOException) {
                    }

            }

            return text.toString()
        }

        fun readRawTextFile(ctx: Context, resId: Int): String? {
            // Opening the resource happens outside the try, so a missing resource id throws rather
            // than returning null.
            val inputStream = ctx.getResources().openRawResource(resId)

            val inputReader = InputStreamReader(inputStream)
            val buffreader = BufferedReader(inputReader)
            val text = StringBuilder()

            try {
                var line: String? = buffreader.readLine()
                while (line != null) {
                    text.append(line)
                    text.append('\n')
                    line = buffreader.readLine()
                }
            } catch (e: IOException) {
                // The finally block still closes the reader before this null is returned.
                return null
            } finally {
                try {
                    buffreader.close()
                } catch (e: IOException) {
                }
            }

            return text.toString()
        }
    }
}
