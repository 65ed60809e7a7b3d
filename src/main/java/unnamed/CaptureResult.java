/*
 * The answer of the screen-capture consent screen (result code and data Intent), parcelled so it
 * can travel in the ACTION_START_SCREEN broadcast and on to ScreenRecorder.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class CaptureResult implements Parcelable {
    public final int resultCode;
    public final Intent data;

    public CaptureResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(resultCode);
        parcel.writeParcelable(data, flags);
    }

    public static final Creator<CaptureResult> CREATOR = new Creator<CaptureResult>() {
        @Override
        public CaptureResult createFromParcel(Parcel parcel) {
            return new CaptureResult(parcel.readInt(), parcel.readParcelable(Intent.class.getClassLoader()));
        }

        @Override
        public CaptureResult[] newArray(int size) {
            return new CaptureResult[size];
        }
    };
}
