/*
 * Runs an SDK web view through an account linkage flow and passes this activity's back,
 * activity-result, permission and destroy events on to it. onCreate initializes the SDK, registers
 * this activity as the view's listener and context parent, sets the permission listener, and then
 * starts linkage. If the intent carries a WelcomeUrlQueryParam, its values go straight to the
 * view. Otherwise one main-thread coroutine fetches an OAuth token, uses it to call a signed
 * linkage-status endpoint, and passes the returned challenge to the view. Volley callbacks are
 * wrapped in suspendCoroutine, so those steps run strictly in sequence.
 */
package com.example.stream_mobile

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bravinor.BraviNor
import com.bravinor.log.BluLogType
import com.bravinor.util.BluPermissionListener
import com.bravinor.webview.BluWebView
import com.example.stream_mobile.databinding.ActivitySampleBinding
import com.example.stream_mobile.model.BluModelCheckLinkAgeRequest
import com.example.stream_mobile.model.BluModelCheckLinkAgeResponse
import com.example.stream_mobile.model.WelcomeUrlQueryParam
import com.example.stream_mobile.utils.customJsonEncode
import com.example.stream_mobile.utils.generateRandom11DigitNumber
import com.example.stream_mobile.utils.genTimeStamp
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Because the activity is its own web view listener, every SDK callback below runs on this
 * instance.
 */
class SampleActivity : AppCompatActivity(), BluWebView.IBluWebViewListener{
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivitySampleBinding

    // the partner API's base URL; -Dpartner.api.url points it at another server
    private val partnerApiUrl = System.getProperty("partner.api.url", "https://203.0.113.10:38065")

    /**
     * The SDK view calls this when it needs runtime permissions; it shows a rationale dialog first
     * instead of requesting them right away.
     */
    private val permissionListener = object : BluPermissionListener {
        override fun onPermissionNeeded(permissions: Array<String>, requestCode: Int) {
            createPermissionDialog(permissions, requestCode)
        }
    }

    /**
     * The SDK is initialized, and the view's listener, parent and permission listener are set,
     * before linkage starts, so callbacks and permission requests from that flow reach this
     * activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySampleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        // initialize sdk with app specific param
        BraviNor.initialize(this, BraviNor.ENV_UAT, "YOUR_BLU_APP_ID")

        // set webview listener
        binding.bluView.setWebViewListener(this)

        // set context parent to activity
        binding.bluView.setContextParent(this)

        // set permission listener to handle permission request from this activity
        binding.bluView.setPermissionListener(permissionListener)

        // open blu linkage non-suspended way, with param from welcome url query param
        openBluLinkageNonSuspend()

        // custom back button
        val backButton = findViewById<ImageButton>(R.id.back_button)
        // This goes through the overridden onBackPressed, so the web view handles back; only the
        // close button or onClose finishes the activity.
        backButton.setOnClickListener {
            onBackPressed()
        }

        // close button
        val closeButton = findViewById<ImageButton>(R.id.close_button)
        closeButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Maps SDK log levels onto android Log under one tag, logging a null message as an empty
     * string.
     */
    override fun bluLog(type: BluLogType,message: String?, error: Throwable?) {
        when(type){
            BluLogType.DEBUG -> Log.d("BraviNor",message?:"")
            BluLogType.INFO -> Log.i("BraviNor",message?:"")
            BluLogType.WARNING -> Log.w("BraviNor",message?:"")
            // For ERROR a non-null throwable wins over the message, so (DEBUG, "x", null) logs "x"
            // while (ERROR, "x", e) logs only e.toString().
            BluLogType.ERROR -> Log.e("BraviNor",if(error!=null) "$error" else message?:"")
        }
    }

    /**
     * Closing from inside the SDK ends the activity, and onDestroy then tears the SDK down.
     */
    override fun onClose() {
        finish()
    }

    /**
     * The SDK reports a failed linkage here; the activity stays open and only shows the custom
     * dialog.
     */
    override fun onLinkageFailed() {
        Log.d("BraviNor","linkage failed")
        showCustomDialog()
    }

    override fun bluWebViewDidStartNavigation() {
        Log.d("BraviNor","start nav")
    }

