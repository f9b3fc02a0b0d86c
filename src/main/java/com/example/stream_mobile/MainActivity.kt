/*
 * Routes method calls arriving from Dart on one MethodChannel to native Android actions: opening
 * SampleActivity, with or without a WelcomeUrlQueryParam built from the call's arguments, reading
 * the automatic time and time zone settings, and opening the system date settings. The handler is
 * registered in onCreate after super.onCreate, so the Flutter engine's messenger exists. Each
 * matched branch answers the call exactly once. Unknown method names get notImplemented.
 */
package com.example.stream_mobile

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.example.stream_mobile.model.WelcomeUrlQueryParam
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val channel = MethodChannel(flutterEngine?.dartExecutor!!.binaryMessenger, "com.example.flutter_kotlin_app/kotlin_app")
        channel.setMethodCallHandler {
            call, result ->
            if (call.method == "openKotlinApp") {
                println("Opening Kotlin App")
                // Arguments must be a map; each key read below is cast with as String, so a
                // missing key or a non-string value throws instead of yielding an empty field.
                val data = call.arguments as Map<String, Any>
                // The home page field is read from the key homePageUrl, whose casing differs from
                // the property name homepageUrl.
                val model = WelcomeUrlQueryParam(
                    companyCode = data["companyCode"] as String,
                    username = data["username"] as String,
                    deviceId = data["deviceId"] as String,
                    challenge = data["challenge"] as String,
                    challengeId = data["challengeId"] as String,
                    email = data["email"] as String,
                    homepageUrl = data["homePageUrl"] as String,
                    partnerLinkageId = data["partnerLinkageId"] as String,
                    tncConsents = data["tncConsents"] as String,
                    lang = data["lang"] as String

                )
                val newActivity = Intent(this, SampleActivity::class.java)
                newActivity.putExtra("bluModel", model)
                startActivity(newActivity)
                // This branch answers null, while openSample answers true.
                result.success(null)
            }else if(call.method == "openSample") {
                val newActivity = Intent(this, SampleActivity::class.java)
                startActivity(newActivity)
                result.success(true)
            }
            else if(call.method == "timeIsAuto"){
                // A missing setting falls back to 0 and counts as off; only the value 1 means
                // automatic time is on.
                val isAutoTime =  Settings.Global.getInt(applicationContext.contentResolver, Settings.Global.AUTO_TIME, 0) == 1
                result.success(isAutoTime)
            }else if(call.method == "timeZoneIsAuto"){
                // Uses the same rule as timeIsAuto: the default is 0, so only a stored value of 1
                // returns true.
                val isAutoZone =  Settings.Global.getInt(applicationContext.contentResolver, Settings.Global.AUTO_TIME_ZONE, 0) == 1
                result.success(isAutoZone)
            }else if(call.method == "openSetting"){
                val intent = Intent(Settings.ACTION_DATE_SETTINGS)
                // Required when starting an activity from a non-activity context
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                applicationContext.startActivity(intent)
                result.success(true)
            }
            else{
                result.notImplemented()
            }
        }
    }
}
