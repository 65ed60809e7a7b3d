/*
 * Detail of a failed layout-1 reply, handed to MessageBus with codes 33 (the command and the
 * status the device returned) and 34 (the command received and the one expected). It is the same
 * pair the other code-33 reports send as a Pair, so both read alike.
 */
package unnamed;

import android.util.Pair;

public final class ErrorDetail extends Pair<Object, Object> {

    public ErrorDetail(Object command, Object detail) {
        super(command, detail);
    }
}
