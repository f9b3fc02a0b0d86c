/*
 * Hosts a BluWebView and a BluCameraView in one layout, passes the public open* calls through to
 * the web view, and serves as the web view's internal listener for native features. Those features
 * are location, document capture, PDF download and viewing, image and text sharing, contact
 * picking, gallery picking and the clipboard. Each feature that needs a permission saves its
 * arguments, checks its permissions under a request code from 1001 to 1006, and runs again through
 * onPermissionAlreadyGranted once the user grants them. Results go back to the page as JavaScript
 * CustomEvents dispatched on window through sendEventScript. The host must call setContextParent
 * and forward onRequestPermissionsResult, handleActivityResult and onBackPressed, or requests and
 * results never reach this view.
 */
package com.bravinor

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.ContactsContract
import android.util.AttributeSet
import android.util.Base64
import android.view.LayoutInflater
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.bravinor.camera.BluCameraView
import com.bravinor.log.BluLogType
import com.bravinor.util.BluFileProvider
import com.bravinor.util.BluPermissionListener
import com.bravinor.util.PermissionHelper
import com.bravinor.webview.BluInternalWebViewListener
import com.bravinor.webview.BluWebView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

import databinding.BluViewBinding
import helper.BluLog
import helper.BluNetworkHandler
import helper.BluSharedPreference

class BluView : RelativeLayout, LifecycleObserver, BluInternalWebViewListener, PermissionHelper {
    /**
     * Inflated with attachToRoot set to true, so the web view and the camera view become children
     * of this layout. With no primary constructor, property initializers run after the super call
     * and before each constructor body, so setup() can already use binding.
     */
    private val binding = BluViewBinding.inflate(LayoutInflater.from(context), this, true)
    private val sharedPreference = BluSharedPreference.getInstance(context)

