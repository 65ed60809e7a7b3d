/*
 * Emoji support for text views. instance is the shared instance (null until one is set); the load state
 * tells whether the emoji font metadata has loaded, and process replaces emoji in a text range
 * once it has.
 */
package unnamed;

public class EmojiCompat {
    public static final int LOAD_STATE_LOADING = 0;
    public static final int LOAD_STATE_SUCCEEDED = 1;

    public static volatile EmojiCompat instance;

    public volatile int loadState = LOAD_STATE_LOADING;

    public static EmojiCompat get() {
        EmojiCompat instance = EmojiCompat.instance;
        if (instance == null) {
            throw new IllegalStateException("EmojiCompat is not initialized.");
        }
        return instance;
    }

    public int getLoadState() {
        return loadState;
    }

    /**
     * Nothing in this app loads emoji metadata, so no range is ever replaced and the text comes
     * back as given.
     */
    public CharSequence process(CharSequence text, int start, int end) {
        return text;
    }
}
