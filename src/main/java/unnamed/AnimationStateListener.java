/*
 * Listens to animator lifecycle events in one of two kinds, chosen by the constructor used. Kind 0
 * makes a ViewHolder's view visible on start and, unless the animation was cancelled, applies the
 * stored visibility on end. Kind 1 tracks a ViewGroupAnimator: it reports start once for the whole
 * group and counts each child's end, reporting the group's end and clearing its running state only
 * when every animator in its list has ended.
 */
package unnamed;

import android.view.View;

public final class AnimationStateListener extends AnimatorListener {
    public final int kind;
    public final Object target;
    /**
     * For kind 0, the visibility to apply at the end; for kind 1, how many animators have ended so
     * far.
     */
    public int value;
    // Kind 0: set on cancel. Kind 1: set on start.
    public boolean started;

    public AnimationStateListener(ViewGroupAnimator viewGroupAnimator) {
        this.kind = 1;
        this.target = viewGroupAnimator;
        this.started = false;
        this.value = 0;
    }

    public AnimationStateListener(ViewHolder viewHolder, int visibility) {
        this.kind = 0;
        this.target = viewHolder;
        this.value = visibility;
        this.started = false;
    }

    @Override
    public final void onEnd() {
        switch (this.kind) {
            case 0:
                // After a cancel, the final visibility is skipped, so the view stays visible as
                // onStart left it.
                if (!this.started) {
                    ((ViewHolder) this.target).view.setVisibility(this.value);
                    return;
                }
                return;
            default:
                this.value++;
                ViewGroupAnimator viewGroupAnimator = (ViewGroupAnimator) this.target;
                // With three animators, the third onEnd raises value to 3, fires the group end,
                // and resets the count and flag so the group can run again.
                if (this.value == viewGroupAnimator.animators.size()) {
                    AnimationCallback listener = viewGroupAnimator.listener;
                    if (listener != null) {
                        listener.onEnd();
                    }
                    this.value = 0;
                    this.started = false;
                    viewGroupAnimator.running = false;
                    return;
                }
                return;
        }
    }

    @Override // unnamed.AnimatorListener
    public void onCancel() {
        switch (this.kind) {
            case 0:
                this.started = true;
                return;
            default:
                return;
        }
    }

    @Override // unnamed.AnimatorListener
    public final void onStart() {
        switch (this.kind) {
            case 0:
                ((ViewHolder) this.target).view.setVisibility(View.VISIBLE);
                return;
            default:
                // started makes sure the group start is reported once, not once per child
                // animator.
                if (!this.started) {
                    this.started = true;
                    AnimationCallback listener = ((ViewGroupAnimator) this.target).listener;
                    if (listener != null) {
                        listener.onStart();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