    override fun bluWebViewDidFinishNavigation() {
        Log.d("BraviNor","finish nav")
    }

    override fun bluFailedLoadWebView(error: Throwable?) {
        Log.e("BraviNor","error load webview")
        error?.printStackTrace()
    }

    override fun bluWebViewLoading(progress: Int) {
        Log.d("BraviNor","loading webview $progress")
    }

    override fun bluGenerateSignatureFailed() {
        Log.d("BraviNor","generate signature failed")
    }

    override fun bluIsNeedLinkage() {
        Log.d("BraviNor","need linkage")
    }

    override fun bluIsNeedReloadPartialView() {
        Log.d("BraviNor","need to reload partial view")
    }

    /**
     * super is not called, so system back never finishes the activity directly; the view decides
     * what back means.
     */
    override fun onBackPressed() {
        binding.bluView.onBackPressed()
    }


    // forward activity results to the blu view
    override fun onActivityResult(requestCode: Int, resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // The requestCode passes through unchanged, so the view can match the result to a request
        // it made.
        binding.bluView.handleActivityResult(requestCode,resultCode,data)
    }

    // forward permission results to the blu view
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The requestCode here is the one the SDK handed to onPermissionNeeded and that
        // createPermissionDialog passed to requestPermissions.
        binding.bluView.onRequestPermissionsResult(requestCode,permissions,grantResults)
    }

    override fun onDestroy() {
        // The SDK is torn down before super.onDestroy, and each new activity instance initializes
        // it again in onCreate.
        BraviNor.destroy()
        super.onDestroy()
    }

    private fun createPermissionDialog(permissions:Array<String>,requestCode:Int){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Permission Needed")
            .setMessage("This app needs permission to proceed.")

        // Requests exactly the permissions and requestCode the SDK asked for, so the answer comes
        // back through onRequestPermissionsResult to the view.
        builder.setPositiveButton("Continue") { dialog, _ ->
            requestPermissions(permissions, requestCode)
        }
        // On cancel nothing is requested, so the view receives no permission result for that
        // requestCode.
        builder.setNegativeButton("Cancel") { dialog, _ ->

            // User canceled the dialog
        }
        builder.show()
    }

    override fun onQrisCompleted() {
        Log.d("bravinor","qris page")
    }

    override fun onPaymentCompleted() {
        Log.d("bravinor","onPaymentCompleted page")
    }

    /**
     * The custom layout's button only dismisses the dialog; the activity and the web view stay as
     * they were.
     */
    private fun showCustomDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        val dialogTitle = dialogView.findViewById<View>(R.id.dialogTitle)
        val dialogButton = dialogView.findViewById<Button>(R.id.dialogButton)

        dialogButton.setOnClickListener {
            Log.d("Util", "button pressed")
            dialog.dismiss()
        }

        dialog.show()
    }


    //open blu linkage page, example using suspend
    private suspend fun openBluLinkage(paramBluApi : BluModelCheckLinkAgeResponse?): Unit = suspendCoroutine<Unit> {
        // Resumes with Unit right after handing parameters to the view, so the caller waits only
        // for the call to be made, not for linkage to finish; with a null response nothing is
        // opened and it resumes at once.
        Log.d("coroutine blu","open linkage start")
        if(paramBluApi!=null ) {
            // These fixed user values are the same ones sent to bluCheckLinkAgeStatus by the
            // caller.
            val deviceId = "00000000-0000-0000-0000-000000000000" // userKey
            val mobilePhone = "+6281200000000" // phoneNumber

            val clientId = "900045"
            val tncConsents = "autodebetConsent"
            // Built from the client id, a random 11-digit number and the timestamp stored by the
            // status call, e.g. "900045-12345678901-<timeStamp>".
            val partnerLinkageId = "900045-${generateRandom11DigitNumber()}-${paramBluApi.timeStamp}"
            val email = "bravinor@example.com"
            val homepageUrl = ""
            val lang = "id"

            // Argument order matches the non-suspending call: client id, phone, device id,
            // challenge, challenge id, email, homepage, consents, linkage id, language.
            binding.bluView.openBluLinkage(
                clientId,
                mobilePhone,
                deviceId,
                paramBluApi.challenge,
                paramBluApi.challengeId,

                email,
                homepageUrl,
                tncConsents,
                partnerLinkageId,
                lang
            )
        }
        Log.d("coroutine blu","open linkage start")
        it.resume(Unit)
    }

    private fun openBluLinkageNonSuspend(){
        Log.d("coroutine blu","open linkage start")
        // getParcelableExtra returns null when the "bluModel" extra is absent, which selects the
        // network path below.
        val bluParam = intent.getParcelableExtra<WelcomeUrlQueryParam>("bluModel")
        println("param: $bluParam")
        if(bluParam!=null ) {
            binding.bluView.openBluLinkage(
                "900045",
                bluParam.username,
                bluParam.deviceId,
                bluParam.challenge,
                bluParam.challengeId,

                bluParam.email,
                bluParam.homepageUrl,
                bluParam.tncConsents,
                bluParam.partnerLinkageId,
                bluParam.lang
            )
        } else {
            // no values given: the partner example gets them for its own user and device; its
            // error listeners have logged a failure
            CoroutineScope(Dispatchers.Main).launch {
                // The token must be fetched first, because the status call sends it as a Bearer
                // header and also signs it; any exception from either step ends this coroutine
                // here, before openBluLinkage is reached.
                try {
                    val token = getTokenBlu()
                    openBluLinkage(bluCheckLinkAgeStatus(BluModelCheckLinkAgeRequest("+6281200000000", "00000000-0000-0000-0000-000000000000"), token))
                } catch (e: Exception) {
                }
            }
        }
        Log.d("coroutine blu","open linkage start")
    }

    // generate token for subsequent API call
    private suspend fun getTokenBlu(): String = suspendCoroutine { continuation ->
        Log.d("coroutine blu","Hitting token blu")
        // Client-credentials grant: the header is Basic plus base64 of "id:secret", with NO_WRAP
        // keeping it free of line breaks; it resumes with access_token or with the Volley error.
        val clientId = "YOUR_CLIENT_ID"
        val clientSecret = "YOUR_CLIENT_SECRET"
        val url = "$partnerApiUrl/api/oauth/token"

        val headers = mapOf(
            "Authorization" to "Basic " + Base64.encodeToString(
                "$clientId:$clientSecret".toByteArray(),
                Base64.NO_WRAP
            ),
            "Content-Type" to "application/x-www-form-urlencoded",
        )

        // StringRequest form-encodes what getParams returns as the POST body, giving
        // grant_type=client_credentials.
        val requestBody = mapOf(
            "grant_type" to "client_credentials"
        )

        // Prepare the Request
        val request = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                val accessToken = JSONObject(response).getString("access_token")
                Log.d("bravinor","access token received")
                continuation.resumeWith(Result.success(accessToken))
            },
            Response.ErrorListener { error ->
                Log.e("BraviNor","error get token")
                error.printStackTrace()
                // The VolleyError is rethrown at the suspension point and reaches the caller's
                // try.
                continuation.resumeWithException(error)
            }) {

            override fun getHeaders(): Map<String, String> {
                return headers
            }

            override fun getParams(): Map<String, String> {
                return requestBody
            }
        }

        // Volley request queue
        Volley.newRequestQueue(applicationContext).add(request)
    }

    /**
     * Generates one timestamp and uses it in the signature, in the R-API-Timestamp header and in
     * the returned model, where openBluLinkage later builds partnerLinkageId from it.
     */
    private suspend fun bluCheckLinkAgeStatus(requestModel: BluModelCheckLinkAgeRequest, token: String) : BluModelCheckLinkAgeResponse = suspendCoroutine { continuation ->
        Log.d("coroutine blu","check linkage start")
        val url = "$partnerApiUrl/linkage/status"
        val timeStamp = genTimeStamp()

        // The signature covers this token, this timestamp and the same request map that forms the
        // body, so those header values must stay in step with it.
        val signature = genSignature(token, timeStamp, requestModel)
        try {
            // Add headers
            val header = mapOf(
                "Authorization" to "Bearer $token",
                "Content-Type" to "application/json",
                "R-API-Key" to "YOUR_API_KEY",
                "R-API-Timestamp" to timeStamp,
                "R-API-Signature" to signature,
                "Origin" to ""
            )

            // The body is built from requestModel.toMap() through JSONObject, while genSignature
            // hashes customJsonEncode of the same map rather than this object's text.
            val jsonRequest = JSONObject(requestModel.toMap())

            val jsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, url, jsonRequest,
                Response.Listener<JSONObject> { jsonResponse ->
                    val newResponse = BluModelCheckLinkAgeResponse()
                    println("raw response: $jsonResponse")
                    // getBoolean and getString throw JSONException if any of these fields is
                    // missing.
                    val data = BluModelCheckLinkAgeResponse(
                        linkageStatus = jsonResponse.getBoolean("linkageStatus"),
                        name = jsonResponse.getString("name"),
                        accountNumber = jsonResponse.getString("accountNumber"),
                        partnerCompanyCode = jsonResponse.getString("partnerCompanyCode"),
                        challenge = jsonResponse.getString("challenge"),
                        challengeId = jsonResponse.getString("challengeId"),
                        mobileNumber = jsonResponse.getString("mobileNumber")
                    )
                    // Only linkageStatus, challenge and challengeId are copied onto the returned
                    // model, plus the locally generated timestamp; the other parsed fields are
                    // only printed.
                    newResponse.linkageStatus= data.linkageStatus
                    newResponse.challenge= data.challenge
                    newResponse.challengeId= data.challengeId
                    newResponse.timeStamp= timeStamp
                    println("response data: $data")
                    println("blu response: $newResponse")
                    continuation.resumeWith(Result.success(newResponse))
                },
                Response.ErrorListener { error ->
                    println("Error: $error")
                    continuation.resumeWith(Result.failure(error))
                }) {

                // Each call returns a new mutable copy of the fixed header map.
                override fun getHeaders(): MutableMap<String, String> {
                    return header.toMutableMap()
                }

                // Delegates unchanged to JsonObjectRequest's parsing.
                override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
                    return super.parseNetworkResponse(response)
                }
            }


            // Each status check creates its own request queue.
            val queue = Volley.newRequestQueue(this)

            queue.add(jsonObjectRequest)
        }catch (e : Exception){
            println("Error: $e")
            throw(e)
        }
        // Logged once the request is queued, before any response; the function still suspends
        // until a listener resumes it.
        Log.d("coroutine blu","check linkage done")
    }


    //generate signature
    private fun genSignature(token : String, timeStamp: String, requestModel : BluModelCheckLinkAgeRequest): String{
        //prepare signature param
        val clientSecret = "YOUR_SIGNATURE_SECRET"
        // The method and path match the status URL. The string to sign has the form
        // "POST:/linkage/status:<token>:<hex body hash>:<timestamp>".
        val harcodedPath = "POST:/linkage/status"
        val jsonString = customJsonEncode(requestModel.toMap())
        // SHA-256 gives 32 bytes, so 64 lowercase hex characters; "%02x" formats a negative Byte
        // as unsigned, so -1 becomes "ff".
        val hashedBody = MessageDigest.getInstance("SHA-256").digest(jsonString.toByteArray())
            .joinToString("") {
                    angka -> "%02x".format(angka) // convert from bytes to string
            }
        val stringToSign = "$harcodedPath:$token:$hashedBody:$timeStamp" //string to sign format

        //generate signature from string to sign
        val sha256HMAC = Mac.getInstance("HmacSHA256")
        // The key is the secret's UTF-8 bytes, since toByteArray uses UTF-8 by default.
        val secretKey = SecretKeySpec(clientSecret.toByteArray(), "HmacSHA256")
        sha256HMAC.init(secretKey)

        // HMAC-SHA256 also gives 32 bytes, so the signature header is 64 lowercase hex characters.
        val result: String =
            sha256HMAC.doFinal(stringToSign.toByteArray()).joinToString("") {
                    b -> "%02x".format(b) // convert from bytes to string
            }
        println("signature: $result")
        return result
    }

}