    private val vidCallPerms = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )
    private val locationPerms = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * Used for file opening below API R only. From R onward openFile builds its own read-only
     * array instead.
     */
    private val storagePerms = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val cameraPerms = arrayOf(Manifest.permission.CAMERA)
    private val contactPerms = arrayOf(Manifest.permission.READ_CONTACTS)
    /**
     * Only one parent is expected. Every "activity?.let ... ?: fragment?.let" chain prefers the
     * activity, and when neither is set, permission requests and pickers silently do nothing.
     */
    private var activity: AppCompatActivity? = null
    private var fragment: Fragment? = null

    /**
     * The arguments of the last openFile and openCamera calls are kept here so that codes 1004 and
     * 1005 can replay them after the permission flow finishes.
     */
    private var method: String = ""
    private var fileUrl: String = ""
    private var fileHeaders: String? = null
    private var fileName: String = ""
    private var docType: String = ""
    private var lang: String = ""

    private var bluWebViewListener: BluWebView.IBluWebViewListener? = null
    /**
     * Replayed by request code 1003 once the mapped Android permissions are granted.
     */
    private var lastPermissionRequest: PermissionRequest? = null
    private var permissionListener: BluPermissionListener? = null
    private var permissionRationaleDialog: AlertDialog? = null
    /**
     * Set by getFileFromGallery and answered once by triggerFileCallback, which then clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Every constructor runs setup(). Only the XML-inflation constructors also read styled
     * attributes.
     */
    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup()
        applyAttributes(attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        setup()
        applyAttributes(attrs)
    }

    /**
     * Reads the two boolean attributes, both defaulting to false, then recycles the TypedArray,
     * which must go back to the pool after use.
     */
    private fun applyAttributes(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.BluView)
        array.getBoolean(R.styleable.BluView_canSwitchCamera, false)
        array.getBoolean(R.styleable.BluView_canMute, false)
        array.recycle()
    }

    //region ======== SETTER =========
    fun setWebViewListener(bluWebViewListener: BluWebView.IBluWebViewListener) {
        this.bluWebViewListener = bluWebViewListener
        binding.bluWebView.setListener(bluWebViewListener)
    }

    /**
     * Lets the host decide whether to call onBackPressed or fall back to its own handling. It is
     * always true while the camera is on screen, because back then closes the camera or restarts
     * its preview; otherwise it depends on web history.
     */
    fun hasHandleBackPress(): Boolean {
        return if (binding.bluCameraView.visibility == VISIBLE) {
            true
        } else {
            binding.bluWebView.canGoBack()
        }
    }

    override fun preventScreenshot(isPreventingScreenshot: Boolean) {
        // Resolves the window owner: a directly set activity first, then the fragment's activity,
        // which is null while the fragment is detached. The second element is the error logged
        // when no activity is found; for example, with only a detached fragment set, the fragment
        // message is logged.
        val activityWindow: Pair<FragmentActivity?, String> = when {
            activity != null -> Pair(activity, "")
            fragment != null -> {
                val activityFromFragment = fragment?.activity
                Pair(
                    activityFromFragment,
                    "To enable screenshot prevention, the fragment needs to be attached to an activity"
                )
            }
            else -> Pair(null, "To enable screenshot prevention, this view needs to be attached to an activity")
        }

        activityWindow.first?.let { activity ->
            Handler(context.mainLooper).post {
                if (isPreventingScreenshot) {
                    activity.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                    )
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        } ?: BluLog.e(activityWindow.second)
    }

    fun setPermissionListener(listener: BluPermissionListener) {
        this.permissionListener = listener
    }

    /**
     * Registering as a lifecycle observer is what lets onDestroy release the camera when the
     * parent is destroyed.
     */
    fun setContextParent(activity: AppCompatActivity) {
        this.activity = activity
        attachLifecycleObserver(activity)
    }

    fun setContextParent(fragment: Fragment) {
        this.fragment = fragment
        attachLifecycleObserver(fragment)
    }

    /**
     * Every result this view reports to the page goes through this call as a script that
     * dispatches a CustomEvent.
     */
    fun sendEventScript(script : String){
        bluWebView.executeJs(script)
    }

    private fun attachLifecycleObserver(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    val bluWebView : BluWebView get() = binding.bluWebView
    //endregion

    //region ========== CONFIGURE BLU SERVICES =========
    /*
     * @param companyCode pass your assigned company_code here
     * @param username pass your user's blu id here
     * @param deviceId your user's device id
     * @param lang pass in the language you wanted to use
     */
    @JvmOverloads
    fun openBluAuth(companyCode: String, username: String, deviceId: String, lang: String? = "id") {
        // Like the other open* entry points, this only forwards to the web view. @JvmOverloads
        // gives Java callers overloads without the trailing defaults, with lang defaulting to
        // "id".
        binding.bluWebView.openAuthWebView(companyCode, username, deviceId, lang)
    }

    /*
     * @param companyCode pass your assigned company_code here
     * @param username pass your user's blu id here
     * @param deviceId your user's device id
     * @param lang pass in the language you wanted to use
     */
    @JvmOverloads
    fun openBluTopUp(companyCode: String, username: String, deviceId: String, lang: String? = "id") {
        binding.bluWebView.openTopUpWebView(companyCode, username, deviceId, lang)
    }

    /*
     * @param companyCode pass your assigned company_code here
     * @param username pass your user's blu id here
     * @param deviceId your user's device id
     * @param challenge pass the challenge that from direct debit service here, make sure it is NULL-safe
     * @param challengeId pass the challenge id that from direct debit service here, make sure it is NULL-safe
     * @param email pass your user's registered email here
     * @param homepageUrl pass your website url you want it to show here
     * @param tncConsents pass your user's subscribed term and conditions stringified here
     * @param partnerLinkageId pass your user's primary key in your system here
     * @param lang pass in the language you wanted to use
     */
    @JvmOverloads
    fun openBluLinkage(
        companyCode: String,
        username: String,
        deviceId: String,
        challenge: String,
        challengeId: String,
        email: String? = "",
        homepageUrl: String? = null,
        tncConsents: String? = null,
        partnerLinkageId: String? = null,
        lang: String? = "id"
    ) {
        binding.bluWebView.openBluLinkage(
            companyCode,
            username,
            deviceId,
            challenge,
            challengeId,
            email,
            homepageUrl,
            tncConsents,
            partnerLinkageId,
            lang,
        )
    }

    /*
     * @param companyCode pass your assigned company_code here
     * @param username pass your user's blu id here
     * @param deviceId your user's device id
     * @param token pass your user's token here
     * @param email pass your user's registered email
     * @param homepageUrl pass your website url you want it to show here
     * @param tncConsents pass your user's subscribed term and conditions stringified here
     * @param partnerLinkageId pass your user's primary key in you system here
     * @param isBluInvest determines if the request came from a Blu Invest
     * @param lang pass in the language you wanted to use
     */
    @JvmOverloads
    fun openBluLinkageConfirmation(
        companyCode: String,
        username: String,
        deviceId: String,
        token: String,
        email: String? = "",
        homepageUrl: String? = null,
        tncConsents: String? = null,
        partnerLinkageId: String? = null,
        lang: String? = "id",
        isBluInvest: Boolean = false
    ) {
        binding.bluWebView.openBluLinkageConfirmation(
            companyCode,
            username,
            deviceId,
            token,
            email,
            homepageUrl,
            tncConsents,
            partnerLinkageId,
            lang,
            isBluInvest,
        )
    }

    /*
     * @param companyCode pass your assigned company_code here
     * @param username pass your user's blu id here
     * @param deviceId your user's device id
     * @param billerType pass the biller type here
     * @param partnerReferenceNumber pass your order id here
     * @param lang pass in the language you wanted to use
     */
    @JvmOverloads
    fun openBluBiller(
        companyCode: String,
        username: String,
        deviceId: String,
        billerType: String,
        partnerReferenceNumber: String,
        lang: String? = "id"
    ) {
        // The arguments are passed with partnerReferenceNumber ahead of billerType, the reverse of
        // this method's own parameter order.
        binding.bluWebView.openBluBiller(
            companyCode,
            username,
            deviceId,
            partnerReferenceNumber,
            billerType,
            lang,
        )
    }

    /*
     * @param companyCode pass your assigned company_code here
     * @param username pass your user's blu id here
     * @param deviceId your user's device id
     * @param virtualAccountNumber pass your user's virtual account number when transferring
     * @param amount pass the string value of the amount of your transfer request
     * @param customerAdminFee pass the string value of the amount of your user's admin fee
     * @param partnerReferenceNumber pass your order id here
     * @param billDescription pass your order description here
     * @param thankYouPageUrl pass your thank you url here if needed
     * @param lang pass in the language you wanted to use
     */
    @JvmOverloads
    fun openBluPayment(
        companyCode: String,
        username: String,
        deviceId: String,
        virtualAccountNumber: String,
        partnerReferenceNumber: String,
        amount: String,
        customerAdminFee: String,
        billDescription: String,
        thankYouPageUrl: String,
        lang: String? = "id"
    ) {
        binding.bluWebView.openBluPayment(
            companyCode,
            username,
            deviceId,
            virtualAccountNumber,
            partnerReferenceNumber,
            amount,
            customerAdminFee,
            billDescription,
            thankYouPageUrl,
            lang,
        )
    }

    /*
     * @param companyCode pass your assigned company_code here
     * @param username pass your user's blu id here
     * @param deviceId your user's device id
     * @param partnerReferenceNumber pass your order id here
     * @param qrisCode pass your qris code here
     * @param homepageUrl pass your website url here
     * @param lang pass in the language you wanted to use
     */
    @JvmOverloads
    fun openBluQris(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        qrisCode: String,
        homepageUrl: String,
        lang: String? = "id"
    ) {
        binding.bluWebView.openBluQris(
            companyCode,
            username,
            deviceId,
            partnerReferenceNumber,
            qrisCode,
            homepageUrl,
            lang,
        )
    }

    /*
     * @param companyCode pass your assigned company_code here
     * @param username pass your user's blu id here
     * @param deviceId your user's device id
     * @param partnerReferenceNumber pass your order id here
     * @param lang pass in the language you wanted to use
     */
    @JvmOverloads
    fun openBluTransfer(
        companyCode: String,
        username: String,
        deviceId: String,
        partnerReferenceNumber: String,
        lang: String? = "id",
    ) {
        binding.bluWebView.openBluTransfer(
            companyCode,
            username,
            deviceId,
            partnerReferenceNumber,
            lang,
        )
    }
    //endregion

    override fun checkForLocationPermission() {
        // Reads the host app's declared permissions, so fine location is requested only if the
        // manifest lists it. For example, a manifest with only coarse gives [COARSE]; one that
        // also declares fine gives [COARSE, FINE].
        val isGpsRequired = context.packageManager.getPackageInfo(
            context.packageName, PackageManager.GET_PERMISSIONS
        ).requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)

        var permissions = locationPerms
        if (isGpsRequired) {
            permissions = locationPerms.plus(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // When something is missing, the request goes out under code 1001, and a grant calls this
        // method again through onPermissionAlreadyGranted. On that second pass the else branch
        // starts the location manager and tells the page that geolocation is allowed.
        if (PermissionHelper.isAnyPermissionMissing(context, permissions)) {
            activity?.let {
                PermissionHelper.checkPermissions(it, permissions, this, 1001)
            } ?: fragment?.let {
                PermissionHelper.checkPermissions(it, permissions, this, 1001)
            }
        } else {
            binding.bluWebView.initLocationManager(isGpsRequired)
            binding.bluWebView.onGeoLocationAllowed()
        }
    }

    /**
     * This check reads its arguments, but the replay under code 1005 reads the docType and lang
     * fields, which openCamera stores before calling here.
     */
    private fun checkForCameraPermission(docType: String, lang: String) {
        val permissions = cameraPerms
        if (PermissionHelper.isAnyPermissionMissing(context, permissions)) {
            activity?.let {
                PermissionHelper.checkPermissions(it, permissions, this, 1005)
            } ?: fragment?.let {
                PermissionHelper.checkPermissions(it, permissions, this, 1005)
            }
        } else {
            onCameraPermissionAllowed(docType, lang)
        }
    }

    private fun onCameraPermissionAllowed(docType: String, lang: String) {
        // Swaps which view is visible on the main thread: the web view is hidden and the camera
        // shown. The photo callback wraps the base64 result in a JPEG data URL, sends a
        // cameraCapture event tagged with docType, and then shows the web view again.
        Handler(context.mainLooper).post {
            binding.bluWebView.visibility = GONE
            binding.bluCameraView.visibility = VISIBLE
            binding.bluCameraView.configure(
                docType,
                lang,
                object : BluCameraView.PhotoCallback {
                    override fun onPhotoEncoded(result: String) {
                        BluLog.d("camresult:$result")
                        val script =
                            "var event = new CustomEvent('cameraCapture',{ detail: {image: 'data:image/jpeg;base64,$result', document: '$docType' }});window.dispatchEvent(event);"
                        sendEventScript(script)

                        closeCameraAndReturnToWebView()
                    }
                }
            )
        }
    }

    override fun openCamera(docType: String, lang: String) {
        this.docType = docType
        this.lang = lang
        checkForCameraPermission(docType, lang)
    }

    private fun closeCameraAndReturnToWebView() {
        binding.bluCameraView.visibility = GONE
        binding.bluWebView.visibility = VISIBLE
    }

    private fun insertContacts(name: String?, phone: String?, profilePicture: String?) {
        // A contact without a name or phone is dropped. JSONObject.quote escapes each value into a
        // quoted string literal, so quotes or newlines in contact data cannot break the script.
        if (name == null || phone == null) {
            return
        }
        val script =
            "var event = new CustomEvent('contactChanged',{ detail: {name: ${JSONObject.quote(name)}, phoneNumber: ${JSONObject.quote(phone)}, profilePicture: ${JSONObject.quote(profilePicture)}}});window.dispatchEvent(event);"
        sendEventScript(script)
    }

    private fun onReadContactAllowed() {
        // Picks a phone-number row. The result arrives in handleActivityResult under code 2001,
        // which the host has to forward.
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        activity?.startActivityForResult(intent, 2001) ?: fragment?.startActivityForResult(intent, 2001)
    }

    override fun shareText(message: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_TEXT, message)
        shareIntent.type = "text/plain"
        val activityChooser = Intent.createChooser(shareIntent, null)
        context.startActivity(activityChooser)
    }

    /**
     * The authority must match a FileProvider declared as package name plus ".blu.provider". The
     * read-grant flag lets the receiving app open the content URI. If saving fails, nothing is
     * shared and the page gets no event.
     */
    override fun shareImage(imageData: String, fileName: String) {
        val saveImgFile = saveImage(imageData, fileName)
        if (saveImgFile != null) {
            val authorities = context.packageName + ".blu.provider"
            val imgUri = FileProvider.getUriForFile(context, authorities, saveImgFile)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri)
            shareIntent.type = "image/*"
            context.startActivity(shareIntent)
        }
    }

    private fun saveImage(imageData: String?, fileName: String): File? {
        // Only the JPEG data-URL prefix is stripped. For "data:image/jpeg;base64,AAAA" just "AAAA"
        // is decoded. A bitmap that cannot be decoded returns null before any file is touched.
        val base64Image = imageData?.removePrefix("data:image/jpeg;base64,")
        val imageBytes = Base64.decode(base64Image, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(
            imageBytes,
            0,
            imageBytes.size
        ) ?: return null
        // The name comes from the page, so it is confined to filesDir. A name that resolves
        // outside that directory yields null and no file.
        val img = resolveInside(context.filesDir, fileName) ?: return null
        return try {
            val out = FileOutputStream(img)
            // Re-encodes as JPEG at quality 90 whatever the source size. An OutOfMemoryError here
            // is caught and turned into a null result.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.flush()
            out.close()
            img
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Both paths are canonicalized, so "..", "." and symlinks are resolved before the check. For
     * example, "a.jpg" resolves to base/a.jpg and is accepted; "../x" resolves outside base and
     * gives null; "." resolves to base itself, which lacks the trailing separator, and also gives
     * null.
     */
    private fun resolveInside(baseDir: File, name: String): File? {
        return try {
            val file = File(baseDir, name)
            val basePath = baseDir.canonicalPath
            if (file.canonicalPath.startsWith(basePath + File.separator)) file else null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The arguments are stored first so that code 1004 can replay this call after the grant. From
     * API R onward only read storage is requested; below R, both read and write. The local
     * storagePerms shadows the field.
     */
    override fun openFile(method: String, url: String, headers: String?, fileName: String) {
        this.method = method
        this.fileUrl = url
        this.fileHeaders = headers
        this.fileName = fileName
        val storagePerms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            this.storagePerms
        }

        if (PermissionHelper.isAnyPermissionMissing(context, storagePerms)) {
            activity?.let {
                PermissionHelper.checkPermissions(it, storagePerms, this, 1004)
            } ?: fragment?.let {
                PermissionHelper.checkPermissions(it, storagePerms, this, 1004)
            }
        } else {
            downloadAndOpenFile(method, url, headers, fileName)
        }
    }

    private fun downloadAndOpenFile(method: String, url: String, headers: String?, fileName: String) {
        // Starts on the main dispatcher so the event and intent work run on the UI thread, while
        // downloadFile switches to IO for the network and disk work. The page gets openFileFinish
        // before the viewer chooser opens.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            val file = downloadFile(method, url, headers, fileName)
            if (file != null) {
                sendOpenFileFinishedEvent(true)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.type = "application/pdf"
                // The file is always presented as a PDF through the same provider authority used
                // for sharing.
                intent.data = BluFileProvider.getFileUri(context, context.packageName + ".blu.provider", file)
                context.startActivity(Intent.createChooser(intent, null))
            } else {
                sendOpenFileFinishedEvent(false)
            }
        }
    }

    private fun sendOpenFileFinishedEvent(isSuccess: Boolean) {
        // isSuccess is interpolated inside quotes, so the page receives the string 'true' or
        // 'false', not a boolean.
        val script = "var event = new CustomEvent('openFileFinish',{ detail: {isSuccess: '$isSuccess'}});window.dispatchEvent(event);"
        sendEventScript(script)
    }

    private suspend fun downloadFile(
        method: String,
        url: String,
        headers: String?,
        fileName: String
    ): File? {
        return withContext(Dispatchers.IO) {
            // The target is the app's external Downloads directory, with ".pdf" appended to the
            // page-supplied name. A name that escapes that directory makes file null.
            var file: File? = resolveInside(
                File("${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}"),
                "$fileName.pdf"
            )

            try {
                file?.createNewFile()
                BluLog.d("File created: $file")
            } catch (e : IOException) {
                e.printStackTrace()
            }

            // A null headers string or malformed JSON both become a null headersJson, so the
            // download proceeds without extra headers.
            val headersJson: JSONObject? = try {
                JSONObject(headers)
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            } catch (e: NullPointerException) {
                e.printStackTrace()
                null
            }

            // Any failure, including a null file reaching file!!, is caught, reported to the
            // listener as an ERROR log, and turned into a null result, which the caller reports as
            // isSuccess false.
            try {
                BluNetworkHandler.downloadFile(url, file!!, method, headersJson)
            } catch (e: Exception) {
                e.printStackTrace()
                bluWebViewListener?.bluLog(BluLogType.ERROR, null, e)
                file = null
            }

            file
        }
    }

    private fun setup() {
        // Clears the stored flash state so every new view starts with it unset, then registers
        // this view so the web view's native requests reach the overrides below.
        sharedPreference.remove("BLU_IS_FLASH_ON")
        binding.bluWebView.setInternalWebViewListener(this)
    }

    fun onBackPressed() {
        // When the camera is showing and ready to capture, back closes it and releases the camera.
        // When it is not ready, back restarts the preview and leaves the camera on screen.
        if (binding.bluCameraView.visibility == VISIBLE) {
            if (binding.bluCameraView.readyToCapture) {
                closeCameraAndReturnToWebView()
                binding.bluCameraView.releaseResources()
            } else {
                BluLog.d("readyToCapture: ${binding.bluCameraView.readyToCapture}")
                if (!binding.bluCameraView.readyToCapture) binding.bluCameraView.startPreview()
            }
        } else {
            if (binding.bluWebView.canGoBack()) {
                binding.bluWebView.goBack()
            }
        }
    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        activity = null
        binding.bluCameraView.releaseResources()
    }

    /**
     * With no argument the callback receives Uri.EMPTY, which is how cancelled or empty picks are
     * reported. The callback is cleared after its single answer so a later result cannot reach it.
     */
    private fun triggerFileCallback(uriResults: Uri = Uri.EMPTY) {
        filePathCallback?.apply {
            onReceiveValue(arrayOf(uriResults))
            filePathCallback = null
        }
    }

    //region BluInternalWebViewListener
    override fun checkForOtherPermissions(request: PermissionRequest?) {
        // Maps WebView resources to Android permissions. VIDEO_CAPTURE becomes CAMERA;
        // AUDIO_CAPTURE becomes MODIFY_AUDIO_SETTINGS with RECORD_AUDIO appended. For example,
        // [VIDEO, AUDIO] becomes [CAMERA, MODIFY_AUDIO_SETTINGS, RECORD_AUDIO]. Other resources
        // keep their web resource strings.
        val requestedPermission = request?.resources ?: emptyArray()
        this.lastPermissionRequest = request
        var requestedPermissionsVideoCall = requestedPermission.copyOf()

        requestedPermission.forEach {
            if (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                requestedPermissionsVideoCall[requestedPermissionsVideoCall.indexOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)] = Manifest.permission.CAMERA
            }
            if (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                requestedPermissionsVideoCall[requestedPermissionsVideoCall.indexOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)] = Manifest.permission.MODIFY_AUDIO_SETTINGS
                requestedPermissionsVideoCall = requestedPermissionsVideoCall.plus(Manifest.permission.RECORD_AUDIO)
            }
        }

        // The original WebView request is kept in lastPermissionRequest so that code 1003 can
        // rebuild this mapping and grant it once Android permissions arrive.
        if (PermissionHelper.isAnyPermissionMissing(context, requestedPermissionsVideoCall)) {
            activity?.let {
                PermissionHelper.checkPermissions(it, requestedPermissionsVideoCall, this, 1003)
            } ?: fragment?.let {
                PermissionHelper.checkPermissions(it, requestedPermissionsVideoCall, this, 1003)
            }
        } else {
            binding.bluWebView.onPermissionsRequestedAllowed(request)
        }
    }

    override fun getFileFromGallery(filePathCallback: ValueCallback<Array<Uri>>?) {
        // Opens the document picker filtered to images. The result returns through
        // handleActivityResult under code 2002.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"

        this.filePathCallback = filePathCallback
        activity?.startActivityForResult(intent, 2002) ?: fragment?.startActivityForResult(intent, 2002)
    }

    override fun copyTextToClipboard(text: String) {
        val mClipBoard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val mClipData = ClipData.newPlainText("bluClipboard", text)
        mClipBoard.setPrimaryClip(mClipData)
    }

    override fun reportLatestStatus(status: Int, responseBody: String) {}
    override fun makeVideoCall(sessionId: String, agent: String) {}
    //endregion

    //region PermissionHelper
    override fun onNeedPermission(permission: Array<String>, requestCode: Int) {
        // A host-supplied permission listener takes over the request entirely. Without one, the
        // request goes through the fragment when no activity is set, or through ActivityCompat
        // otherwise. Either way, results must come back through onRequestPermissionsResult.
        permissionListener?.run {
            onPermissionNeeded(permission, requestCode)
        } ?: if (activity == null) fragment?.requestPermissions(permission, requestCode)
        else ActivityCompat.requestPermissions(activity!!, permission, requestCode)
    }

    override fun onPermissionAlreadyGranted(requestCode: Int) {
        // Re-runs the feature tied to each code using the saved arguments. The permission check
        // inside that feature now passes and takes its allowed branch. Codes not listed here do
        // nothing.
        when (requestCode) {
            1001 -> {
                checkForLocationPermission()
            }
            1003 -> {
                checkForOtherPermissions(request = lastPermissionRequest)
            }
            1004 -> {
                openFile(method, fileUrl, fileHeaders, fileName)
            }
            1005 -> {
                checkForCameraPermission(docType, lang)
            }
            1006 -> {
                openContactActivity()
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, permissions: List<String>) {
        // Only location and contacts react to denial. Location tells the page that geolocation was
        // denied. Below API R a denied contacts request still opens the picker, and
        // handleActivityResult then skips the photo because the permission is missing.
        if (requestCode == 1001) {
            binding.bluWebView.onGeoLocationDenied()
        } else if (requestCode == 1006) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                onReadContactAllowed()
            }
        }
    }

    override fun onPermissionPreviouslyDenied(permission: Array<String>, requestCode: Int) {
        // Picks a rationale text per code; codes without their own text, such as 1003, use the
        // default message.
        val message = when (requestCode) {
            1001 -> {
                R.string.location_permission_rationale
            }
            1004 -> {
                R.string.storage_permission_rationale
            }
            1005 -> {
                R.string.camera_permission_rationale
            }
            1006 -> {
                R.string.read_contacts_permission_rationale
            }
            else -> {
                R.string.default_permission_rationale
            }
        }

        // Cancel sends the request down the denied path; OK asks again through onNeedPermission.
        // The dialog is kept in permissionRationaleDialog.
        permissionRationaleDialog = AlertDialog.Builder(context)
            .setMessage(message)
            .setNegativeButton(R.string.blu_cancel) { dialog, _ ->
                dialog?.dismiss()
                onPermissionsDenied(requestCode, permission.toList())
            }
            .setPositiveButton(R.string.blu_ok) { dialog, _ ->
                dialog?.dismiss()
                onNeedPermission(permission, requestCode)
            }
            .create().also { it.show() }
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Splits results by grant status and maps indices back to permission names. Both callbacks
        // can fire for one request: with COARSE granted and FINE denied under 1001, the granted
        // path runs checkForLocationPermission again and the denied path reports geolocation as
        // denied.
        val partition =
            grantResults.withIndex().partition { (_, result) -> result == PackageManager.PERMISSION_GRANTED }

        val granted = partition.first.map { (index, _) -> permissions[index] }
        val denied = partition.second.map { (index, _) -> permissions[index] }

        if (granted.isNotEmpty()) {
            onPermissionAlreadyGranted(requestCode)
        }

        if (denied.isNotEmpty()) {
            onPermissionsDenied(requestCode, denied)
        }
    }
    //endregion

    override fun openContactActivity() {
        // Request code 1006 links this check with its replay in onPermissionAlreadyGranted and the
        // contacts text in the rationale dialog.
        if (PermissionHelper.isAnyPermissionMissing(context, contactPerms)) {
            activity?.let {
                PermissionHelper.checkPermissions(it, contactPerms, this, 1006)
            } ?: fragment?.let {
                PermissionHelper.checkPermissions(it, contactPerms, this, 1006)
            }
        } else {
            onReadContactAllowed()
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without a parent there is nothing to deliver results to, so every code is ignored.
        if (activity == null && fragment == null) return
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            val uri: Uri = data?.data ?: return
            val context: Context? = activity?.applicationContext ?: fragment?.activity?.applicationContext
            // Contact fields are read by the column keys display_name, data1 and photo_thumb_uri
            // from the map that BluContactHelper returns.
            val contact = BluContactHelper.getContact(context, uri)
            val contactName = contact["display_name"]
            val contactPhone = contact["data1"]
            val contactImg = contact["photo_thumb_uri"]
            val contactImgResult: String
            // The photo is loaded only when a thumbnail URI exists and the contacts permission is
            // held. It is re-encoded as JPEG at quality 70 and base64 without line breaks.
            if (contactImg != null && PermissionHelper.isAnyPermissionMissing(this.context, contactPerms).not()) {
                val photoUri: Uri = Uri.parse(contactImg)
                val bitmap = context?.contentResolver?.openInputStream(photoUri)?.use { BitmapFactory.decodeStream(it) }
                val bits = ByteArrayOutputStream()
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 70, bits)
                val contactImgByteArray = bits.toByteArray()
                val byteImg = Base64.encodeToString(contactImgByteArray, Base64.NO_WRAP)

                // The data-URL subtype comes from the MIME type for content URIs, or from the file
                // path's extension for other schemes.
                val extension = context?.run {
                    if (photoUri.scheme == ContentResolver.SCHEME_CONTENT) {
                        MimeTypeMap.getSingleton()
                            .getExtensionFromMimeType(contentResolver.getType(photoUri))!!
                    } else {
                        MimeTypeMap.getFileExtensionFromUrl(
                            Uri.fromFile(File(photoUri.path!!)).toString()
                        )
                    }
                }

                // An empty string stands for "no photo", whether there was no thumbnail, no
                // permission, or a bitmap that failed to decode.
                contactImgResult = if (bitmap == null) "" else "data:image/$extension;base64,$byteImg"
            } else {
                contactImgResult = ""
            }
            // No contactChanged event is sent unless both a name and a phone number are found.
            if (contactName.isNullOrBlank() || contactPhone.isNullOrBlank()) {
                // do nothing because you couldn't find your data from given uri
            } else {
                insertContacts(contactName, contactPhone, contactImgResult)
            }
        } else if (requestCode == 2002) {
            // A cancelled gallery pick still answers the pending callback with an empty Uri.
            if (resultCode != Activity.RESULT_OK) {
                triggerFileCallback()
                return
            }

            // Takes a persistable read/write grant so the chosen URI keeps working after this
            // result. A result without data is answered with an empty Uri.
            data?.data?.let { uri ->
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                triggerFileCallback(uri)
            } ?: run { triggerFileCallback() }
        }
    }
}
