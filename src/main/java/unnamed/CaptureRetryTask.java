/*
 * Runs 600 ms after DeviceService.startCapture asked for consent: if the consent activity has not
 * come up for this request and no projection arrived meanwhile, it tries again through
 * ProjectionHolder.fallbackStart. A newer request makes it do nothing.
 */
package unnamed;

import android.content.Intent;

import com.cysania.usbdisplay.service.DeviceService;

public final class CaptureRetryTask implements Runnable {
    public final ProjectionHolder holder;
    public final int attempt;
    public final DeviceService service;
    public final Intent intent;

    public CaptureRetryTask(ProjectionHolder holder, int attempt, DeviceService service, Intent intent) {
        this.holder = holder;
        this.attempt = attempt;
        this.service = service;
        this.intent = intent;
    }

    @Override
    public final void run() {
        if (ProjectionHolder.requestCounter.get() == attempt && holder.projection == null
                && !ProjectionHolder.active.get() && ProjectionHolder.sessionId != attempt) {
            ProjectionHolder.fallbackStart(service, intent);
        }
    }
}
