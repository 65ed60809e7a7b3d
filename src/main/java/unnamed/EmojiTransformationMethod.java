/*
 * Wraps another TransformationMethod: its output is then passed through EmojiCompat, and focus
 * changes are forwarded to it. A null delegate is allowed. Text then goes straight to the emoji
 * step and focus changes are ignored.
 */
package unnamed;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

public final class EmojiTransformationMethod implements TransformationMethod {

	public final TransformationMethod mDelegate;

	public EmojiTransformationMethod(final TransformationMethod delegate) {
		mDelegate = delegate;
	}

	@Override
	public CharSequence getTransformation(final CharSequence source, final View view) {
		// In a layout editor preview the text is returned as-is, skipping both the delegate and
		// EmojiCompat.
		if (view.isInEditMode()) {
			return source;
		}

		CharSequence transformation = source;

		// transform using the delegate
		if (mDelegate != null) {
			transformation = mDelegate.getTransformation(transformation, view);
		}

		// if process is successful, delegate text to EmojiCompat
		if (transformation != null && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
			final EmojiCompat emojiCompat = EmojiCompat.get();
			// The whole sequence, from 0 to its length, is processed. Text stays as the delegate
			// left it while the EmojiCompat load is pending or has failed.
			transformation = emojiCompat.process(transformation, 0, transformation.length());
		}

		return transformation;
	}

	@Override
	public void onFocusChanged(final View view, final CharSequence sourceText,
							   final boolean focused, final int direction, final Rect previouslyFocusedRect) {

		// delegate
		if (mDelegate != null) {
			mDelegate.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
		}
	}
}
