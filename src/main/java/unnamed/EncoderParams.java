/*
 * One small holder with several roles, picked by the constructor's kind. Kind 8 is a keyed
 * hand-off: offer stores a value under a key and wakes waiters, poll waits up to a number of
 * seconds for the key and takes the value out (frames by id, replies by type id). Kind 9 carries
 * encoder options by name; getInt reads one and throws when it is absent. Built with no kind it holds
 * the main screen's ViewPump interceptors or an animation's state.
 */
package unnamed;

import java.io.InvalidObjectException;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class EncoderParams {
    /**
     * Kind 8: values waiting to be taken, by key.
     */
    public ConcurrentHashMap pending;
    /**
     * Kind 9: encoder options, name to Integer.
     */
    public Hashtable options;
    /**
     * ViewPump role (no-arg constructor): the interceptors, in order.
     */
    public List interceptors;
    /**
     * Animation role (AnimationUpdateListener kind 1): the EncoderState whose surface's parent is
     * redrawn on each frame.
     */
    public Object state;

    public EncoderParams() {
    }

    public EncoderParams(int kind) {
        if (kind == 8) {
            pending = new ConcurrentHashMap();
        } else if (kind == 9) {
            options = new Hashtable();
        }
    }

    /**
     * Stores the value (replacing an older one) and wakes every poll; the map never fills, so the
     * timeout is not needed.
     */
    public final void offer(Object key, Object value, long timeout) {
        synchronized (this) {
            pending.put(key, value);
            notifyAll();
        }
    }

    /**
     * Waits up to timeout seconds for the key, then removes and returns its value; null when the
     * time runs out or the thread is interrupted.
     */
    public final Object poll(Object key, long timeout) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeout);
        synchronized (this) {
            Object value;
            while ((value = pending.remove(key)) == null) {
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) {
                    return null;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return value;
        }
    }

    /**
     * The integer option of that name.
     */
    public final int getInt(String key) throws InvalidObjectException {
        Object value = options.get(key);
        if (value == null) {
            throw new InvalidObjectException("no encoder option " + key);
        }
        return (Integer) value;
    }
}
