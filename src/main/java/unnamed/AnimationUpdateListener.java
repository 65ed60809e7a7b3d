/*
 * On each animation frame, either sets a FadeTarget view's alpha from the animated value, or
 * invalidates the parent of the encoder state's surface.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
  public final int kind;
  public final Object target;

  /**
   * Kind 1 selects the invalidation branch; the View argument is not kept.
   */
  public AnimationUpdateListener(EncoderParams encoderParams, View view) {
    kind = 1;
    target = encoderParams;
  }

  public AnimationUpdateListener(FadeTarget fadeTarget) {
    kind = 0;
    target = fadeTarget;
  }

  @Override // android.animation.ValueAnimator.AnimatorUpdateListener
  public final void onAnimationUpdate(ValueAnimator animator) {
    // Kind 0 expects a Float animated value; any other kind casts its target to EncoderParams,
    // whose state must be an EncoderState.
    switch (kind) {
      case 0:
        FadeTarget fadeTarget = (FadeTarget) target;
        fadeTarget.view.setAlpha(((Float) animator.getAnimatedValue()).floatValue());
        return;
      default:
        EncoderParams encoderParams = (EncoderParams) target;
        EncoderState encoderState = (EncoderState) encoderParams.state;
        ((View) encoderState.surface.getParent()).invalidate();
        return;
    }
  }
}
