/*
 * Implements Callback2 by holding the CallbackTarget given at construction; the initializer
 * argument is ignored.
 */
package unnamed;

import androidx.emoji2.text.EmojiCompatInitializer;

public final class CallbackHolder implements Callback2 {
    public final CallbackTarget target;

    public CallbackHolder(final EmojiCompatInitializer emojiCompatInitializer, final CallbackTarget target) {
        this.target = target;
    }
}
