/*
 * Groups several unrelated callbacks behind one class whose opcode picks the behaviour. Seven
 * shared instances carry opcodes 1 to 7, and the RecyclerView constructor gives 27. The two
 * logging callbacks write to the ProfileInstaller tag unless the opcode is 23. Static helpers read
 * a calendar item style from theme attributes and delete text around a collapsed cursor; the
 * deletion happens only when the range touches a GlyphSpan, and it is widened to cover whole
 * spans. Other members build a ComponentImpl from its parameters, fetch package signatures and
 * give no-op or constant answers.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.inputmethod.InputConnection;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

public class CalendarItemStyle implements Callback, Listener, Factory, Observer {
    public static final CalendarItemStyle OP_ONE = new CalendarItemStyle(1);
    public static final CalendarItemStyle OP_TWO = new CalendarItemStyle(2);
    public static final CalendarItemStyle OP_THREE = new CalendarItemStyle(3);
    public static final CalendarItemStyle OP_FOUR = new CalendarItemStyle(4);
    public static final CalendarItemStyle OP_FIVE = new CalendarItemStyle(5);
    public static final CalendarItemStyle OP_SIX = new CalendarItemStyle(6);
    public static final CalendarItemStyle OP_SEVEN = new CalendarItemStyle(7);
    /**
     * Chooses behaviour in logDiagnostic and logResult, where only 23 is treated specially.
     */
    public final int opcode;

    /**
     * The view argument is ignored; only the opcode 27 is set.
     */
    public CalendarItemStyle(RecyclerView view) {
        this.opcode = 27;
    }

    private final void noOp()
    {
        ;
    }

    private final void onEvent(int code, Object data)
    {
        ;
    }

    /**
     * Returns whatever FieldCache.fieldValue holds, cast to Field; a value of any other type
     * throws ClassCastException.
     */
    public static final Field getField() {
        return (Field) FieldCache.fieldValue.getValue();
    }

    public static CalendarItemStyle fromStyle(Context context, int styleResId)
    {
        // A resource id of 0 is rejected before any attribute is read.
        Checks.checkArgument(styleResId != 0, "Cannot create a CalendarItemStyle with a styleResId of 0");
        TypedArray array = context.obtainStyledAttributes(styleResId, Attrs.styleAttrs);
        // The attribute indexes are not in edge order: 0 is left, 2 is top, 1 is right and 3 is
        // bottom.
        int left = array.getDimensionPixelOffset(0, 0);
        int top = array.getDimensionPixelOffset(2, 0);
        int right = array.getDimensionPixelOffset(1, 0);
        int bottom = array.getDimensionPixelOffset(3, 0);
        Rect rect = new Rect(left, top, right, bottom);
        ColorResolver.resolve(context, array, 4);
        ColorResolver.resolve(context, array, 9);
        ColorResolver.resolve(context, array, 7);
        array.getDimensionPixelSize(8, 0);
        ShapeBuilder.builder(context, array.getResourceId(5, 0), array.getResourceId(6, 0), new FixedCornerSize(0.0f)).build();
        // Recycled once every read is done, so the array must not be touched after this.
        array.recycle();
        CalendarItemStyle style = new CalendarItemStyle(11);

        Checks.requireNonNegative(rect.left);
        Checks.requireNonNegative(rect.top);
        Checks.requireNonNegative(rect.right);
        Checks.requireNonNegative(rect.bottom);

        return style;
    }

    /**
     * Returns true only when it deletes text. It returns false and deletes nothing when the
     * editable is null, a length is negative, there is no selection, or the selection is not
     * collapsed. The two lengths count code points when inCodePoints is set, and chars otherwise.
     */
    public static boolean deleteSpannedRange(InputConnection inputConnection, Editable editable, int beforeLength, int afterLength, boolean inCodePoints)
    {
        if(editable == null)
        {
            return false;
        }
        else if(beforeLength >= 0 && afterLength >= 0)
        {
            int start = Selection.getSelectionStart(editable);
            int end = Selection.getSelectionEnd(editable);
            // Selection reports -1 when the editable carries no selection.
            if(start == -1)
            {
                return false;
            }
            else if(end == -1)
            {
                return false;
            }
            else if(start != end)
            {
                return false;
            }
            else
            {
                int spanStart;
                int spanEnd;
                if(inCodePoints)
                {
                    // step back over the given number of code points; -1 on an unpaired surrogate
                    int max = Math.max(beforeLength, 0);
                    int length = editable.length();
                    spanStart = start;
                    findStart:
                    {
                        // The cursor must lie within the text; otherwise spanStart becomes -1 and
                        // the call returns false.
                        if(spanStart >= 0 && length >= spanStart && max >= 0)
                        {
                            invalidStart:
                            while(true)
                            {
                                // pendingLow records that a low surrogate was just passed, so its
                                // high half must come next, and the pair then counts as one code
                                // point. Example: in the text a, emoji pair at 1-2, b, with the
                                // cursor at 3 and beforeLength 1, the walk visits 2 (low) then 1
                                // (high) and ends with spanStart 1.
                                boolean pendingLow = false;
                                while(true)
                                {
                                    if(max == 0)
                                    {
                                        break findStart;
                                    }

                                    --spanStart;
                                    // Running off the front of the text is allowed and clamps to
                                    // 0, unless half of a pair is still pending.
                                    if(spanStart < 0)
                                    {
                                        if(pendingLow)
                                        {
                                            break invalidStart;
                                        }

                                        spanStart = 0;
                                        break findStart;
                                    }

                                    char c = editable.charAt(spanStart);
                                    if(pendingLow)
                                    {
                                        if(!Character.isHighSurrogate(c))
                                        {
                                            break invalidStart;
                                        }

                                        --max;
                                        break;
                                    }

                                    if(!Character.isSurrogate(c))
                                    {
                                        --max;
                                        continue;
                                    }

                                    // A high surrogate met first has no low half after it, so the
                                    // text is malformed and the range is invalid.
                                    if(Character.isHighSurrogate(c))
                                    {
                                        break invalidStart;
                                    }

                                    pendingLow = true;
                                }
                            }
                        }

                        spanStart = -1;
                    }

                    // step forward over the given number of code points; -1 on an unpaired surrogate
                    max = Math.max(afterLength, 0);
                    // spanEnd serves as the length bound while walking, and it stays at the length
                    // if the text ends before the count is used up.
                    spanEnd = editable.length();
                    findEnd:
                    {
                        if(end >= 0 && spanEnd >= end && max >= 0)
                        {
                            invalidEnd:
                            while(true)
                            {
                                boolean pendingHigh = false;
                                while(true)
                                {
                                    // Once the count is used up, the advanced end becomes spanEnd.
                                    if(max == 0)
                                    {
                                        spanEnd = end;
                                        break findEnd;
                                    }

                                    // Reaching the end of the text before the count is used up
                                    // keeps spanEnd at the length, unless a high surrogate is
                                    // still waiting for its low half.
                                    if(end >= spanEnd)
                                    {
                                        if(pendingHigh)
                                        {
                                            break invalidEnd;
                                        }

                                        break findEnd;
                                    }

                                    char c = editable.charAt(end);
                                    if(pendingHigh)
                                    {
                                        if(!Character.isLowSurrogate(c))
                                        {
                                            break invalidEnd;
                                        }

                                        --max;
                                        ++end;
                                        break;
                                    }

                                    if(!Character.isSurrogate(c))
                                    {
                                        --max;
                                        ++end;
                                        continue;
                                    }

                                    // A low surrogate with no high surrogate before it is
                                    // malformed.
                                    if(Character.isLowSurrogate(c))
                                    {
                                        break invalidEnd;
                                    }

                                    ++end;
                                    pendingHigh = true;
                                }
                            }
                        }

                        spanEnd = -1;
                    }

                    if(spanStart == -1 || spanEnd == -1)
                    {
                        return false;
                    }
                }
                else
                {
                    // Char-unit mode clamps instead of failing: with the cursor at 5, beforeLength
                    // 10 and afterLength 3 in a 6-char text, the range is 0 to 6.
                    spanStart = Math.max(start - beforeLength, 0);
                    spanEnd = Math.min(end + afterLength, editable.length());
                }

                // widen the range to cover whole spans, then delete it
                GlyphSpan[] spans = editable.getSpans(spanStart, spanEnd, GlyphSpan.class);
                // With no GlyphSpan overlapping the range, nothing is deleted and false is
                // returned, even when the range is not empty.
                if(spans != null && spans.length > 0)
                {
                    for(GlyphSpan span : spans)
                    {
                        int currentStart = editable.getSpanStart(span);
                        int currentEnd = editable.getSpanEnd(span);
                        // Example: a range of 4 to 5 that touches a span at 2 to 6 widens to 2 to
                        // 6, so the whole span is deleted.
                        spanStart = Math.min(currentStart, spanStart);
                        spanEnd = Math.max(currentEnd, spanEnd);
                    }

                    spanStart = Math.max(spanStart, 0);
                    spanEnd = Math.min(spanEnd, editable.length());
                    inputConnection.beginBatchEdit();
                    editable.delete(spanStart, spanEnd);
                    inputConnection.endBatchEdit();
                    return true;
                }

                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onCheckedChanged(Event event, boolean checked)
    {
        ;
    }

    @Override
    public Component create(ComponentParams params) {
        // All five parameter fields are passed through unchanged.
        return new ComponentImpl(params.context, params.name, params.callback, params.useNoBackupDirectory, params.allowDataLossOnRecovery);
    }

    public Signature[] getSignatures(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when no installed package has that name.
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                .signatures;
    }

    @Override
    public void logDiagnostic() {
        // Opcode 23 silences the diagnostic; every other opcode logs it at debug level.
        switch (this.opcode) {
            case 23:
                return;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");

        }
    }

    @Override
    public void logResult(int code, Object data) {
        switch (this.opcode) {
            case 23:
                return;
            default:
                String tag = "ProfileInstaller";
                String message = "";
                // An unknown code still logs, with an empty message.
                if(code == 1)
                {
                     message = "RESULT_INSTALL_SUCCESS";
                }
                else if(code == 2)
                {
                     message = "RESULT_ALREADY_INSTALLED";
                }
                else if(code == 4)
                {
                     message = "RESULT_NOT_WRITABLE";
                }
                else if(code == 5)
                {
                     message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                }
                else if(code == 10)
                {
                     message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                }
                else if(code == 11)
                {
                     message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                }
                else if(code == 3)
                {
                     message = "RESULT_UNSUPPORTED_ART_VERSION";
                }
                else if(code == 6)
                {
                     message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                }
                else if(code == 7)
                {
                     message = "RESULT_IO_EXCEPTION";
                }
                else if(code == 8)
                {
                     message = "RESULT_PARSE_EXCEPTION";
                }
                else
                {
                     message = "";
                }

                // Codes 6, 7 and 8 log at error level with data cast to Throwable, so for those
                // codes data must be a Throwable or null. All other codes log at debug level.
                if(code != 6 && code != 7 && code != 8)
                {
                    Log.d(tag, message);
                }
                else
                {
                    Log.e(tag, message, (Throwable)data);
                }
        }
    }

    @Override
    public boolean shouldSkip(Event event) {
        // Never skips an event.
        return false;
    }

    public CalendarItemStyle(int opcode) {
        this.opcode = opcode;
    }
}
