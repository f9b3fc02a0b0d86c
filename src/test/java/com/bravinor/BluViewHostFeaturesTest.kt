/*
 * Exercises BluView as the host of its web page under Robolectric. Each test calls the
 * AppJsHandler bridge or the web chrome client directly, answers any runtime permission request
 * through the view's onRequestPermissionsResult, and feeds activity results through
 * handleActivityResult. It then reads what the view sent back to the page from the last JavaScript
 * the view evaluated. Work the view posts runs only when the main looper is idled, which is why
 * most steps are followed by idle. Permission prompts are filtered out of the activities started
 * for a result, so only real pickers are compared.
 */
package com.bravinor

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.bravevo.qrscanner.QrScannerAdapter
import com.bravevo.qrscanner.QrScannerListener
import com.bravinor.util.BluPermissionListener
import com.bravinor.webview.BluWebView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog

/** What a Blu page asks of the host through BluWebView's bridge and chrome client. */
@RunWith(RobolectricTestRunner::class)
class BluViewHostFeaturesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: AppCompatActivity
    private lateinit var bluView: BluView
    private lateinit var page: BluWebView.JsBridge
    private val origin = "https://pages.example"
    private val locationAnswers = mutableListOf<Pair<String?, Boolean>>()
    /**
     * Asks the chrome client for location on behalf of origin and records each answer the callback
     * gets, so tests can see whether the prompt was resolved and how.
     */
    private val askLocation = { chrome().onGeolocationPermissionsShowPrompt(origin) { o, allow, _ -> locationAnswers += o to allow } }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        bluView = BluView(activity)
        activity.setContentView(bluView)
        // Gives the view the activity to request permissions and start activities from; one test
        // passes a fragment instead.
        bluView.setContextParent(activity)
        page = shadowOf(bluView.bluWebView).getJavascriptInterface("AppJsHandler") as BluWebView.JsBridge
        // Runs whatever the view posted while it was being attached, before any test acts.
        idle()
        // FileProvider keeps its roots per authority for the process; each test here has a data dir of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        // Resets the adapter set through BraviNor.addQrScannerAdapter, so a later test sees none
        // added.
        BraviNor.qrScannerAdapter = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun chrome() = shadowOf(bluView.bluWebView).webChromeClient
    private fun <T : View> view(id: Int): T = bluView.requireViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int) = view<View>(id).performClick().also { idle() }
    /**
     * Only the last script the web view evaluated is kept, so each check reads the most recent
     * event sent to the page; it is empty when none has been evaluated.
     */
    private val pageScript get() = shadowOf(bluView.bluWebView).lastEvaluatedJavascript ?: ""
    /**
     * A blank JPEG of the given size, for pictures whose dimensions are checked after the view
     * decodes and saves them.
     */
    private fun jpeg(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
    /**
     * Decodes a Base64 picture taken from a page event and returns its width and height.
     */
    private fun size(base64: String) = Base64.decode(base64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        .let { it.width to it.height }

    /** What the view started for a result, leaving out the permission requests. */
    private fun startedForResult() = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .filter { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()

    /** Answers the activity's last permission request as the user would, as the host forwards it. */
    private fun answerPermissions(grant: Boolean): Int {
        // Reads the last request without consuming it. When grant is true it also grants the
        // permissions in the shadow app, so later checks see them, then reports the same result
        // for every requested permission back to the view.
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        bluView.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        idle()
        // The code is returned so tests can check which feature made the request.
        return request.requestCode
    }

    private fun awaitPageScript(event: String): String {
        // Polls for up to 20 seconds and idles the main looper each round, because the download
        // runs on another thread and its outcome reaches the page through a posted script. On
        // timeout it returns the last script, so the caller's check fails instead of hanging.
        val end = System.currentTimeMillis() + 20_000
        while (!pageScript.contains(event) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        return pageScript
    }

    @Test
    fun ktpPhotoTakenAfterTheCameraPermissionIsCroppedToTheFrame() {
        // The camera permission is not granted yet, so openCamera asks for it first; the camera
        // view shows and the web view hides only once it is granted.
        page.openCamera("ktp", "en")
        idle()
        assertEquals(1005, answerPermissions(grant = true))
        assertEquals(View.VISIBLE to View.GONE, view<View>(R.id.bluCameraView).visibility to bluView.bluWebView.visibility)

        click(R.id.shutterButton)
        // The shutter leaves a processing state visible until the shot is confirmed.
        assertEquals(View.VISIBLE, view<View>(R.id.processingView).visibility)
        click(R.id.confirmButton)

        // The confirmed photo reaches the page as a cameraCapture event carrying a Base64 JPEG
        // data URL and the document type.
        val photo = Regex("cameraCapture',\\{ detail: \\{image: 'data:image/jpeg;base64,([^']+)', document: 'ktp' }").find(pageScript)!!
        // The 1600x1200 picture scaled by 0.7 and turned upright is 840x1120; the camera view fills 320x414 of the
        // 320x470 window, which keeps 840x1119, and the ktp frame (0.86 of the width, 173.5 of 414 px high) 722x469.
        assertEquals(722 to 469, size(photo.groupValues[1]))
        // After confirming, the view swaps back to the web page.
        assertEquals(View.GONE to View.VISIBLE, view<View>(R.id.bluCameraView).visibility to bluView.bluWebView.visibility)
    }

    @Test
    fun eachDocTypeShowsItsTitleHintButtonsAndOptions() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (shown, gone) = View.VISIBLE to View.GONE
        // Each entry lists the title, hint, confirm label, then switch-camera and flash
        // visibility. Only profile shows the lens switch, uses Save and has an empty hint; only
        // ktp shows the flash button.
        val expected = mapOf(
            "faceEnrollment" to listOf("Face Photo", "Place your face inside the frame", "Continue", gone, gone),
            "ktp" to listOf("ID Card (KTP) Photo", "Place your ID card (KTP) inside the frame", "Continue", gone, shown),
            "npwp" to listOf("Tax Card (NPWP) Photo", "Place your tax card (NPWP) inside the frame", "Continue", gone, gone),
            "signature" to listOf("Signature Photo", "Place your signature inside the frame", "Continue", gone, gone),
            "selfieKtp" to listOf("Selfie with ID Card", "Hold your ID card next to your face, both inside the frame", "Continue", gone, gone),
            "profile" to listOf("Profile Photo", "", "Save", shown, gone)
        )
        // The same view is reopened with each type in turn, so each open has to set every label
        // and button, not only those that differ from the type before.
        for ((docType, controls) in expected) {
            page.openCamera(docType, "en")
            idle()
            val switchAndFlash = listOf(view<View>(R.id.switchCameraButton).visibility, view<View>(R.id.flashButton).visibility)
            assertEquals(docType, controls, listOf(text(R.id.titleText), text(R.id.hintText), text(R.id.confirmButton)) + switchAndFlash)
            // Retake is the same for every type.
            assertEquals("Retake", text(R.id.retryButton))
        }
    }

    @Test
    fun retryRestartsThePreviewFlashIsSavedForKtpAndTheLensSwitches() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        page.openCamera("ktp", "en")
        idle()
        // Flash is switched on before the shot, and the ktp camera opened later shows it still
        // selected, so the choice outlives the closed camera.
        click(R.id.flashButton)
        click(R.id.shutterButton)
        // Retry hides the processing state and brings the shutter back.
        click(R.id.retryButton)
        assertEquals(View.GONE to View.VISIBLE, view<View>(R.id.processingView).visibility to view<View>(R.id.shutterButton).visibility)

        page.openCamera("ktp", "en")
        idle()
        assertTrue(view<View>(R.id.flashButton).isSelected)

        page.openCamera("profile", "en")
        idle()
        // For profile, the flash button appears after one lens switch and hides after the second,
        // so it follows the lens as well as the type.
        click(R.id.switchCameraButton)
        assertEquals(View.VISIBLE, view<View>(R.id.flashButton).visibility)
        click(R.id.switchCameraButton)
        assertEquals(View.GONE, view<View>(R.id.flashButton).visibility)
    }

    @Test
    fun backRetakesThenLeavesTheCameraElseGoesBackInTheWebHistory() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        page.openCamera("npwp", "en")
        idle()
        click(R.id.shutterButton)
        // Back during processing retakes the shot: processing hides but the camera stays open.
        bluView.onBackPressed()
        assertEquals(View.GONE to View.VISIBLE, view<View>(R.id.processingView).visibility to view<View>(R.id.bluCameraView).visibility)
        // A second back closes the camera and shows the page again.
        bluView.onBackPressed()
        assertEquals(View.GONE to View.VISIBLE, view<View>(R.id.bluCameraView).visibility to bluView.bluWebView.visibility)

        // With two pages in its history, the web view goes back one page instead.
        listOf("auth", "top-up").forEach { shadowOf(bluView.bluWebView).pushEntryToHistory("https://pages.example/wallet/$it") }
        bluView.onBackPressed()
        assertEquals(1, shadowOf(bluView.bluWebView).goBackInvocations)
    }

    /**
     * Serves one contact row for any query, holding only the columns asked for in the projection,
     * with null for columns it lacks. It serves a 48x48 JPEG for any file opened, and is
     * registered under the contacts authority.
     */
    class ContactsProvider : ContentProvider() {
        private val row = mapOf(
            "display_name" to "Ani", "data1" to "+62 812-0000-0000", "photo_thumb_uri" to "content://com.android.contacts/data/1/photo"
        )

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { addRow(projection!!.map { row[it] }) }
        override fun getType(uri: Uri) = "image/jpeg"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val photo = File(context!!.cacheDir, "photo.jpg")
            // Written fresh into the cache dir each time the file is opened.
            photo.outputStream().use { Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun pickedContactReachesThePageWithItsPhoto() {
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        page.openContactActivity()
        idle()
        // Contacts need READ_CONTACTS first, and the picker starts only after it is granted.
        assertEquals(1006, answerPermissions(grant = true))
        val picker = startedForResult().single()
        // The picker asks for phone entries with request code 2001, the code then fed to
        // handleActivityResult.
        assertEquals(listOf(2001, Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE), listOf(picker.requestCode, picker.intent.action, picker.intent.type))

        // The data URI points at the provider above, from which the view reads the name, number
        // and photo.
        bluView.handleActivityResult(2001, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
        idle()
        // The view's script escapes forward slashes as backslash-slash, so they are restored
        // before the regex runs.
        val event = pageScript.replace("\\/", "/")
        val contact = Regex("'contactChanged',\\{ detail: \\{name: \"Ani\", phoneNumber: \"\\+62 812-0000-0000\", profilePicture: \"data:image/jpg;base64,(.+)\"}}").find(event)!!
        // The thumbnail arrives at its full 48x48.
        assertEquals(48 to 48, size(contact.groupValues[1]))
    }

    @Test
    fun aViewInAFragmentGetsTheContactPhotoAndThePickedImage() {
        // commitNow attaches the fragment at once, so the view can use it as its parent straight
        // away.
        val fragment = Fragment().also { activity.supportFragmentManager.beginTransaction().add(it, "host").commitNow() }
        // A new view whose parent is the fragment; it is never added to the activity's content.
        bluView = BluView(activity).apply { setContextParent(fragment) }
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Granted beforehand, so no prompt stands between the result and the contact read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        bluView.handleActivityResult(2001, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
        idle()
        assertTrue(pageScript.contains("profilePicture: \"data:image\\/jpg;base64,"))

        val files = mutableListOf<List<Uri>?>()
        chrome().onShowFileChooser(bluView.bluWebView, ValueCallback { files += it?.toList() }, null)
        // The document picker is recorded on the activity even though the view's parent is the
        // fragment.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, startedForResult().single().intent.action)
        val image = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        bluView.handleActivityResult(2002, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(listOf(image)), files)
    }

    @Test
    fun pageSharesTextAndImage() {
        // Text is shared through a chooser that wraps an ACTION_SEND intent.
        page.shareText("Pay with Blu")
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "text/plain", "Pay with Blu"), listOf(chooser.action, send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))

        page.shareImage("data:image/jpeg;base64," + Base64.encodeToString(jpeg(30, 20), Base64.NO_WRAP), "receipt.jpg")
        idle()
        val share = shadowOf(activity).nextStartedActivity
        val stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        // The image is written to the app's files dir under the given name and shared by a content
        // URI on the app's FileProvider authority, with read permission granted to the receiver.
        assertEquals(listOf(Intent.ACTION_SEND, "image/*", "content://com.example.stream_mobile.blu.provider/blu_files/receipt.jpg"), listOf(share.action, share.type, stream?.toString()))
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The saved file decodes at the original 30x20.
        assertEquals(30 to 20, BitmapFactory.decodeFile(File(app.filesDir, "receipt.jpg").path).let { it.width to it.height })

        // With invalid image data refused, the text bytes fail to decode, and the view then starts
        // no share.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        page.shareImage("data:image/jpeg;base64," + Base64.encodeToString("not a picture".toByteArray(), Base64.NO_WRAP), "note.jpg")
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * A local HTTP server on a free port. It logs each request's method, path and Authorization
     * header, and answers every request with the given status and a short body.
     */
    private fun pdfServer(status: Int, requests: MutableList<String>) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Authorization")}"
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write("%PDF-1.4 statement".toByteArray()) }
        }
        start()
    }

    @Test
    fun pdfIsDownloadedWithThePageMethodAndHeadersAndOpened() {
        val requests = mutableListOf<String>()
        val server = pdfServer(200, requests)
        try {
            // The headers come as JSON text; the server log shows them sent with the page's own
            // method, POST.
            page.openFile("POST", "http://127.0.0.1:${server.address.port}/statement", "{\"Authorization\":\"Bearer t-1\"}", "statement")
            idle()
            // Saving the file asks for storage permission first, with request code 1004.
            assertEquals(1004, answerPermissions(grant = true))
            // The page learns the outcome from an openFileFinish event whose isSuccess is a quoted
            // string.
            assertTrue(awaitPageScript("openFileFinish").contains("detail: {isSuccess: 'true'}"))
        } finally {
            server.stop(0)
        }
        assertEquals(listOf("POST /statement Bearer t-1"), requests)
        // The name gets a .pdf extension and the file lands in the app's external Downloads dir.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "statement.pdf")
        assertEquals("%PDF-1.4 statement", file.readText())
        // The file is then opened through a chooser that wraps ACTION_VIEW on a FileProvider URI
        // with read permission.
        val view = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_VIEW, "content://com.example.stream_mobile.blu.provider/blu_downloads/statement.pdf"), listOf(view.action, view.dataString))
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun pageGetsTheLocationOnceThePermissionIsGranted() {
        askLocation()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        // Location asks for coarse and fine together, coarse first.
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), asked)
        assertEquals(1001, answerPermissions(grant = true))
        // The grant is passed to the geolocation callback for the same origin.
        assertEquals(listOf(origin to true), locationAnswers)
    }

    /**
     * Records what the chrome client grants. deny does nothing, so a denied request shows as
     * granted still null.
     */
    private class MediaRequest(private val asked: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse("https://pages.example")
        override fun getResources() = asked
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() {}
    }

    @Test
    fun pageCameraAndMicrophoneRequestIsGrantedAfterThePermissions() {
        val request = MediaRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome().onPermissionRequest(request)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        // Video capture maps to CAMERA and audio capture to MODIFY_AUDIO_SETTINGS and
        // RECORD_AUDIO, all asked in one request.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO), asked)
        assertEquals(1003, answerPermissions(grant = true))
        // Once granted, the request gets back exactly the resources the page asked for.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), request.granted)
    }

    @Test
    fun pickedImageGoesToThePageFileInput() {
        val files = mutableListOf<List<Uri>?>()
        // onShowFileChooser returns true, telling the web view the view now owns the callback.
        assertTrue(chrome().onShowFileChooser(bluView.bluWebView, ValueCallback { files += it?.toList() }, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // Images only, through the document picker, with request code 2002.
        assertEquals(listOf(2002, Intent.ACTION_OPEN_DOCUMENT, "image/*"), listOf(chooser.requestCode, chooser.intent.action, chooser.intent.type))

        val image = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        bluView.handleActivityResult(2002, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(listOf(image)), files)
    }

    @Test
    fun pageCopiesTextToTheClipboard() {
        page.copyTextToClipboard("VA 8808 1234")
        idle()
        assertEquals("VA 8808 1234", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun pageBlocksAndAllowsScreenshots() {
        // FLAG_SECURE on the activity's window keeps its content out of screenshots.
        val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        page.preventScreenshot(true)
        idle()
        assertTrue(secure())
        page.preventScreenshot(false)
        idle()
        assertEquals(false, secure())
    }

    @Test
    fun permissionRefusedBeforeShowsItsRationaleOrGoesToThePermissionListener() {
        val pm = shadowOf(app.packageManager)
        // Each permission is marked as refused before, so the view shows a rationale dialog
        // instead of requesting at once.
        listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS).forEach { pm.setShouldShowRequestPermissionRationale(it, true) }
        val rationales = listOf(
            askLocation to R.string.location_permission_rationale,
            { page.openFile("GET", "http://127.0.0.1:9/statement", null, "statement") } to R.string.storage_permission_rationale,
            { page.openCamera("ktp", "en") } to R.string.camera_permission_rationale,
            { page.openContactActivity() } to R.string.read_contacts_permission_rationale,
            { chrome().onPermissionRequest(MediaRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))) } to R.string.default_permission_rationale
        )
        for ((ask, message) in rationales) {
            ask()
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(app.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.dismiss()
        }
        // No dialog was answered, so no permission request has been made yet.
        assertNull(shadowOf(activity).lastRequestedPermission)

        // Asks for location again and clicks one button of the rationale dialog that follows.
        val dialogButton = { button: Int -> askLocation(); idle(); (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick(); idle() }
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // The positive button goes on to the real request, with the location code.
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        // The negative button answers the page's location prompt with false. The prompt after the
        // positive click was never answered, so only one answer is recorded.
        assertEquals(listOf(origin to false), locationAnswers)

        val heard = mutableListOf<Pair<List<String>, Int>>()
        // With a listener set, the view hands it the permissions and code and does not request
        // them itself: the last request made is still the location one.
        bluView.setPermissionListener(object : BluPermissionListener {
            override fun onPermissionNeeded(permissions: Array<String>, requestCode: Int) { heard += permissions.toList() to requestCode }
        })
        chrome().onPermissionRequest(MediaRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)))
        assertEquals(listOf(listOf(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO) to 1003), heard)
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun refusedPermissionsLeaveThePageWithoutTheFeature() {
        askLocation()
        // Refusal answers the page's location prompt with false.
        assertEquals(1001, answerPermissions(grant = false))
        assertEquals(listOf(origin to false), locationAnswers)

        page.openCamera("ktp", "en")
        idle()
        assertEquals(1005, answerPermissions(grant = false))
        // A refused camera permission leaves the camera closed and the page shown.
        assertEquals(View.GONE to View.VISIBLE, view<View>(R.id.bluCameraView).visibility to bluView.bluWebView.visibility)

        page.openContactActivity()
        idle()
        assertEquals(1006, answerPermissions(grant = false))
        // A refused contacts permission starts no picker.
        assertEquals(emptyList<Any>(), startedForResult())
    }

    @Test
    fun failedDownloadAndCancelledGalleryAreReportedToThePage() {
        // Granted beforehand, so the download starts without a prompt and needs no answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val server = pdfServer(404, mutableListOf())
        try {
            page.openFile("GET", "http://127.0.0.1:${server.address.port}/missing", null, "missing")
            // A 404 answer reaches the page as isSuccess 'false', and nothing is opened.
            assertTrue(awaitPageScript("openFileFinish").contains("detail: {isSuccess: 'false'}"))
        } finally {
            server.stop(0)
        }
        assertNull(shadowOf(activity).nextStartedActivity)

        val files = mutableListOf<List<Uri>?>()
        chrome().onShowFileChooser(bluView.bluWebView, ValueCallback { files += it?.toList() }, null)
        // A cancelled pick with no data answers the callback with a one-item list of Uri.EMPTY,
        // not with null.
        bluView.handleActivityResult(2002, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(Uri.EMPTY)), files)
    }

    /**
     * Keeps the options and listener the view passes to startScanning, so the test can fire a
     * result, and records closeScanner.
     */
    private class Scanner : QrScannerAdapter {
        var options: String? = null
        var listener: QrScannerListener? = null
        var closed = false
        override val providerName = "test scanner"
        override fun startScanning(context: android.content.Context, options: String, listener: QrScannerListener) {
            this.options = options
            this.listener = listener
        }
        override fun closeScanner(context: android.content.Context) { closed = true }
        override fun setDebugEnabled(enabled: Boolean) {}
    }

    /**
     * The exact script the view evaluates for a page event: a CustomEvent with the given name and
     * detail, dispatched on window.
     */
    private fun event(name: String, detail: String) = "var event = new CustomEvent('$name',{ detail: {$detail}});window.dispatchEvent(event);"

    @Test
    fun pageScansAQrCodeThroughTheAddedAdapterOnlyAndClosesIt() {
        page.openQrScanner("{}")
        idle()
        // With no adapter added, the page gets a qrScannerError event.
        assertEquals(event("qrScannerError", "message: \"No QR scanner adapter has been added\""), pageScript)

        val scanner = Scanner()
        BraviNor.addQrScannerAdapter(scanner)
        page.openQrScanner("{\"facing\":\"back\"}")
        idle()
        // The page's options JSON reaches the adapter as the same text.
        assertEquals("{\"facing\":\"back\"}", scanner.options)
        scanner.listener!!.qrCodeFound("00020101021126570011ID.CO.QRIS")
        idle()
        // A found code goes to the page as qrCodeFound, with the text quoted and unchanged.
        assertEquals(event("qrCodeFound", "result: \"00020101021126570011ID.CO.QRIS\""), pageScript)
        page.closeScanner()
        idle()
        // closeScanner on the bridge reaches the adapter.
        assertTrue(scanner.closed)
    }
}
