/*
 * Data-binding adapters let layout XML attributes drive image loading, ConstraintLayout percent
 * width, fades and rotations. The fade and rotation attributes take a Pair of target value and
 * duration in milliseconds. Both return early when the view already holds the target, so rebinding
 * the same value does not restart an animation. The fade reuses the view's own
 * ViewPropertyAnimator, while rotation builds a new ObjectAnimator on each change.
 */
package us.renlavex.feedbacksdk.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.util.Pair
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.BindingAdapter

import us.renlavex.feedbacksdk.util.extension.gone
import us.renlavex.feedbacksdk.util.extension.load
import us.renlavex.feedbacksdk.util.extension.visible

@BindingAdapter("loadImageUrl")
fun ImageView.loadImageUrl(url: String?) {
    // The view's current width and height are passed along; before the first layout pass both are
    // 0.
    load(url, width, height)
}

/**
 * The value is applied only when the layout params are ConstraintLayout ones; under any other
 * parent it is silently ignored.
 */
@BindingAdapter("app:layout_constraintWidth_percent")
fun View.setLayoutConstraintWidthPercent(width: Float) {
    (layoutParams as? ConstraintLayout.LayoutParams)?.matchConstraintPercentWidth = width
}

@BindingAdapter("animatedVisibility")
fun View.setAnimatedVisibility(newVisibility: Pair<Int?, Long>) {
    // A running or pending fade is cancelled first; a cancelled fade-out still ends in GONE.
    animate().cancel()
    // Skip when the view already rests at the target visibility (a shown view fully opaque), so a
    // repeated binding does not restart the fade.
    if (visibility == newVisibility.first && (visibility != View.VISIBLE || alpha == 1f)) return
    // Any target other than VISIBLE or GONE, such as INVISIBLE or null, fades alpha to 0 but never
    // changes visibility, so Pair(INVISIBLE, 300) leaves a VISIBLE view visible at alpha 0.
    val willShow = newVisibility.first == View.VISIBLE
    val willHide = newVisibility.first == View.GONE
    animate()
        .alpha(if (willShow) 1.0f else 0.0f)
        .setDuration(newVisibility.second)
        .setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                // Visibility is set at the start so the fade-in is actually seen.
                if (willShow) visible()
            }

            override fun onAnimationEnd(animation: Animator?) {
                // GONE is applied only after alpha reaches 0, so the fade-out stays visible until
                // it finishes.
                if (willHide) gone()
            }

            override fun onAnimationCancel(animation: Animator?) = Unit
            override fun onAnimationRepeat(animation: Animator?) = Unit
        })
}

@BindingAdapter("animatedRotation")
fun View.setAnimatedRotation(rotationAnimation: Pair<Float, Long>) {
    // Float equality is exact, so a target of 360 on a view at 0 still animates a full turn.
    if (rotation == rotationAnimation.first) return
    ObjectAnimator.ofFloat(this, View.ROTATION, rotationAnimation.first).run {
        duration = rotationAnimation.second
        start()
    }
}
