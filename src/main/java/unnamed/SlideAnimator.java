/*
 * Slides a view along one of three directions, chosen at construction: 0 moves it vertically, 1
 * moves it left and any other value moves it right.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

public final class SlideAnimator extends ColorResolver {
    public final int direction;

    public SlideAnimator(int direction) {
        this.direction = direction;
    }

    @Override
    public final int getDirection() {
        // Turns the construction direction into a code: 0 gives 1, 1 gives 2 and anything else
        // gives 0.
        switch (this.direction) {
            case 0:
                return 1;
            case 1:
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public final ViewPropertyAnimator animateTranslation(View view, int distance) {
        switch (this.direction) {
            case 0:
                return view.animate().translationY(distance);
            case 1:
                return view.animate().translationX(-distance);
            default:
                return view.animate().translationX(distance);
        }
    }

    @Override
    public final int getOuterSize(View view, ViewGroup.MarginLayoutParams params) {
        // Measures the view's extent along the slide axis, counting only the margin on the side it
        // moves toward; for example, width 200 with leftMargin 16 gives 216 for direction 1.
        switch (this.direction) {
            case 0:
                return params.bottomMargin + view.getMeasuredHeight();
            case 1:
                return params.leftMargin + view.getMeasuredWidth();
            default:
                return params.rightMargin + view.getMeasuredWidth();
        }
    }
}
