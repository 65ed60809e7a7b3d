/*
 * Keeps no state of its own. Each scroll event recomputes visibility, thumb offset and thumb size
 * into the shared ScrollBarHolder and drives its state. The bars are shown when either axis can
 * scroll, and the holder returns to state 0 when neither can. Scroll offsets come from the
 * scrolled view, while scroll ranges come from the holder's own recyclerView.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Updates the scroll bar state on recyclerview scroll events.
 */
public final class FastScrollOnScrollListener extends RecyclerView.OnScrollListener {

    public final ScrollBarHolder scrollBar;

    public FastScrollOnScrollListener(final ScrollBarHolder scrollBar) {
        super();
        this.scrollBar = scrollBar;
    }

	@Override
	public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        final ScrollBarHolder holder = scrollBar;

        final int horizontalOffset = recyclerView.computeHorizontalScrollOffset();
        final int verticalOffset = recyclerView.computeVerticalScrollOffset();

		final int minScrollRange = holder.minScrollRange;

        final int height = holder.recyclerView.computeVerticalScrollRange();
		final int verticalTrack = holder.verticalTrack;
		// An axis is visible only when its content range exceeds its track length and the track is
		// at least minScrollRange long.
		holder.verticalVisible = height - verticalTrack > 0 && verticalTrack >= minScrollRange;

        final int width = holder.recyclerView.computeHorizontalScrollRange();
		final int horizontalTrack = holder.horizontalTrack;
		holder.horizontalVisible = width - horizontalTrack > 0 && horizontalTrack >= minScrollRange;

		if (holder.verticalVisible || holder.horizontalVisible) {

			if (holder.verticalVisible) {
				//scroll vertical bar
                holder.verticalThumbOffset = (int) ((verticalOffset + verticalTrack / 2.0F) * verticalTrack / height);
                // Example: a track of 500, a range of 2000 and an offset of 300 give a thumb
                // offset of (300+250)*500/2000 = 137 and a size of min(500, 250000/2000) = 125.
                // The min keeps the size within the track.
                holder.verticalThumbSize = Math.min(verticalTrack, (verticalTrack * verticalTrack) / height);
            }

			if (holder.horizontalVisible) {
				//scroll horizontal bar
                holder.horizontalThumbOffset = (int) ((horizontalOffset + horizontalTrack / 2.0F) * horizontalTrack / width);
                holder.horizontalThumbSize = Math.min(horizontalTrack, (horizontalTrack * horizontalTrack) / width);
            }

			final int state = holder.state;
			// Only states 0 and 1 are moved to 1; any other state is left alone while a bar is
			// visible.
			if (state == 0 || state == 1) {
				holder.setState(1);
			}

		} else if (holder.state != 0) {
			holder.setState(0);
		}

	}
}
