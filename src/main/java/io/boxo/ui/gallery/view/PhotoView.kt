package io.boxo.ui.gallery.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView that zooms by pinch and double tap and pans while zoomed. The image is first fitted
 * by its scale type (see PhotoViewAttacherScaleType), then the zoom is applied on top.
 */
class PhotoView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

  private var fitType: ScaleType = ScaleType.FIT_CENTER
  private val baseMatrix = Matrix()
  private val zoomMatrix = Matrix()
  private val drawMatrix = Matrix()

  /**
   * Read from zoomMatrix alone, so 1 means the size set by the fit type. X suffices because every
   * zoom scales both axes by the same factor.
   */
  private val scale: Float
    get() = FloatArray(9).also { zoomMatrix.getValues(it) }[Matrix.MSCALE_X]

  private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
      // The factor brings the total zoom to the clamped value. For example, scale 3.5 with
      // scaleFactor 1.5 would give 5.25, which clamps to 4, so the factor is 4 / 3.5 ≈ 1.14.
      val factor = (scale * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE) / scale
      zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
      update()
      return true
    }
  })

  private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
      // Zooms in to the middle scale at the tap, and back out from any zoom.
      val target = if (scale < MID_SCALE) MID_SCALE else MIN_SCALE
      // Dividing by the current scale lands exactly on target, pinned at the tap point. For
      // example, from 1 to 2.5 the factor is 2.5, and from 3 back to 1 it is 1/3.
      zoomMatrix.postScale(target / scale, target / scale, e.x, e.y)
      update()
      return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
      zoomMatrix.postTranslate(-dx, -dy)
      update()
      return true
    }
  })

  init {
    // This calls super directly because the override below only records the fit type. The image is
    // always drawn through the matrix.
    super.setScaleType(ScaleType.MATRIX)
  }

  override fun setScaleType(scaleType: ScaleType) {
    fitType = scaleType
    resetMatrix()
  }

  override fun setImageDrawable(drawable: Drawable?) {
    super.setImageDrawable(drawable)
    resetMatrix()
  }

  /**
   * The matrix is refitted only when the frame actually changed size or position.
   */
  override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean =
    super.setFrame(l, t, r, b).also { if (it) resetMatrix() }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    scaleDetector.onTouchEvent(event)
    gestureDetector.onTouchEvent(event)
    // While zoomed the pager must not take the drag for a page swipe.
    parent?.requestDisallowInterceptTouchEvent(scale > MIN_SCALE)
    // Always returns true so the view keeps receiving the whole gesture.
    return true
  }

  private fun resetMatrix() {
    val d = drawable ?: return
    // Without a laid-out size or an intrinsic size nothing can be fitted. setFrame retries once
    // the view has a size.
    if (width == 0 || d.intrinsicWidth <= 0) return
    val src = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
    val dst = RectF(0f, 0f, width.toFloat(), height.toFloat())
    // Every case other than 2, 3 and 4 is fitted centred.
    val fit = when (PhotoViewAttacherScaleType.SCALE_TYPE_CASES[fitType.ordinal]) {
      2 -> Matrix.ScaleToFit.START
      3 -> Matrix.ScaleToFit.END
      4 -> Matrix.ScaleToFit.FILL
      else -> Matrix.ScaleToFit.CENTER
    }
    baseMatrix.setRectToRect(src, dst, fit)
    zoomMatrix.reset()
    update()
  }

  // Keeps the zoomed image over the view: centred when smaller, no gaps at the edges otherwise.
  private fun update() {
    val d = drawable ?: return
    // Back at the smallest zoom the image sits exactly as its scale type fits it.
    if (scale <= MIN_SCALE) zoomMatrix.reset()
    drawMatrix.set(baseMatrix)
    if (scale <= MIN_SCALE) return setImageMatrix(drawMatrix)
    drawMatrix.postConcat(zoomMatrix)
    val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
    drawMatrix.mapRect(rect)
    val dx = shift(rect.left, rect.right, width.toFloat())
    val dy = shift(rect.top, rect.bottom, height.toFloat())
    // The correction is also written back into zoomMatrix, so the next gesture starts from the
    // corrected position.
    zoomMatrix.postTranslate(dx, dy)
    drawMatrix.postTranslate(dx, dy)
    imageMatrix = drawMatrix
  }

  private fun shift(start: Float, end: Float, size: Float): Float = when {
    // Smaller than the view, the image is centred. For example, start 100, end 300 and size 1000
    // gives 300, moving the image to 400..600. Larger, only an edge gap is closed: start 50 gives
    // -50.
    end - start <= size -> (size - (end - start)) / 2 - start
    start > 0 -> -start
    end < size -> size - end
    else -> 0f
  }

  private companion object {
    const val MIN_SCALE = 1f
    const val MID_SCALE = 2.5f
    const val MAX_SCALE = 4f
  }
}
