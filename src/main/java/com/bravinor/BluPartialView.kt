package com.bravinor

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.bravinor.databinding.PartialLayoutBinding
import com.bravinor.webview.BluPartialWebView

/**
 * View to integrate the BLU SDK partial view into your app. This BluPartialView has 2 functionalities:
 * showing the BLU partial web view for a user, and showing the user's simple balance.
 *
 * ### Open BLU partial web view
 * use the [openBluPartialWebView][BluPartialView.openBluPartialWebView] function
 *
 * ### Set listener
 * use [setPartialWebViewListener] to set the listener for BLU web view events
 *
 * ### Show BLU balance
 * use [showBluBalance](companyCode, username, deviceId, lang, backgroundColor, fontColor, fontFamily, fontSize, fontStyle, fontWeight, textAlign, textOverflow, withCurrency, errorMessage)
 *
 * @see BluPartialWebView
 */

class BluPartialView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * attachToParent is true, so the layout is a child of this view from construction on. Every
     * public method can use binding at once.
     */
    private val binding = PartialLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * For open BLU partial web view
     * @param companyCode Company code registered on BLU
     * @param username Username or userId from your app
     * @param deviceId Device identifier
     * @param lang Language for BLU view, defaults to "id"
     */
    @JvmOverloads
    fun openBluPartialWebView(companyCode: String, username: String, deviceId: String, lang: String = "id") {
        // @JvmOverloads gives Java callers a variant without lang, which then uses "id".
        binding.apSdkBluView.loadUserInfoUrl(companyCode, username, deviceId, lang)
    }

    /**
     * Set Partial Web View Listener for BLU
     * @param bluPartialListener Listener of BLU web view
     * @see BluPartialWebView.BluPartialWebViewListener
     */
    fun setPartialWebViewListener(bluPartialListener: BluPartialWebView.BluPartialWebViewListener) {
        // The partial web view and the balance view both load into this same apSdkBluView, so one
        // listener serves both.
        binding.apSdkBluView.setListener(bluPartialListener)
    }

    /**
     * To open BLU simple view balance
     * @param companyCode Company code registered on BLU
     * @param username Username or userId from your app
     * @param deviceId Device identifier
     * @param lang Language for BLU view, defaults to "id"
     * @param backgroundColor Background color customization for BLU simple view balance
     * @param fontColor Font color customization for BLU simple view balance
     * @param fontFamily Font family customization for BLU simple view balance
     * @param fontSize Font size customization for BLU simple view balance
     * @param fontStyle Font style customization
     * @param fontWeight Font weight customization
     * @param textAlign Text alignment customization
     * @param textOverflow Text overflow customization
     * @param withCurrency for currency display
     * @param errorMessage Error message for BLU simple view balance
     */
    @JvmOverloads
    fun showBluBalance(
        companyCode: String,
        username: String, deviceId: String,
        lang: String = "id",
        backgroundColor: String? = null,
        fontColor: String? = null, fontFamily: String? = null,
        fontSize: String? = null, fontStyle: String? = null,
        fontWeight: String? = null, textAlign: String? = null,
        textOverflow: String? = null, withCurrency: Boolean? = null,
        errorMessage: String? = null
    ) {
        // Named arguments are needed because the order differs from this method's order (deviceId
        // comes last). Nulls are passed through unchanged.
        // Java overloads drop only trailing parameters, so setting errorMessage from Java requires
        // every earlier argument.
        binding.apSdkBluView.loadSimpleBalance(
            companyCode = companyCode, username = username, lang = lang,
            backgroundColor = backgroundColor, fontColor = fontColor,
            fontFamily = fontFamily, fontSize = fontSize,
            fontStyle = fontStyle, fontWeight = fontWeight,
            textAlign = textAlign, textOverflow = textOverflow, withCurrency = withCurrency,
            deviceId = deviceId, errorMessage = errorMessage
        )
    }
}
