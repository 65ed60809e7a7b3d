/*
 * Stand-in for the pixels of an ImageReader image under Robolectric (whose images have none): an
 * image gets the frame MediaProjectionShadow last showed in its reader's surface, as one RGBA plane
 * in a direct buffer (pixel stride 4, row stride width*4).
 */
package standin;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class SurfaceImageShadow extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Object image;
    private Image.Plane[] planes;

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (planes == null) {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            final int rowStride = reader.getWidth() * 4;
            ByteBuffer frame = MediaProjectionShadow.frames.get(reader.getSurface());
            final ByteBuffer buffer = frame != null ? frame.duplicate() : MediaProjectionShadow.frame(reader.getWidth(), reader.getHeight());
            planes = new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
        return planes.clone();
    }
}
