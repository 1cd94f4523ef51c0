/*
 * Draws one marker of a vertical chain. Depending on IndicatorType it draws a connecting line
 * above the center, below it, both or neither, then an outline around a centered square.
 * IndicatorMode chooses what goes inside: a circle filled with a type-specific paint, or a rounded
 * square with a letter on it. onSizeChanged derives every rectangle and the text size from the
 * view size and caches them in fields that onDraw reads. setType stores the new type and redraws;
 * setLetter and setMode only store their value.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

class RaceLetterView : View {

    /**
     * Each constructor builds the same six paints from color resources, so any change to a color,
     * stroke width or style must be repeated in all three.
     */
    constructor(context: Context?) : super(context) {
        strokePaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorAccent)
            style = Paint.Style.STROKE
            strokeWidth = 4.0f
            isAntiAlias = true
        }
        startPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorDestinationOK)
            style = Paint.Style.FILL
        }
        endPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorDestinationError)
            style = Paint.Style.FILL
        }
        midPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorAccent)
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
        bgPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorDestinationMarkBg)
            style = Paint.Style.FILL
        }
        textPaint = Paint().apply {
            textAlign = Paint.Align.CENTER
            color = ContextCompat.getColor(getContext(), R.color.colorDestinationMarkText)
            isAntiAlias = true
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        strokePaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorAccent)
            style = Paint.Style.STROKE
            strokeWidth = 4.0f
            isAntiAlias = true
        }
        startPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorDestinationOK)
            style = Paint.Style.FILL
        }
        endPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorDestinationError)
            style = Paint.Style.FILL
        }
        midPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorAccent)
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
        bgPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorDestinationMarkBg)
            style = Paint.Style.FILL
        }
        textPaint = Paint().apply {
            textAlign = Paint.Align.CENTER
            color = ContextCompat.getColor(getContext(), R.color.colorDestinationMarkText)
            isAntiAlias = true
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        strokePaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorAccent)
            style = Paint.Style.STROKE
            strokeWidth = 4.0f
            isAntiAlias = true
        }
        startPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorDestinationOK)
            style = Paint.Style.FILL
        }
        endPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorDestinationError)
            style = Paint.Style.FILL
        }
        midPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorAccent)
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
        bgPaint = Paint().apply {
            color = ContextCompat.getColor(getContext(), R.color.colorDestinationMarkBg)
            style = Paint.Style.FILL
        }
        textPaint = Paint().apply {
            textAlign = Paint.Align.CENTER
            color = ContextCompat.getColor(getContext(), R.color.colorDestinationMarkText)
            isAntiAlias = true
        }
    }

    /**
     * After construction only textPaint changes, when onSizeChanged resets its textSize.
     */
    private val strokePaint: Paint
    private val startPaint: Paint
    private val endPaint: Paint
    private val midPaint: Paint
    private val bgPaint: Paint
    private val textPaint: Paint

    /**
     * These defaults hold until the setters run: SINGLE draws neither connecting line, and TEXT
     * mode shows the letter.
     */
    private var indicatorType: IndicatorType = IndicatorType.SINGLE
    private var indicatorMode: IndicatorMode = IndicatorMode.TEXT
    private var letter: String = "А"

    enum class IndicatorType {
        SINGLE,     // Одиночная остановка
        START,      // Начальная остановка
        MIDDLE,     // Промежуточная остановка
        END         // Финальная остановка
    }

    enum class IndicatorMode {
        TEXT,       // Рисуем прямоугольник с закраской. Поверх него рисуем букву
        COLOR       // Рисуем круг полностью разрисованный в цвет взависимости от IndicatorType
    }

    /**
     * These stay null until the first onSizeChanged, and onDraw skips any shape whose rectangle is
     * still null. oval and ovalStroke get equal bounds but are separate objects.
     */
    private var oval: RectF? = null
    private var ovalStroke: RectF? = null
    private var ovalBg: RectF? = null

    /**
     * Integer division makes the halves round down, so a width of 101 gives halfWidth 50.
     */
    private var fullWidth = 0
    private var fullHeight = 0
    private var halfWidth = 0
    private var halfHeight = 0

    fun setType(indicatorType: IndicatorType) {
        this.indicatorType = indicatorType
        invalidate()
    }

    fun setLetter(letter: String) {
        this.letter = letter
    }

    fun setMode(indicatorMode: IndicatorMode) {
        this.indicatorMode = indicatorMode
    }

    /**
     * The inner square has a side of half the width and is centered in the view. For example,
     * w=100 and h=120 give lineQWidth 25, so oval and ovalStroke are (25,35)-(75,85).
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        halfWidth = w / 2
        val lineQWidth = w / 4
        val lineRadiusMargin = halfWidth - lineQWidth
        val lineRadiusMaxX = halfWidth + lineQWidth

        fullWidth = w

        fullHeight = h
        halfHeight = h / 2

        oval = RectF(lineRadiusMargin.toFloat(), (halfHeight - lineQWidth).toFloat(),
                lineRadiusMaxX.toFloat(), (halfHeight + lineQWidth).toFloat())
        ovalStroke = RectF(lineRadiusMargin.toFloat(), (halfHeight - lineQWidth).toFloat(),
                lineRadiusMaxX.toFloat(), (halfHeight + lineQWidth).toFloat())

        // ovalBg is a circle as wide as the view and centered vertically. With 100x120, vMargin is
        // 10, so the bounds are (0,10)-(100,110). When h < w, vMargin is negative and the bounds
        // reach past the top and bottom edges.
        val vMargin = (fullHeight - fullWidth) / 2
        ovalBg = RectF(0.0f, vMargin.toFloat(), fullWidth.toFloat(), (fullHeight - vMargin).toFloat())

        // The letter size follows the square, so a 100-pixel width gives 25 * 1.6 = 40.
        textPaint.textSize = lineQWidth * 1.6f
    }

    /**
     * The layers go in this order: COLOR-mode background, connecting lines, outline, then the fill
     * or the letter. Each later layer paints over the earlier ones.
     */
    override fun onDraw(canvas: Canvas) {
        when (indicatorMode) {
            // The background is drawn only in COLOR mode; in TEXT mode this step draws nothing.
            IndicatorMode.COLOR -> {
                when (indicatorType) {
                    // A middle marker's background fills the whole view, so it joins the markers
                    // above and below it.
                    IndicatorType.MIDDLE -> {
                        canvas.drawRect(0.0f, 0.0f, fullWidth.toFloat(), fullHeight.toFloat(), bgPaint)
                    }
                    // The circle plus the lower-half rectangle gives a background that is round at
                    // the top and square at the bottom. In a 100x120 view the rectangle covers y
                    // 60 to 120. END mirrors this shape with the upper half.
                    IndicatorType.START, IndicatorType.SINGLE -> {
                        if (ovalBg != null) {
                            canvas.drawOval(ovalBg!!, bgPaint)
                            canvas.drawRect(0.0f, halfHeight.toFloat(), fullWidth.toFloat(), fullHeight.toFloat(), bgPaint)
                        }
                    }
                    IndicatorType.END -> {
                        if (ovalBg != null) {
                            canvas.drawOval(ovalBg!!, bgPaint)
                            canvas.drawRect(0.0f, 0.0f, fullWidth.toFloat(), halfHeight.toFloat(), bgPaint)
                        }
                    }
                }
            }
            else -> {}
        }

        // The upper line, from the top edge to the center, is drawn only for MIDDLE and END.
        if (!(indicatorType == IndicatorType.START || indicatorType == IndicatorType.SINGLE))
            canvas.drawLine(halfWidth.toFloat(), 0.0f, halfWidth.toFloat(), halfHeight.toFloat(), strokePaint)
        // The lower line, from the center to the bottom edge, is drawn only for START and MIDDLE.
        if (!(indicatorType == IndicatorType.END || indicatorType == IndicatorType.SINGLE))
            canvas.drawLine(halfWidth.toFloat(), halfHeight.toFloat(), halfWidth.toFloat(), fullHeight.toFloat(), strokePaint)

        // COLOR mode outlines the square as a circle. TEXT mode outlines it as a rounded square
        // whose corner radius is a quarter of its side, for example 12.5 for a side of 50.
        if (ovalStroke != null) {
            if (indicatorMode == IndicatorMode.COLOR) {
                canvas.drawOval(ovalStroke!!, strokePaint)
            } else {
                canvas.drawRoundRect(ovalStroke!!, ovalStroke!!.width() / 4, ovalStroke!!.width() / 4, strokePaint)
            }
        }

        when (indicatorMode) {
            IndicatorMode.COLOR -> {
                // The fill paint depends on the type: MIDDLE uses midPaint, which has stroke
                // style, START and SINGLE use startPaint, and END uses endPaint.
                val colorPaint =
                        when (indicatorType) {
                            IndicatorType.MIDDLE -> {
                                midPaint
                            }
                            IndicatorType.START, IndicatorType.SINGLE -> {
                                startPaint
                            }
                            IndicatorType.END -> {
                                endPaint
                            }
                        }

                if (oval != null) {
                    canvas.drawOval(oval!!, colorPaint)
                }
            }
            IndicatorMode.TEXT -> {
                // The filled rounded square uses the same corner radius as the outline, so both
                // shapes line up under the letter.
                if (oval != null) {
                    canvas.drawRoundRect(oval!!, oval!!.width() / 4, oval!!.width() / 4, bgPaint)
                }

                // Центрируем текст по вертикали относительно базовой линии
                val xPos = width / 2.0f
                // ascent is negative, so with ascent -30 and descent 8 the baseline lands 11
                // pixels below the center. That puts the middle of the glyph box on the center.
                val yPos = height / 2.0f - (textPaint.descent() + textPaint.ascent()) / 2.0f
                canvas.drawText(letter, xPos, yPos, textPaint)
            }
        }
    }
}
