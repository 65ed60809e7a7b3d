/*
 * Stand-in for the system's screen-capture service under Robolectric (which has none): a granted
 * consent (RESULT_OK with data) gives a MediaProjection run by MediaProjectionShadow, which keeps it
 * while it runs.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjectionManager.class)
public class MediaProjectionManagerShadow {
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        MediaProjection projection = Shadow.newInstanceOf(MediaProjection.class);
        MediaProjectionShadow.running.add(Shadow.<MediaProjectionShadow>extract(projection));
        return projection;
    }
}
