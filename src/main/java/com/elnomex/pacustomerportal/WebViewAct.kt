/*
 * Hosts the customer portal inside a WebView and connects it to native features: a barcode
 * scanner, a camera-or-gallery image picker and file downloads. Startup first runs a root check.
 * Only on a clean device does checkPermission request storage permissions, install the WebView
 * clients through setWebView and load the login page, so the clients are in place before the first
 * navigation. Results flow back to the page in two ways: the barcode through evaluateJavascript,
 * and chosen images through the single pending filePathCallback. The onDownloadComplete receiver
 * reacts only to the download whose id matches downloadId, and it is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.elnomex.pacustomerportal

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.elnomex.pacustomerportal.databinding.ActivityWebviewBinding
import com.elnomex.pacustomerportal.util.PermissionUtility
import com.elnomex.pacustomerportal.util.RootChecker
import com.elnomex.pacustomerportal.util.WebViewDownloadManager
import com.elnomex.pacustomerportal.util.popup.showRootingCloseConfrimPopup
import com.orhanobut.logger.Logger
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The activity owns the shared mutable state that the WebView callbacks, the activity-result
 * handlers and the download receiver all read and reset, so all of them must run on the main
 * thread.
 */
class WebViewAct : ComponentActivity() {

    private val LOG_TAG = "WebViewAct"

    lateinit var binding: ActivityWebviewBinding

    var barcode : String = ""

    //파일 선택자 콜백
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Request code passed with the chooser intent in onShowFileChooser and matched in
     * onActivityResult. The pending chooser callback above must be invoked exactly once and then
     * cleared, or the page's file input stays blocked.
     */
    val REQ_IMAGE_PICK = 0
    private val PERMISSIONS_REQUEST_CODE = 1001

    lateinit var requestGalleryLauncher: ActivityResultLauncher<Intent>

    /**
     * Set just before the camera intent is built and read in onActivityResult, because a camera
     * capture that writes to EXTRA_OUTPUT returns no data Uri of its own.
     */
    private var cameraImageUri: Uri? = null
    private var currentPhotoPath: String? = null

    lateinit var downloadManager: DownloadManager
    lateinit var downloadRequest: DownloadManager.Request
    /**
     * Compared against EXTRA_DOWNLOAD_ID in onDownloadComplete. Until it is set, no broadcast id
     * other than 0 matches it.
     */
    var downloadId: Long = 0

