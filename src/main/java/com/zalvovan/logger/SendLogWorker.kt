/*
 * Uploads encrypted log files kept in the app's "_monitoringLog" directory to a server as a
 * background WorkManager job. doWork hands the worker's input data to sendPendingLogs, which reads
 * the URL, the authorization value and the day count from it. Each file is decrypted with AES256
 * and parsed as JSON, and it is queued only if its log time lies between the day limit and now. Up
 * to ten queued logs are posted as newline-delimited JSON. After the response is read, the send
 * time is saved and the sent files are deleted.
 */
package com.zalvovan.logger

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class SendLogWorker(val context: Context, val params: WorkerParameters) : Worker(context, params) {

    private var connection: HttpURLConnection? = null

    private fun sendPendingLogs(workerParams: WorkerParameters) {
        // A missing URL or authorization value ends the run before any file is read or deleted.
        val requestUrl = workerParams.inputData.getString(LogConst.KEY_URL) ?: return
        val authenticate = workerParams.inputData.getString(LogConst.KEY_AUTHENTICATE) ?: return
        // Falls back to Logger.config.validationDay when the input data has no day count.
        val validateDay = workerParams.inputData.getInt(LogConst.KEY_VALIDATEDAY, Logger.config.validationDay)

        val files = File(context.filesDir, "_monitoringLog")
        if (!files.exists()) {
            return
        }

        val logList = ArrayList<String>()
        val sentFiles = ArrayList<File>()

        val current = System.currentTimeMillis()
        // Oldest accepted log time: midnight of the day validateDay days ago.
        val limit = LoggerUtil.calculateDateAddingDate(context, System.currentTimeMillis(), validateDay)
        val fileList = files.listFiles().asList().iterator()
        while (fileList.hasNext()) {
            val nextFile = fileList.next()

            // The check comes before reading, so at most ten logs are queued per run and the
            // remaining files stay untouched for a later run.
            if (logList.size >= 10) break      // 한번에 보내는 사이즈는 10개

            try {
                val line = AES256.decode(nextFile.readText())
                if (line != null && line.isNotEmpty()) {
                    val json = JSONObject(line)
                    val time = json.getLong(LogConst.LOGTIME)

                    // 허용시간 이내에 로그만 전송
                    if (limit <= time && current > time) {
                        // Line breaks are flattened so each log stays on one ndjson line, and
                        // TEMP_NEWLINE markers become a literal backslash-n.
                        val result = line.replace("\n", " ").replace("\r", "").replace(LogConst.TEMP_NEWLINE, "\\n")
                        logList.add(result)
                        sentFiles.add(nextFile)
                    } else {
                        System.out.print("NML expired. delete it.")
                    }
                } else {
                    System.out.print("NML expired. delete it.")
                }

            } catch (ne: Exception) {
            }

            // Expired, unreadable and failed files are removed here; files queued for sending are
            // removed only after the upload below succeeds.
            if (!sentFiles.contains(nextFile)) nextFile.delete()       // 처리가 끝나면 지운다.
        }

        // Files already deleted in the loop stay deleted even when nothing is sent.
        if (logList.size < 1) return     // 보낼꺼리가 없다.

        // 커넥션이 열려있는 경우를 닫는다.
        connection?.run {
            // The previous connection held in the field is closed before a new one replaces it.
            disconnect()
        }

        val url = URL(requestUrl)
        connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", authenticate)
            setRequestProperty("Content-Type", "application/ndjson")
            doOutput = true
            doInput = true
        }

        val wr = OutputStreamWriter(connection!!.outputStream)
        // For example, three logs a, b and c give "a\nb\nc", with no trailing newline.
        val content = logList.joinToString("\n")

        wr.write(content)
        wr.flush()
        wr.close()

        connection!!.outputStream.flush()
        connection!!.outputStream.close()

        System.out.println("URL : $requestUrl")
        System.out.println("Response Code : ${connection?.responseCode}")
        // On an error status HttpURLConnection throws when inputStream is read, so the send time
        // is not saved and the queued files are kept.
        BufferedReader(InputStreamReader(connection?.inputStream)).use { br ->
            val response = StringBuffer()
            var responseLine = br.readLine()
            while (responseLine != null) {
                response.append(responseLine)
                responseLine = br.readLine()
            }
            br.close()

            System.out.println("Response : $response")

            // Set Recent SendLog Time - 가장 최근에 로그를 보낸 시간을 저장한다.
            val prefs = context.getSharedPreferences(LogConst.PREF_NAME, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            prefs.edit().putLong(LogConst.PREF_KEY_LASTTIME, now).apply()
            Logger.updateSendLogTime(now)
            sentFiles.forEach { it.delete() }
        }
    }

    override fun doWork(): Result {
        Log.d("#####", "worker execute ! : $params")
        sendPendingLogs(params)
        // Success is returned whenever sendPendingLogs returns, even if nothing was sent.
        return Result.success()
    }
}
