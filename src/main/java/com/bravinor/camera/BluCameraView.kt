/*
 * Hosts a Fotoapparat camera preview inside a ConstraintLayout and sets it up per document type
 * (lens, titles, hints, flash and overlay frame). It captures and rotates a photo, crops it to the
 * on-screen frame overlay, and returns it as a Base64 JPEG through PhotoCallback. Control starts
 * in configure, which starts the preview. A shutter tap fills capturedBitmap and shows the
 * processing view. Confirm then crops and encodes the photo, while retry restarts the preview. The
 * members share the mutable fotoapparat, docType, lensFacing, capturedBitmap and readyToCapture,
 * and fotoapparat is set only in configure, so configure must run before anything that touches the
 * camera.
 */
package com.bravinor.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import com.bravinor.BraviNor
import com.bravinor.R
import databinding.BluCameraViewBinding
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.result.transformer.scaled
import io.fotoapparat.selector.back
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.front
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.off
import io.fotoapparat.selector.standardRatio
import io.fotoapparat.selector.torch
import io.fotoapparat.selector.wideRatio
import java.io.ByteArrayOutputStream
import java.util.EventListener
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt
import util.BluLogger
import util.BluPreferences

class BluCameraView constructor(
    context: Context, attributeSet: AttributeSet
) : ConstraintLayout(context, attributeSet), EventListener {

    /**
     * Created in configure; each later configure first stops the previous instance through
     * releaseResources and then replaces it.
     */
    private lateinit var fotoapparat: Fotoapparat

    /**
     * Drives lens choice, texts, option buttons, rotation angle and the second crop. It stays null
     * until configure, and both the shutter and confirm handlers dereference it with !!.
     */
    private var docType: String? = null

    /**
     * Holds the rotated photo between a shutter tap and confirm or retry. Both startPreview and
     * releaseResources recycle it and set it to null.
     */
    private var capturedBitmap: Bitmap? = null

    /**
     * startPreview sets this to true and an accepted shutter tap sets it to false, so taps made
     * while a capture is pending are ignored until the preview restarts.
     */
    var readyToCapture = false
        private set

    private var callback: PhotoCallback? = null

    /**
     * lazy needs a () -> CameraConfiguration, and the factory singleton is that function. The
     * configuration is therefore built on its first use, which is a camera switch.
     */
    private val configuration by lazy(CameraConfigFactory.instance)

    private val binding: BluCameraViewBinding =
        BluCameraViewBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Holds LENS_BACK or LENS_FRONT. configure chooses it, onSwitchCameraClicked toggles it, and
     * it is read for flash visibility and the capture rotation angle.
     */
    private var lensFacing = LENS_BACK

    /**
     * Persists the flash on/off choice under BLU_KEY_FLASH_STATUS.
     */
    private val preferences: BluPreferences = BluPreferences.getInstance(context)

    init {
        bindClickListeners()
    }

    /**
     * Shows or hides the hint, the shutter and the document-specific options together.
     * startPreview passes VISIBLE and a finished capture passes GONE.
     */
    private fun setCameraControlVisibility(visibility: Int) {
        binding.apply {
            hintText.visibility = visibility
            shutterButton.visibility = visibility
            setCameraOptionVisibility(visibility)
        }
    }

    /**
     * For "profile", the switch button follows the requested visibility and the flash stays hidden
     * while the front lens is active; for example, VISIBLE with LENS_FRONT gives GONE. For "ktp",
     * the saved flash state is reapplied to the camera as torch or off on every call, which needs
     * fotoapparat to exist. For any other type, both buttons are hidden.
     */
    private fun setCameraOptionVisibility(visibility: Int) {
        when (docType) {
            "profile" -> {
                binding.switchCameraButton.visibility = visibility
                binding.flashButton.visibility =
                    if (visibility == View.VISIBLE && lensFacing == LENS_FRONT) View.GONE else visibility
            }
            "ktp" -> {
                val isFlashOn =
                    preferences.sharedPreferences.getBoolean(BLU_KEY_FLASH_STATUS, false)
                binding.switchCameraButton.visibility = View.GONE
                binding.flashButton.visibility = visibility
                binding.flashButton.isSelected = isFlashOn
                fotoapparat.updateConfiguration(
                    UpdateConfiguration(if (isFlashOn) torch() else off())
                )
            }
            else -> {
                binding.switchCameraButton.visibility = View.GONE
                binding.flashButton.visibility = View.GONE
            }
        }
    }

    private fun setupOverlayFrame(docType: String) {
        binding.run {
            frameView.setDocumentType(docType)
            // The title's y position and height are only known after layout, so a one-shot global
            // layout listener passes the title's bottom edge to the frame.
            titleText.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {

                override fun onGlobalLayout() {
                    frameView.apply {
                        setTitleBottomPosition(titleText.y.roundToInt() + titleText.height)
                    }
                    // Removing the listener here stops it from firing on every later layout pass.
                    titleText.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }

            })
            frameView.invalidate()
        }
    }

    /**
     * Can run before the first configure, because the isInitialized check skips stop() when no
     * camera has been created yet. It is called from configure and when the view is detached.
     */
    fun releaseResources() {
        callback = null
        if (::fotoapparat.isInitialized) {
            fotoapparat.stop()
        }
        capturedBitmap?.recycle()
        capturedBitmap = null
    }

    /**
     * Every button is routed to a companion handler that receives this view. These are only
     * listeners, so no handler runs until a tap occurs.
     */
    fun bindClickListeners() {
        binding.shutterButton.setOnClickListener { onShutterClicked(this, it) }
        binding.switchCameraButton.setOnClickListener { onSwitchCameraClicked(this, it) }
        binding.flashButton.setOnClickListener { onFlashClicked(this, it) }
        binding.retryButton.setOnClickListener { onRetryClicked(this, it) }
        binding.confirmButton.setOnClickListener { onCaptureClicked(this, it) }
    }

    override fun onDetachedFromWindow() {
        releaseResources()
        super.onDetachedFromWindow()
    }

    /**
     * The order of steps matters here. Old resources are released, docType is set, the lens is
     * chosen, and the camera is built and started. Only then can the option setup touch
     * fotoapparat.
     */
    fun configure(docType: String, lang: String, callback: PhotoCallback?) {
        // Reset resources
        releaseResources()
        this.docType = docType

        // For example, "selfieKtp" selects the front lens, while "npwp" or an unknown type selects
        // the back lens.
        lensFacing =
            when (docType) {
                "faceEnrollment", "selfieKtp", "profile" -> LENS_FRONT
                else -> LENS_BACK
            }
        val context = context

        fotoapparat =
            Fotoapparat(
                context = context,
                view = binding.previewCamera,
                lensPosition =
                    if (lensFacing == LENS_FRONT) front() else back()
            )
        // Start Blu camera preview
        startPreview()
        // Config Blu camera
        this.callback = callback
        if (BluLogger.logLevel != BraviNor.ENV_PROD) {
            Log.d(BLU_LOGGER_NAME, "#trackAction setupUi $docType")
        }
        // Switching the locale before the getString calls below makes the titles and hints use the
        // language given in lang. Locale.setDefault changes the default for the whole process.
        val configuration = resources.configuration
        val locale = Locale(lang)
        Locale.setDefault(locale)
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
        // Setup header text
        binding.titleText.apply {
            // Any docType not listed here gets an empty title.
            text = when (docType) {
                "faceEnrollment" -> context.getString(R.string.face_title)
                "ktp" -> context.getString(R.string.ktp_title)
                "npwp" -> context.getString(R.string.npwp_title)
                "signature" -> context.getString(R.string.signature_title)
                "selfieKtp" -> context.getString(R.string.selfie_ktp_title)
                "profile" -> context.getString(R.string.profile_title)
                else -> ""
            }
        }
        // Setup hint text
        binding.hintText.apply {
            // "profile" has no hint entry, so its hint is empty.
            text = when (docType) {
                "ktp" -> context.getString(R.string.ktp_hint)
                "faceEnrollment" -> context.getString(R.string.face_hint)
                "npwp" -> context.getString(R.string.npwp_hint)
                "signature" -> context.getString(R.string.signature_hint)
                "selfieKtp" -> context.getString(R.string.selfie_ktp_hint)
                else -> ""
            }
        }
        // Setup button
        binding.confirmButton.text =
            if (docType == "profile") context.getString(R.string.blu_save) else context.getString(
                R.string.blu_continue
            )
        binding.retryButton.text = context.getString(R.string.blu_camera_retry)

        setCameraOptionVisibility(View.VISIBLE)
        setupOverlayFrame(docType)

        // The flash button shows as selected from the saved preference only for "ktp"; every other
        // type starts it unselected.
        binding.flashButton.apply {
            isSelected =
                if (docType == "ktp") preferences.sharedPreferences.getBoolean(
                    BLU_KEY_FLASH_STATUS,
                    false
                ) else false
        }
    }

    /**
     * Used by configure, by retry, and after a confirm that had no bitmap or no callback. It
     * discards any earlier capture and re-shows the capture controls.
     */
    fun startPreview() {
        fotoapparat.start()
        readyToCapture = true
        capturedBitmap?.recycle()
        capturedBitmap = null
        setCameraControlVisibility(View.VISIBLE)
        binding.processingView.visibility = View.GONE
    }

    /**
     * A function object, so its single instance can be handed to lazy; the private constructor
     * leaves instance as the only way to obtain one.
     */
    private class CameraConfigFactory private constructor() :
        (() -> CameraConfiguration) {

        override fun invoke(): CameraConfiguration {
            // The same selector is used for preview and picture resolution
            val resolution =
                firstAvailable(wideRatio(highestResolution()), standardRatio(highestResolution()))
            return CameraConfiguration(
                previewResolution = resolution,
                pictureResolution = resolution
            )
        }


        companion object {
            val instance = CameraConfigFactory()
        }

    }

    /**
     * Receives the cropped photo as a Base64 JPEG string with no line wraps.
     */
    interface PhotoCallback {
        fun onPhotoEncoded(encodedPhoto: String)
    }

    companion object {

        private const val BLU_LOGGER_NAME = "BraviNorLog"

        private const val BLU_KEY_FLASH_STATUS = "BLU_IS_FLASH_ON"

        private const val LENS_BACK = 1

        private const val LENS_FRONT = 2

        private fun onRetryClicked(cameraView: BluCameraView, view: View) {
            cameraView.startPreview()
        }

        /**
         * Maps the frame view's screen size into bitmap pixels and cuts a centered crop. When the
         * screen is taller (or wider) relative to the bitmap by more than 0.01, the crop grows by
         * that ratio difference, capped at the bitmap's size. Example: window 2000x1000 (h x w),
         * bitmap 1600x1200 and frame 1000x800 give a ratioDiff of about 0.667 and a height of
         * 800+533=1333. The width ratio difference is -0.25, so the width stays at 960. The
         * offsets are then 800-666=134 and 600-480=120.
         */
        private fun onCaptureClicked(cameraView: BluCameraView, view: View) {
            cameraView.capturedBitmap?.apply {
                val docType = cameraView.docType!!
                val centerWidth = width / 2
                val centerHeight = height / 2

                val windowHeight = cameraView.context.resources.displayMetrics.heightPixels
                val windowWidth = cameraView.context.resources.displayMetrics.widthPixels

                val frameHeight = cameraView.binding.frameView.height
                val frameWidth = cameraView.binding.frameView.width

                // Difference between the window's height/width ratio and the bitmap's
                // height/width ratio
                val ratioDiff =
                    (windowHeight.toDouble() / windowWidth) - (height.toDouble() / width)

                // Scale the frame's height from window pixels to bitmap pixels
                var bitmapHeightToCrop = (frameHeight.toDouble() / windowHeight * height).toInt()
                if (BluLogger.logLevel != BraviNor.ENV_PROD) {
                    Log.d(
                        BLU_LOGGER_NAME,
                        "parentH: $windowHeight frameH: $frameHeight bitmapH: $height"
                    )
                }
                // Add extra crop height if the ratio difference is greater than 0.01,
                // limited to the bitmap's height
                if (ratioDiff > 0.01) {
                    bitmapHeightToCrop = min(
                        height,
                        bitmapHeightToCrop + (bitmapHeightToCrop * ratioDiff).toInt()
                    )
                }

                val bitmapWidthRatioDiff =
                    (windowWidth.toDouble() / windowHeight) - (width.toDouble() / height)

                var bitmapWidthToCrop = (frameWidth.toDouble() / windowWidth * width).toInt()
                if (BluLogger.logLevel != BraviNor.ENV_PROD) {
                    Log.d(
                        BLU_LOGGER_NAME,
                        "bitmapWidthToCrop: $bitmapWidthToCrop ratioDiff: $bitmapWidthRatioDiff"
                    )
                }
                // Add extra crop width if the ratio difference is greater than 0.01,
                // limited to the bitmap's width
                if (bitmapWidthRatioDiff > 0.01) {
                    bitmapWidthToCrop = min(
                        width,
                        bitmapWidthToCrop + (bitmapWidthToCrop * bitmapWidthRatioDiff).toInt()
                    )
                }


                val offsetHeight =
                    centerHeight - bitmapHeightToCrop / 2
                val offsetWidth =
                    centerWidth - bitmapWidthToCrop / 2
                var croppedBitmap = Bitmap.createBitmap(
                    this,
                    offsetWidth,
                    offsetHeight,
                    bitmapWidthToCrop,
                    bitmapHeightToCrop
                )
                // These types are cropped a second time, using fractions taken from the frame
                // view's map. For example, a pointXRatio of 0.1 on a 960-pixel crop starts 96
                // pixels in.
                if (docType == "ktp" || docType == "npwp" || docType == "signature") {
                    val ratioPointX =
                        (cameraView.binding.frameView.cropPointAndSize["pointXRatio"] as Number).toFloat()
                    val pointX =
                        (croppedBitmap.width.toFloat() * ratioPointX).roundToInt()
                    val ratioPointY =
                        (cameraView.binding.frameView.cropPointAndSize["pointYRatio"] as Number).toFloat()
                    val pointY =
                        (croppedBitmap.height.toFloat() * ratioPointY).roundToInt()
                    val ratioWidth =
                        (cameraView.binding.frameView.cropPointAndSize["widthRatio"] as Number).toFloat()
                    val pointWidth =
                        (croppedBitmap.width.toFloat() * ratioWidth).roundToInt()
                    val ratioHeight =
                        (cameraView.binding.frameView.cropPointAndSize["heightRatio"] as Number).toFloat()
                    val pointHeight =
                        (croppedBitmap.height.toFloat() * ratioHeight).roundToInt()
                    croppedBitmap = Bitmap.createBitmap(
                        croppedBitmap,
                        pointX,
                        pointY,
                        pointWidth,
                        pointHeight
                    )
                }
                // Encode the cropped bitmap as a Base64 JPEG
                cameraView.callback?.let { callback ->
                    val baos = ByteArrayOutputStream()
                    // The photo is compressed as a JPEG at quality 70 before Base64 encoding.
                    croppedBitmap.compress(
                        Bitmap.CompressFormat.JPEG, 70, baos
                    )
                    val encodedPhoto =
                        Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)

                    callback.onPhotoEncoded(encodedPhoto)
                    // This is a non-local return through the inline let and apply. It skips the
                    // startPreview below, so the preview stays stopped after a successful
                    // hand-off.
                    return
                }
            }

            // Reached only when there is no captured bitmap or no callback, in which case the view
            // goes back to live preview.
            cameraView.run {
                // Reset state
                startPreview()
            }
        }

        /**
         * Switching to the front lens hides and deselects the flash, while switching back shows
         * the flash button again. Either direction reuses the lazily built configuration.
         */
        private fun onSwitchCameraClicked(cameraView: BluCameraView, view: View) {
            if (cameraView.lensFacing == LENS_BACK) {
                cameraView.fotoapparat.switchTo(front(), cameraView.configuration)
                cameraView.binding.flashButton.visibility = View.GONE
                cameraView.binding.flashButton.isSelected = false
                cameraView.lensFacing = LENS_FRONT
            } else {
                cameraView.fotoapparat.switchTo(back(), cameraView.configuration)
                cameraView.binding.flashButton.visibility = View.VISIBLE
                cameraView.lensFacing = LENS_BACK
            }
        }

        /**
         * The selected state is toggled first, and then the new state picks the flash mode. The
         * same choice is saved to preferences, so a later "ktp" configure restores it.
         */
        private fun onFlashClicked(cameraView: BluCameraView, v: View) {
            v.apply {
                isSelected = !v.isSelected
            }
            cameraView.fotoapparat.updateConfiguration(
                UpdateConfiguration(
                    flashMode = if (v.isSelected) cameraView.preferences.run {
                        sharedPreferences.edit {
                            putBoolean(BLU_KEY_FLASH_STATUS, true)
                        }
                        torch()
                    } else cameraView.preferences.run {
                        sharedPreferences.edit {
                            putBoolean(BLU_KEY_FLASH_STATUS, false)
                        }
                        off()
                    }
                )
            )
        }

        /**
         * Ignores taps until startPreview has run, which also blocks repeat taps during a capture.
         * The camera auto-focuses and then takes a picture, which is decoded to a bitmap scaled by
         * 0.7.
         */
        private fun onShutterClicked(cameraView: BluCameraView, view: View) {
            if (!cameraView.readyToCapture) {
                Log.i(
                    BLU_LOGGER_NAME,
                    "Blu Camera is not ready to capture, please make sure `initialize` has been called and camera is not capturing"
                )
                return
            }

            // Capture picture
            val photoResult = cameraView.fotoapparat
                .autoFocus()
                .takePicture()
            cameraView.run {
                readyToCapture = false
                photoResult
                    .toBitmap(scaled(0.7f))
                    .whenAvailable { bitmapPhoto ->
                        fotoapparat.stop()
                        // A null result leaves capturedBitmap null, because startPreview already
                        // cleared it, so a later confirm simply restarts the preview.
                        bitmapPhoto?.apply {
                            // Front-lens captures for the selfie-style types rotate by -90 degrees
                            // and all others by 90. The rotation uses filtering because the last
                            // createBitmap argument is true.
                            val angle =
                                if (docType!! in listOf(
                                        "faceEnrollment", "selfieKtp", "profile"
                                    ) && lensFacing == LENS_FRONT
                                ) -90f else 90f
                            val matrix = Matrix()
                            matrix.postRotate(angle)
                            capturedBitmap = Bitmap.createBitmap(
                                bitmap,
                                0,
                                0,
                                bitmap.width,
                                bitmap.height,
                                matrix,
                                true
                            )
                        }
                        cameraView.setCameraControlVisibility(View.GONE)
                        binding.processingView.visibility = View.VISIBLE
                    }
            }
        }
    }
}