    /**
     * Registered as a property initializer so that registration happens before the activity is
     * started, which the Activity Result API requires.
     */
    private val getBarcode: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        object : ActivityResultCallback<ActivityResult> {
            override fun onActivityResult(result: ActivityResult) {
                if (result.resultCode == RESULT_OK) {
                    Log.d(TAG, result.data?.getStringExtra("barcode")!!)

                    // The barcode is quoted twice: first inside a JSON object, then as a
                    // JavaScript string literal. For a scan of 123, barcode_json is {"barcode" :
                    // "123"} and the script becomes sendBarcode("{\"barcode\" : \"123\"}"), so the
                    // page receives a string that it must parse itself.
                    val barcode_json = "{\"barcode\" : " + JSONObject.quote(result.data?.getStringExtra("barcode")!!) + "}"

                    //javascript에 데이터를 보낼 때는 JSON 문자열로 인코딩하고, URL 디코딩을 거치지 않는 evaluateJavascript를 사용
                    val javascript = "sendBarcode(${JSONObject.quote(barcode_json)});"
                    binding.webview.evaluateJavascript(javascript, null)
                }
            }

        }
    )

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The binding must be inflated and set before the root check, because both branches touch
        // the view hierarchy.
        super.onCreate(savedInstanceState)
        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // On a rooted device only the closing popup is shown: setWebView is never called and no
        // page loads, so finish is the only way out.
        if(RootChecker.checkRootOnStart(this@WebViewAct)){
            showRootingCloseConfrimPopup("Warning", "It cannot run on devices with OS tampering.") {
                finish()
            }
        }else {
            //퍼미션 체크
            checkPermission()
        }

        //luncher 등록
        requestGalleryLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            object : ActivityResultCallback<ActivityResult> {
                // parseResult extracts the picked Uris from the result intent. On any non-OK
                // result, the pending callback is answered with null and cleared so the page can
                // open the chooser again.
                override fun onActivityResult(result: ActivityResult) {
                    Logger.d("requestGalleryLauncher ${result.data}")
                    if (result.resultCode == RESULT_OK) {
                        filePathCallback?.onReceiveValue(
                            WebChromeClient.FileChooserParams.parseResult(
                                result.resultCode,
                                result.data
                            )
                        )
                    } else {
                        if (filePathCallback != null) {
                            filePathCallback!!.onReceiveValue(null)
                            filePathCallback = null
                        }
                    }
                }
            }
        )

        //메인 화면
        binding.incNetworkView.btnHome.setOnClickListener {
            // Returns to the login page from the network-error panel, reusing the clients already
            // installed by setWebView.
            binding.webview.loadUrl("https://order.example/front/login.html")
        }

        //리로드
        binding.incNetworkView.btnRefresh.setOnClickListener {
            // The reload is posted to the WebView's queue and reuses the current URL. If nothing
            // has loaded yet, url is null and the tap does nothing.
            binding.webview.post {
                val crrUrl: String? = binding.webview.url
                crrUrl?.let { binding.webview.loadUrl(crrUrl) }
            }
        }

        // 다운로드 완료 이벤트를 수신할 수 있도록 BroadcastReceiver 등록
        val filter = IntentFilter()
        // ACTION_NOTIFICATION_CLICKED is included so that taps on the system download notification
        // reach the same receiver. Both actions arrive through onDownloadComplete.
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED)
        registerReceiver(onDownloadComplete, filter)
    }

    override fun onDestroy() {
        // Pairs with the registerReceiver call in onCreate. Each registration must be undone
        // exactly once, or the receiver is leaked or unregistering throws.
        super.onDestroy()
        // BroadcastReceiver 등록 취소
        unregisterReceiver(onDownloadComplete)
    }

    /**
     * On message 0, only logs the status text of the current download; getStatus's return value is
     * discarded.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                Log.d(TAG, "Handlerrrrrrrrrrr!!!")
                getStatus(downloadId)
            }
        }
    }

    // 다운로드 완료 이벤트를 수신하는 BroadcastReceiver
    private val onDownloadComplete = object : BroadcastReceiver() {
        @SuppressLint("Range")
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "onReceive" + intent.action)

            // A -1 default means a broadcast without an id never matches a real download.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                Log.d(TAG, "EXTRA_DOWNLOAD_ID")
                // Completions of other downloads are only logged, so the Query below reads exactly
                // the tracked row.
                if (downloadId == id) {
                    val query: DownloadManager.Query = DownloadManager.Query().setFilterById(id)
                    val cursor: Cursor =
                        downloadManager.query(query)
                    // An empty cursor means the row was already removed. The cursor is closed on
                    // this path and after the switch, so it closes on every exit.
                    if (!cursor.moveToFirst()) {
                        cursor.close()
                        return
                    }
                    val statusIndex: Int = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val status: Int = cursor.getInt(statusIndex)
                    val columnReason: Int = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                    val reason: Int = cursor.getInt(columnReason)
                    // Only success produces user-visible feedback. Failure is logged, and the
                    // other statuses fall through silently.
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            Toast.makeText(this@WebViewAct, "Download Success", Toast.LENGTH_LONG).show()
                        }
                        DownloadManager.STATUS_FAILED -> {
                            Log.d(TAG, "STATUS_FAILED -> " + status)
                        }
                    }
                    cursor.close()
                } else {
                    Log.d(TAG, "downloadId -> " + downloadId)
                    Log.d(TAG, "id -> " + id)
                }
            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED == intent.action) {
                Log.d(TAG, "Download ACTION_NOTIFICATION_CLICKED")
            } else {
                Log.d(TAG, "Download STATUS_FAILED")
                downloadManager.enqueue(downloadRequest)
            }
        }
    }

    /**
     * The scanner's result is delivered to the getBarcode callback, which forwards it to the
     * page's sendBarcode function.
     */
    fun showBarcode(){
        val intent = Intent(this, BarcodeAct::class.java)
        getBarcode.launch(intent)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebView() {
        // 웹뷰 설정
        binding.webview.webViewClient = object : WebViewClient() {
            // Every new page load hides the network-error panel and shows the progress bar.
            // onReceivedError can override this later in the same load.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Logger.d("onPageStarted - > $url")
                binding.webview.visibility = View.VISIBLE
                binding.progress.visibility = View.VISIBLE
                binding.incNetworkView.root.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                Log.d(TAG, "onPageFinished -> $url")
                binding.progress.visibility = View.GONE
            }

            //서버 에러시
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Sub-resource failures such as images or scripts are ignored, so only a failed
                // top-level document swaps the page for a bundled error asset.
                if(request == null || request.isForMainFrame == false){
                    return
                }
                val statusCode = errorResponse?.statusCode ?: 0
                // A 404 shows error400, a 503 shows error500, and any other code, including 0 when
                // errorResponse is null, falls back to error400.
                if (statusCode in 400..499) {
                    // 400 대 에러의 경우
                    view?.loadUrl("file:///android_asset/error400.html")
                } else if (statusCode in 500..599) {
                    // 500 대 에러의 경우
                    view?.loadUrl("file:///android_asset/error500.html")
                } else {
                    // 그 외의 에러인 경우
                    view?.loadUrl("file:///android_asset/error400.html")
                }
            }

            //인터넷 연결안 됏을때
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest?,
                error: WebResourceError
            ) {
                Log.d(TAG, "WEBVIEW onReceivedError() : " + error.errorCode)
                // Only main-frame failures with an error code other than -1 switch to the network
                // panel. The WebView and progress bar are hidden so the panel replaces the page.
                if (error.errorCode != -1 && request?.isForMainFrame == true) {
                    binding.progress.visibility = View.GONE
                    binding.webview.visibility = View.GONE
                    binding.incNetworkView.root.visibility = View.VISIBLE
                    view.goForward()
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler,
                error: SslError?
            ) {
                // cancel aborts the request instead of proceeding, so a page with a certificate
                // error never loads.
                Log.d("onReceivedSslError", "WEBVIEW onReceivedSslError() : $error")
                // 인증서 오류가 있으면 연결을 중단
                handler.cancel()
            }

            //다른 페이지로 이동할 때!!
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // 포털 밖의 주소와 웹이 아닌 스킴은 브리지가 있는 웹뷰 대신 다른 앱으로 연다
                if (request.url.host == "order.example") {
                    // An exact host match keeps the link inside this WebView, where the legacyApp
                    // bridge is exposed. Subdomains and other hosts do not match and go to
                    // ACTION_VIEW.
                    view.loadUrl(request.url.toString())
                } else try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: ActivityNotFoundException) {
                    Log.d(TAG, "No app for " + request.url)
                }
                // Returning true on every path means the WebView never navigates by itself. Even
                // in-portal links load only through the loadUrl call above.
                return true
            }
        }

        //다운로드
        binding.webview.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Below Android 13, the download runs only if write-storage permission is already
                // held. Otherwise the permissions are requested and this download is dropped, so
                // the user has to start it again after granting.
                if (ContextCompat.checkSelfPermission(
                        this@WebViewAct,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val webViewDownload = WebViewDownloadManager(this, this@WebViewAct)
                    webViewDownload.webViewDownload(url, userAgent, contentDisposition, mimeType, contentLength)
                } else {
                    ActivityCompat.requestPermissions(this@WebViewAct, REQUIRED_RUNTIME_PERMISSIONS, PERMISSIONS_REQUEST_CODE)
                }
            } else {
                val webViewDownload = WebViewDownloadManager(this, this@WebViewAct)
                webViewDownload.webViewDownload(url, userAgent, contentDisposition, mimeType, contentLength)
            }
        }

        //메인웹뷰 세팅
        binding.webview.apply {
            // JavaScript, DOM storage and multiple-window support are enabled together. Both the
            // bridge object and the window.open-style flows in the page depend on script running.
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)
            settings.domStorageEnabled = true
        }

        //javascript 인터페이스(자바<-> script)
        binding.webview.addJavascriptInterface(WebViewInterface(this, binding.webview), "legacyApp")

        // Clears saved form autocomplete data before the chrome client is attached.
        binding.webview.clearFormData()
        binding.webview.webChromeClient =
            object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
                ): Boolean {

                    // Resolving any older pending callback with null first ensures that no chooser
                    // request is left unanswered when the page opens a new one.
                    try {
                        // Callback 초기화 (중요!)
                        if (this@WebViewAct.filePathCallback != null) {
                            this@WebViewAct.filePathCallback!!.onReceiveValue(null)
                        }
                    } catch (e: Exception) {
                        Log.d("tag", e.message!!)
                    }
                    this@WebViewAct.filePathCallback = filePathCallback

                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // The camera option gets a FileProvider Uri only if a camera app exists and
                    // the temp file could be created. Otherwise the camera intent carries no
                    // EXTRA_OUTPUT.
                    if (takePictureIntent.resolveActivity(packageManager) != null) {
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                        } catch (ex: Exception) {
                            Logger.d("Exception - >${ex.message}")
                        }

                        if (photoFile != null) {
                            cameraImageUri = FileProvider.getUriForFile(
                                this@WebViewAct,
                                "com.elnomex.pacustomerportal.provider",
                                photoFile
                            )
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                        }
                    }

                    val contentSelectionIntent = Intent(Intent.ACTION_PICK)
                    contentSelectionIntent.type = "vnd.android.cursor.dir/image"
                    contentSelectionIntent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                    // The camera intent is added as an extra initial intent, so the chooser lists
                    // it alongside the gallery pick target.
                    val intentArray: Array<Parcelable> = arrayOf(takePictureIntent)

                    val chooserIntent = Intent.createChooser(contentSelectionIntent, "Choose your Image File.")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                    // The result comes back through onActivityResult with REQ_IMAGE_PICK, not
                    // through requestGalleryLauncher. Returning true tells the WebView that the
                    // callback will be invoked later.
                    startActivityForResult(chooserIntent, REQ_IMAGE_PICK)
                    return true
                }
            }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Names follow JPEG_<yyyyMMdd_HHmmss>_, and createTempFile appends its own unique digits
        // before .jpg, so two captures in the same second still get distinct files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val imageFile = File.createTempFile(imageFileName, ".jpg", storageDir)
        currentPhotoPath = imageFile.absolutePath
        return imageFile
    }

    companion object {
        private const val TAG = "ssun"
        private const val PERMISSION_REQUESTS = 1

        /**
         * Used both by checkPermission at startup and by the download listener when write access
         * is missing.
         */
        private val REQUIRED_RUNTIME_PERMISSIONS =
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )
    }

    /**
     * requestPermissions is asynchronous, so setWebView and the first load run right away, whether
     * or not the user grants anything.
     */
    private fun checkPermission() {
        //퍼미션 체크
        ActivityCompat.requestPermissions(this, REQUIRED_RUNTIME_PERMISSIONS, PERMISSIONS_REQUEST_CODE)

        setWebView()
        //url ... 초기화
        binding.webview.loadUrl("https://order.example/front/login.html")
    }

    /**
     * If everything is granted, nothing happens. Permanently denied permissions are only logged,
     * and a request is made only when none are permanently denied.
     */
    private fun permissionCheck(){
        val utility = PermissionUtility(this, this@WebViewAct)
        if(utility.checkAllPermission().not()) {
            val permanentlyDeniedPermissions = utility.permanentlyDeniedPermissions
            if(permanentlyDeniedPermissions.isNotEmpty()) {
                Logger.d("영구 거부된 권한 목록: ${permanentlyDeniedPermissions}")
            } else {
                utility.requestPermission()
            }
        }
    }

    fun showSettingsDialog(deniedPermissions: List<String>) {
        // Both storage permissions map to the same label, so [CAMERA, READ_EXTERNAL_STORAGE]
        // yields "카메라, 저장 공간", while a list holding both storage permissions shows that label
        // twice.
        val permissionNames = deniedPermissions.joinToString(", ") { permission ->
            when (permission) {
                Manifest.permission.READ_CONTACTS -> "연락처"
                Manifest.permission.CAMERA -> "카메라"
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> "저장 공간"
                else -> permission
            }
        }

        AlertDialog.Builder(this)
            .setTitle("권한 설정 필요")
            .setMessage("$permissionNames 권한이 영구적으로 거부되었습니다. 해당 기능을 사용하려면 설정에서 직접 권한을 허용해야 합니다.")
            .setPositiveButton("설정으로 이동") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)).apply {
                    // Opens this app's details page in system settings, the only place where a
                    // permanently denied permission can be granted again.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
            }
            .setNegativeButton("취소") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Returns a readable status for the given download id and always closes the cursor. A missing
     * row yields "Wrong downloadId", and paused or failed states append the numeric COLUMN_REASON.
     */
    private fun getStatus(id: Long): String {
        // 다운로드 ID로 다운로드 상태 정보 조회
        val query = DownloadManager.Query().setFilterById(id)
        var download: Cursor =
            downloadManager.query(query)

        if (!download.moveToFirst()) {
            //커서가 비어 있음 ( row not found)
            Log.e(TAG, "Empty row")
            download.close()
            return "Wrong downloadId"
        }

        val columnIndex: Int = download.getColumnIndex(DownloadManager.COLUMN_STATUS)
        val status: Int = download.getInt(columnIndex)
        // COLUMN_REASON holds a pause cause while paused and an HTTP or ERROR_ code when failed,
        // so the same number means different things depending on status.
        val reason: Int = download.getInt(download.getColumnIndex(DownloadManager.COLUMN_REASON))
        var statusText: String = ""

        when (status) {
            DownloadManager.STATUS_PAUSED -> statusText = "Paused: $reason"

            DownloadManager.STATUS_PENDING -> statusText = "Pending"

            DownloadManager.STATUS_RUNNING -> statusText = "Running"

            DownloadManager.STATUS_SUCCESSFUL -> statusText = "Successful"

            DownloadManager.STATUS_FAILED -> statusText = "Failed: $reason"

            else -> statusText = "Unknown"
        }
        Log.d(TAG, statusText)
        download.close()

        return statusText
    }

    /**
     * Maps DownloadManager ERROR_ constants to Korean messages. Any other value, such as an HTTP
     * status reported as a reason, falls to the generic text.
     */
    private fun getFailureReason(reason: Int): String {
        return when (reason) {
            DownloadManager.ERROR_UNKNOWN -> "알 수 없는 오류"

            DownloadManager.ERROR_FILE_ERROR -> "파일 오류"

            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "처리되지 않은 HTTP 코드"

            DownloadManager.ERROR_HTTP_DATA_ERROR -> "HTTP 데이터 오류"

            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "너무 많은 리디렉션"

            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "공간 부족"

            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "기기를 찾을 수 없습니다."

            DownloadManager.ERROR_CANNOT_RESUME -> "다시 시작할 수 없습니다."

            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "파일이 이미 존재합니다."

            else -> "알 수 없는 실패 원인"
        }
    }

    private fun updateProgressBar() {
        // 다운로드 진행률을 주기적으로 업데이트하기 위해 Handler를 사용
        handler.postDelayed(object : Runnable {
            override fun run() {
                // 다운로드 진행률 조회
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor: Cursor =
                    downloadManager.query(query)

                // Each run queries the tracked download once. With 250 of 1000 bytes downloaded,
                // progress is 25.0.
                if (cursor.moveToFirst()) {
                    val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val status = cursor.getInt(statusIndex)
                    val downloadedIndex =
                        cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val downloadedBytes = cursor.getLong(downloadedIndex)
                    val totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    val totalBytes = cursor.getLong(totalIndex)

                    // 다운로드 진행률 계산
                    val progress = (downloadedBytes.toFloat() / totalBytes.toFloat()) * 100
                    // A finished or failed download stops the loop. Any other status schedules
                    // this same Runnable again one second later.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        // 다운로드 완료 또는 실패 시 Handler에서 콜백 제거
                        handler.removeCallbacks(this)
                    } else {
                        val progressPercent = downloadedBytes * 100 / totalBytes
                        // 1초 후에 다음 진행률 업데이트
                        handler.postDelayed(this, 1000)
                    }

                    // 다운로드 진행 중 상태 처리
                    Log.d(TAG, "status - > ${status}")
                    when (status) {
                        DownloadManager.STATUS_RUNNING -> {
                            // 다운로드 진행 중
                            Log.d(TAG, "다운로드 진행 중: ${progress}%")
                        }

                        DownloadManager.STATUS_SUCCESSFUL -> {
                            // 다운로드 완료
                            Log.d(TAG, "다운로드가 완료되었습니다.")
                        }

                        DownloadManager.STATUS_FAILED -> {
                            // 다운로드 실패
                            Log.d(TAG, "다운로드에 실패했습니다.")
                        }

                        DownloadManager.STATUS_PENDING -> {
                            // 다운로드 대기 중
                            Log.d(TAG, "다운로드가 대기 중입니다.")
                        }

                        DownloadManager.STATUS_PAUSED -> {
                            // 다운로드 일시 중지
                            Log.d(TAG, "다운로드가 일시 중지되었습니다.")

                            // 다운로드 재시작
                            downloadManager.remove(downloadId)
                            // A paused download is removed and the stored request is enqueued
                            // again. enqueue returns a new id that is not written back to
                            // downloadId, so later polls still query the old id.
                            downloadManager.enqueue(downloadRequest)

                            Log.d(TAG, "downloadId -> " + downloadId)
                        }
                    }
                }

                cursor.close()
            }
        }, 1000)
    }

    /**
     * Grant results are not inspected here, so permission outcomes do not trigger any reload or
     * retry.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Handles the chooser started in onShowFileChooser. requestGalleryLauncher results never
     * arrive here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intentData: Intent?) {
        Logger.d("requestCode: ${requestCode}")
        Logger.d("resultCode: ${resultCode}")
        Logger.d("data: ${intentData}")
        Logger.d("cameraImageUri: ${cameraImageUri}")

        var data = intentData

        if(requestCode == REQ_IMAGE_PICK) {
            // 이미지 선택 및 저장 후의 동작을 처리
            if (resultCode == RESULT_OK) {
                // 카메라 촬영 시 결과 데이터가 없으면 촬영 이미지 Uri를 사용
                if (data == null) {
                    // A camera capture written to EXTRA_OUTPUT usually returns a null intent. An
                    // empty one is created so that cameraImageUri can be attached as its data.
                    data = Intent()
                }
                // A gallery pick already carries its own Uri, so cameraImageUri is used only when
                // data is missing.
                if(data.data == null) {
                    data.data = cameraImageUri
                }
                filePathCallback!!.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        resultCode,
                        data
                    )
                )
                filePathCallback = null
            } else {
                //카메라 권한 오류처리
                val permission = ContextCompat.checkSelfPermission(this@WebViewAct, Manifest.permission.CAMERA)
                // 권한이 거부됨을 알림
                if(permission == PackageManager.PERMISSION_DENIED) {
                    // The page's noPermissionCamera function is called only when the chooser was
                    // cancelled and camera permission is currently denied. The cancel is still
                    // reported below.
                    binding.webview.post {
                        binding.webview.loadUrl("javascript:noPermissionCamera()")
                    }
                }
                //선택 취소
                // 이미지 선택 및 저장이 취소되었을 때의 동작을 수행
                if (filePathCallback != null) {
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                }
            }
        }

        // super receives the possibly rebuilt intent, not the original intentData.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
