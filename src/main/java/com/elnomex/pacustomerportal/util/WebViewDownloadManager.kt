/*
 * Downloads files that a WebView asks for, either by sending its own POST request and writing the
 * response to storage, or by handing a GET to the system DownloadManager. webViewDownload picks
 * the route from the Content-Disposition value: a name found there goes to getPostDownload, which
 * saves the file and then opens a chooser to view it; otherwise getDownload enqueues a
 * DownloadManager request and updateProgressBar polls it. Both routes send the WebView's cookies
 * and user agent. The downloadManager, downloadRequest and downloadId state is copied into the
 * WebViewAct, and getDownload must run before anything that polls or queries status, since it sets
 * the lateinit fields.
 */
package com.elnomex.pacustomerportal.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.webkit.CookieManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.elnomex.pacustomerportal.WebViewAct
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class WebViewDownloadManager(
    var context: Activity,
    var webViewAct: WebViewAct
) {
    /**
     * Id of the current DownloadManager job; 0 until getDownload enqueues, and replaced whenever a
     * paused job is removed and enqueued again.
     */
    private var downloadId: Long = 0
    private var handler: Handler
    companion object {
        val TAG = "ssun"
    }

    init {
        // Bound to the main looper, so both handleMessage and the runnables posted by
        // updateProgressBar run on the main thread.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == 0) {
                    Log.d(TAG, "Handlerrrrrrrrrrr!!!")
                    // Reads the field, so it reports whichever job id is current when the message
                    // arrives, including a re-enqueued one.
                    getStatus(downloadId)
                }
            }
        }
    }

    //downloadManager 실행. 발생한 url 정보를 획득.
    fun webViewDownload(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long
    ) {
        try {
            Log.d(
                TAG,
                "url:$url \nuserAgent:$userAgent\n contentDisposition:$contentDisposition\n mimeType:$mimeType\n contentLength:$contentLength"
            )

            try {
                // For "attachment; filename=report.pdf" or "attachment; filename="report.pdf"; size=12"
                // the name is "report.pdf": the text after the first "=", up to the next ";", without
                // quotes. Without "=" the index 1 lookup throws, and the catch below falls back to a
                // URL-based name.
                val fileData = contentDisposition.split("=")

                getPostDownload(
                    url,
                    userAgent,
                    contentDisposition,
                    mimeType,
                    contentLength,
                    fileData[1].substringBefore(";").trim().trim('"')
                )
            } catch (e: Exception) {
                val fileName = url.split("/")[url.split("/").size - 1]
                getDownload(url, userAgent, contentDisposition, mimeType, contentLength, fileName)
            }
        } catch (e: Exception) {
            Log.d(TAG, "message - >" + e.message)
        }
    }

    // POST 요청을 보내 다운로드하는 함수
    private fun getPostDownload(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long,
        fileName: String
    ) {
        // The whole network and file work is handed to AsyncUtils.postDelayed with a delay of 50,
        // so this method returns before the request is sent.
        AsyncUtils.postDelayed({
            try {
                // URL 객체 생성
                val downloadUrl = URL(url)
                val connection = downloadUrl.openConnection() as HttpURLConnection

                val CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded"

                //Post 방식으로 전송 설정
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", CONTENT_TYPE_URLENCODED)

                // The WebView's cookie for this URL is sent so the server sees the same session as
                // the page that started the download.
                val cookie = CookieManager.getInstance().getCookie(url)

                connection.setRequestProperty("Cookie", cookie)

                connection.setRequestProperty("User-Agent", userAgent)
                connection.setRequestProperty("mime_type", mimeType)
                val message = ""
                val charset: Charset = Charset.forName("UTF-8")
                // The POST body is empty; the request carries only headers, and writing the
                // zero-length stream still commits the POST before the response is read.
                val data = message.toByteArray(charset)

                connection.doOutput = true
                val outputStream: OutputStream = connection.outputStream
                outputStream.write(data)
                outputStream.close()
                connection.connect()

                //다운로드 파일 파일명.
                Log.d(TAG, "fileName -> " + fileName)

                // 다운로드 파일 저장할 디렉토리
                val downloadApp: File? =
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        // Below Android Q the file goes to the shared public Downloads folder;
                        // from Q on it goes to this app's own external Downloads folder, which can
                        // be null when that storage is unavailable, hence the nullable type.
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    else
                        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

                val file = File(downloadApp, fileName)
                val baseDir = (downloadApp ?: File("")).canonicalFile
                // Rejects any name that resolves outside the target folder: a name like "../x"
                // canonicalizes to the parent and fails the prefix test, throwing IOException,
                // which the catch below only prints. With a null folder the base becomes the
                // process's current directory.
                if (!file.canonicalPath.startsWith(baseDir.path + File.separator)) {
                    throw IOException("Invalid file name: " + fileName)
                }

                // 다운로드 링크에서 파일 다운로드
                val inputStream = connection.inputStream

                val fileOutputStream = FileOutputStream(file)

                // Copies the response in 1024-byte chunks until read returns -1; the finally
                // closes both streams and the connection even if a read or write fails.
                val buffer = ByteArray(1024)
                var bytesRead: Int
                try {
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead)
                    }
                } finally {
                    inputStream.close()
                    fileOutputStream.close()
                    connection.disconnect()
                }

                // The viewer chooser is opened only when the folder was non-null; the saved file
                // itself is not checked again.
                downloadApp?.let {
                    showDownloadCompleteNotification(
                        it.path, fileName, mimeType
                    )
                }

            } catch (e: IOException) {
                e.printStackTrace()
            }
        }, 50L)
    }


    /**
     * Enqueues a GET with the system DownloadManager, which writes the file into the public
     * Downloads folder under fileName and shows its own notification until completion.
     */
    private fun getDownload(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long, fileName: String
    ) {
        try {
            downloadRequest = DownloadManager.Request(
                Uri.parse(url)
            )
            // Both lateinit fields are assigned here, and updateProgressBar and getStatus read
            // them, so neither may run before this method has succeeded once.
            downloadManager =
                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val cookie = CookieManager.getInstance().getCookie(url);
            downloadRequest.addRequestHeader("Cookie", cookie);
            downloadRequest.setMimeType(mimeType);
            downloadRequest.addRequestHeader("User-Agent", userAgent)
            downloadRequest.setDescription("Downloading File");
            downloadRequest.setTitle(fileName);
            downloadRequest.allowScanningByMediaScanner();
            downloadRequest.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            downloadRequest.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            );

            downloadId = downloadManager.enqueue(downloadRequest)
            // The manager and id are also stored on the activity so it can track the same job.
            webViewAct.downloadManager = downloadManager
            webViewAct.downloadId = downloadId
            // 다운로드 상태를 확인하고 진행 상황을 업데이트하기 위한 핸들러를 설정합니다.
            updateProgressBar()

        } catch (e: Exception) {
            // Any failure while building or enqueuing the request lands here; the download is not
            // retried, only the storage permission is requested if it is missing.
            Log.d(TAG, "Exception - > " + e.message)
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 권한이 없는 경우에는 권한을 요청합니다.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        webViewAct,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    // 이미 권한을 거부한 경우, 사용자에게 설명을 제공합니다.
                    Toast.makeText(context, "파일 다운로드 권한을 허용해주십시오.", Toast.LENGTH_LONG)
                        .show()
                    // Both branches show the same toast and make the same request; the result
                    // reaches the activity's permission callback with request code 1004.
                    ActivityCompat.requestPermissions(
                        webViewAct,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1004
                    )
                } else {
                    // 권한을 요청합니다.
                    Toast.makeText(context, "파일 다운로드 권한을 허용해주십시오.", Toast.LENGTH_LONG)
                        .show()
                    ActivityCompat.requestPermissions(
                        webViewAct,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1004
                    )
                }
            }
        }
    }

    lateinit var downloadManager: DownloadManager
    lateinit var downloadRequest: DownloadManager.Request

    /**
     * Polls the job once a second: each run queries the current downloadId, logs its state and
     * reposts itself unless the status is successful or failed.
     */
    private fun updateProgressBar() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                // 다운로드 상태 확인
                val query = DownloadManager.Query().setFilterById(downloadId)
                // DownloadManager.query returns a cursor with at most one row for a single id; an
                // empty cursor skips all handling and the loop stops, because nothing is reposted.
                val cursor: Cursor = downloadManager.query(query)


                if (cursor.moveToFirst()) {
                    val columnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val status = cursor.getInt(columnStatus)

                    val columnBytesDownloadedSoFar =
                        cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val bytesDownloadedSoFar = cursor.getLong(columnBytesDownloadedSoFar)

                    val columnTotalBytes = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    val totalBytes = cursor.getLong(columnTotalBytes)

                    // Percentage as a float, used by the running log below: 512 of 2048 bytes
                    // gives 25.0.
                    val progress = (bytesDownloadedSoFar.toFloat() / totalBytes.toFloat()) * 100

                    // 다운로드가 완료되거나 실패하면 핸들러를 중지합니다.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        handler.removeCallbacks(this)
                    } else {
                        val progress =
                            bytesDownloadedSoFar * 100 / totalBytes

                        // 다음 업데이트를 예약합니다.
                        handler.postDelayed(this, 1000)
                    }
                    Log.d(TAG, "status - > " + status)

                    when (status) {
                        DownloadManager.STATUS_PAUSED -> {
                            Log.d(TAG, "다운로드가 일시 중지되었습니다.")
                            // 일시 중지된 다운로드를 제거하고 다시 요청합니다.
                            downloadManager.remove(downloadId)
                            downloadId = downloadManager.enqueue(downloadRequest)
                            webViewAct.downloadId = downloadId
                            Log.d(TAG, "downloadId -> " + downloadId)
                        }
                        DownloadManager.STATUS_PENDING -> Log.d(TAG, "다운로드가 대기 중입니다.")
                        DownloadManager.STATUS_RUNNING -> Log.d(
                            TAG,
                            "다운로드 진행 중: $progress%"
                        )

                        DownloadManager.STATUS_SUCCESSFUL -> Log.d(TAG, "다운로드가 완료되었습니다.")
                        DownloadManager.STATUS_FAILED -> Log.d(TAG, "다운로드에 실패했습니다.")
                    }
                }
                // Closed on every path, including when the cursor had no row.
                cursor.close()
            }
        }, 1000)

    }

    /**
     * getColumnIndex can return -1, which is why the Range lint check is suppressed for these
     * reads.
     */
    @SuppressLint("Range")
    private fun getStatus(downloadId: Long): String {
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val cursor: Cursor = downloadManager.query(query)

        if (!cursor.moveToFirst()) {
            Log.e(TAG, "Empty row")
            cursor.close()
            return "Wrong downloadId"
        } else {
            val statusText: String = when (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_SUCCESSFUL -> "Successful"
                DownloadManager.STATUS_PAUSED -> "Paused: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                DownloadManager.STATUS_PENDING -> "Pending"
                DownloadManager.STATUS_RUNNING -> "Running"
                DownloadManager.STATUS_FAILED -> "Failed: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                else -> "Unknown"
            }
            Log.d(TAG, "statusText -> " + statusText)
            cursor.close()
            return statusText
        }
    }

    @Throws(PendingIntent.CanceledException::class)
    private fun downloadAndOpenPdf(pdfUrl: String, fileName: String, mimeType: String) {
        val file = File(pdfUrl, fileName)
        // 여기에 다운로드된 파일의 경로가 전달됩니다.
        // 다운로드된 파일의 경로를 사용하여 작업을 계속 진행할 수 있습니다.
        Log.d(TAG, "pdfUrl -> " + file.path) // 다운로드된 파일의 경로를 로그로 출력

        val fileUri = FileProvider.getUriForFile(
            webViewAct, webViewAct.packageName + ".provider", file
        )

        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

        val pendingIntent =
            PendingIntent.getActivity(
                webViewAct,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        intent.setDataAndType(fileUri, mimeType)
        pendingIntent.send()
    }

    /**
     * Opens the saved file in another app rather than posting a notification: it builds a content
     * URI for the file and shows an app chooser, or a toast when no app can handle it.
     */
    private fun showDownloadCompleteNotification(pdfUrl: String, fileName: String, mimeType: String) {
        val file = File(pdfUrl, fileName)
        // 여기에 다운로드된 파일의 경로가 전달됩니다.
        // 다운로드된 파일의 경로를 사용하여 작업을 계속 진행할 수 있습니다.
        Log.d(TAG, "pdfUrl -> " + file.path) // 다운로드된 파일의 경로를 로그로 출력

        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared in the manifest whose paths cover this folder, otherwise getUriForFile throws
        // IllegalArgumentException.
        val fileUri = FileProvider.getUriForFile(
            webViewAct, webViewAct.packageName + ".provider", file
        )

        // PDF 파일을 열기 위해 Intent 생성
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(fileUri, mimeType)
        // The read grant lets the chosen app open the content URI; NEW_TASK is added for the start
        // from a non-activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val chooser =
            Intent.createChooser(intent, "Please select an app to open the PDF file.")

        // resolveActivity is checked first so that startActivity is not called when nothing can
        // handle the intent.
        if (chooser.resolveActivity(webViewAct.packageManager) != null) {
            context.startActivity(chooser)
        } else {
            Toast.makeText(
                webViewAct, "PDF 파일을 열 수 있는 앱이 없습니다.", Toast.LENGTH_LONG
            ).show()
        }
    }
}
