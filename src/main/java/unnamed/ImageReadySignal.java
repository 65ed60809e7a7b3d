/*
 * Wakes a consumer waiting on the ScreenEncoder's frameSignal semaphore whenever the ImageReader
 * reports a new image, so bursts of frames still yield a single wake-up.
 */
package unnamed;

import android.media.ImageReader;

import java.util.concurrent.Semaphore;

public final class ImageReadySignal implements ImageReader.OnImageAvailableListener
{
  public final ScreenEncoder encoder;

  public ImageReadySignal(ScreenEncoder encoder)
  {
    this.encoder = encoder;
  }

  @Override
  public final void onImageAvailable(ImageReader imageReader)
  {
    // Leaves exactly one permit so waiters see only the latest frame
    Semaphore semaphore = encoder.frameSignal;
    semaphore.drainPermits();
    semaphore.release();
  }
}
