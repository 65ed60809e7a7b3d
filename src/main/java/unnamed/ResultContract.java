/*
 * Activity-result contract by kind: 0 requests several permissions (String[] -> Map of grants),
 * 1 requests one permission (String -> Boolean), 2 starts an activity for its result
 * (Intent -> CaptureResult).
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Adapts one of three AndroidX activity-result contracts, picked once by kind, behind a single
 * Object-typed contract. createIntent is passed straight through for every kind, while kind 2
 * diverges in two places: it skips the synchronous shortcut and wraps its raw result into a
 * CaptureResult.
 */
public final class ResultContract extends ActivityResultContract<Object, Object> {
    public final int kind;
    private final ActivityResultContract contract;

    public ResultContract(int kind) {
        this.kind = kind;
        // Kinds other than 0 and 1 also use StartActivityForResult, but only kind 2 gets the
        // CaptureResult wrapping in parseResult.
        switch (kind) {
            case 0:
                contract = new ActivityResultContracts.RequestMultiplePermissions();
                break;
            case 1:
                contract = new ActivityResultContracts.RequestPermission();
                break;
            default:
                contract = new ActivityResultContracts.StartActivityForResult();
                break;
        }
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        return contract.createIntent(context, input);
    }

    @Override
    public SynchronousResult<Object> getSynchronousResult(Context context, Object input) {
        // Null always forces the launch; for the permission contracts a non-null answer means
        // everything is already granted, so no dialog appears.
        return kind == 2 ? null : contract.getSynchronousResult(context, input);
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        if (kind == 2) {
            return new CaptureResult(resultCode, intent);
        }
        return contract.parseResult(resultCode, intent);
    }
}
