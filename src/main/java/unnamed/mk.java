/*
 * Callback that may create a View from a tag name, parent, context and attributes.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public interface mk {
   View onCreateView(View parent, String name, Context context, AttributeSet attrs);
}
