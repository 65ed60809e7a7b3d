/*
 * The USB session of DeviceService, and the settings the adapter code shares. startSmiDevice
 * writes the settings with put(), builds a session and calls openDevice, which builds the adapter
 * for the device's product id (it does not open the connection; the service does that next).
 * While mirroring, `secondary` holds the session's ScreenEncoder. Built from a TextView, it is
 * instead an emoji helper of a text field.
 */
package unnamed;

import android.content.res.TypedArray;
import android.hardware.usb.UsbDevice;
import android.media.projection.MediaProjection;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.cysania.usbdisplay.MainActivity;
import com.cysania.usbdisplay.SM77X.R;

import java.io.InvalidObjectException;
import java.util.Arrays;
import java.util.HashMap;

public final class AppConfig {
    /**
     * Sink of every MessageBus message; set by startSmiDevice before the session opens.
     */
    public static ServiceCallbacks serviceCallbacks;
    /**
     * True once startSmiDevice has written the settings.
     */
    public static boolean ready;
    /**
     * Turns on the adapter and encoder debug logs.
     */
    public static boolean debugLogging;
    /**
     * Asks the adapter during bring-up whether its VPU decodes H.264.
     */
    public static boolean vpuEnabled;
    /**
     * Lets bring-up switch a USB 3.0 link to full speed; openDevice clears it when the main
     * screen chose USB 2 mode.
     */
    public static boolean usb30Enabled;

    /**
     * Settings by key: 4 multithread flag, 8 phone serial, 16 monitor list, 32 DisplayMode,
     * 33 EncodeFormat, 34 a flag. openDevice applies 32 and 33.
     */
    public static final HashMap<Integer, Object> settings = new HashMap<>();

    public static void put(int key, Object value) {
        settings.put(key, value);
    }

    public static void put(int key, int index, boolean value) {
        settings.put(key, new Object[]{index, value});
    }

    /**
     * The adapter (a BaseSmiAdapter), null until openDevice and after teardown.
     */
    public Object adapter;
    /**
     * The ScreenEncoder while mirroring, else null.
     */
    public Object secondary;

    /**
     * DeviceService passes (10, false); neither value is read by this code.
     */
    public AppConfig(int capacity, boolean shared) {
    }

    /**
     * Builds the adapter for the device's product id: SmiUsbAdapter for 0x770/0x772/0x770A with
     * the bundled firmware version and the ANDROID_ID as serial seed, UsbDisplayDriver for
     * 0x760/0x765/0x768. Returns false for any other product. Then applies the display-mode and
     * encode-format settings; an encode format the adapters cannot stream (YUV, none) throws.
     */
    public boolean openDevice(UsbDevice device, String usbFirmwareVersion, String smiFirmwareVersion, String androidId) throws InvalidObjectException {
        Integer productId = device.getProductId();
        if (Arrays.asList(SmiUsbAdapter.supportedProductIds).contains(productId)) {
            adapter = new SmiUsbAdapter(device, smiFirmwareVersion, androidId);
        } else if (Arrays.asList(UsbDisplayDriver.supportedProductIds).contains(productId)) {
            adapter = new UsbDisplayDriver(device, usbFirmwareVersion);
        } else {
            BaseSmiAdapter.log("Unsupported product " + Integer.toHexString(productId));
            return false;
        }
        Object mode = settings.get(32);
        if (mode != null) {
            BaseSmiAdapter.setResolution((DisplayMode) mode);
        }
        Object format = settings.get(33);
        if (format == EncodeFormat.ENCODE_H264) {
            BaseSmiAdapter.algorithmMode = 3;
        } else if (format == EncodeFormat.ENCODE_JPEG) {
            BaseSmiAdapter.algorithmMode = 2;
        } else {
            throw new InvalidObjectException("Unsupported encode format " + format);
        }
        usb30Enabled = !MainActivity.usb2Mode;
        return true;
    }

    /**
     * Builds the encoder for the projection on this session's adapter, then runs port PnP with
     * the encoder attached: that sizes the encoder to the monitors' mode and sets the adapter's
     * ready flag, which the capture thread waits for.
     */
    public void setProjection(MediaProjection projection) {
        BaseSmiAdapter session = (BaseSmiAdapter) adapter;
        ScreenEncoder encoder = new ScreenEncoder(projection, session, (CodecController) session);
        session.screenEncoder = encoder;
        secondary = encoder;
        session.handlePortPnp();
    }

    /**
     * Called by startCapture before the projection is asked for: the counterpart of the
     * adapter's reset().
     */
    public void startStream(Object unused) {
        BaseSmiAdapter.started = true;
        BaseSmiAdapter.stopRequested = false;
        BaseSmiAdapter.streaming = true;
    }

    /**
     * Drops the capture side and keeps the USB link: stops the encoder and unhooks it from the
     * adapter, whose ready flag then waits for the next encoder.
     */
    public void release() {
        if (secondary instanceof ScreenEncoder) {
            ((ScreenEncoder) secondary).stopEncoding();
        }
        secondary = null;
        if (adapter != null) {
            ((BaseSmiAdapter) adapter).screenEncoder = null;
            ((BaseSmiAdapter) adapter).ready.set(false);
        }
    }

    /**
     * Text-field role (EmojiMultiAutoCompleteTextView): emoji handling of an editable TextView.
     * Emoji are drawn through the view's transformation method (SkippingEmojiHelper), so key listeners and input
     * connections pass through unchanged. The kind is kept as given.
     */
    public SkippingEmojiHelper emojiHelper;
    public int emojiKind;

    public AppConfig(TextView view, int kind) {
        emojiHelper = new SkippingEmojiHelper(view);
        emojiKind = kind;
    }

    /**
     * Applies emojiCompatEnabled from the view's attributes (on unless set false).
     */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray array = emojiHelper.helper.textView.getContext().obtainStyledAttributes(attrs, R.styleable.AppCompatTextView, defStyleAttr, 0);
        boolean enabled = array.getBoolean(R.styleable.AppCompatTextView_emojiCompatEnabled, true);
        array.recycle();
        setEnabled(enabled);
    }

    public KeyListener getKeyListener(KeyListener keyListener) {
        return keyListener;
    }

    public InputConnection onCreateInputConnection(InputConnection connection, EditorInfo outAttrs) {
        return connection;
    }

    public void setEnabled(boolean enabled) {
        emojiHelper.setEnabled(enabled);
    }
}
