package com.bravinor.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

/**
 * Shades the camera preview outside the frame the document or face should fill: a card-shaped
 * frame for ktp and npwp, a wider one for signature, an oval for the face types. The frame sits
 * below the title.
 */
class BluFrameView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var documentType = ""
    private var titleBottomPosition = 0
    private val density = resources.displayMetrics.density
    private val shadePaint = Paint().apply { color = Color.argb(153, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 3 * density
    }

    /**
     * The frame as shares of this view's width and height, for cropping a picture of the same
     * field of view.
     */
    val cropPointAndSize: Map<String, Float>
        get() {
            val frame = frameRect()
            return mapOf(
                "pointXRatio" to frame.left / width,
                "pointYRatio" to frame.top / height,
                "widthRatio" to frame.width() / width,
                "heightRatio" to frame.height() / height
            )
        }

    fun setDocumentType(docType: String) {
        documentType = docType
    }

    fun setTitleBottomPosition(position: Int) {
        titleBottomPosition = position
        invalidate()
    }

    private fun isFace() = documentType in listOf("faceEnrollment", "selfieKtp", "profile")

    private fun frameRect(): RectF {
        val frameWidth = width * if (isFace()) 0.7f else 0.86f
        // width / height: an ID card is 85.6 x 54 mm; a face oval is taller than wide
        val aspectRatio = when (documentType) {
            "ktp", "npwp" -> 1.586f
            "signature" -> 2f
            else -> 0.75f
        }
        val frameHeight = frameWidth / aspectRatio
        val left = (width - frameWidth) / 2
        val top = max((height - frameHeight) / 2, titleBottomPosition + 16 * density)
        return RectF(left, top, left + frameWidth, top + frameHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val frame = frameRect()
        val corner = 12 * density
        val framePath = Path().apply {
            if (isFace()) addOval(frame, Path.Direction.CW) else addRoundRect(frame, corner, corner, Path.Direction.CW)
        }
        val shade = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addPath(framePath)
        }
        canvas.drawPath(shade, shadePaint)
        canvas.drawPath(framePath, framePaint)
    }
}
