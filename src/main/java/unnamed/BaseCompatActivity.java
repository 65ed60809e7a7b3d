/*
 * Activity base of PermissionExplainActivity (the app's ComponentActivity, whose edge-to-edge setup
 * the subclass does itself).
 */
package unnamed;

import androidx.activity.ComponentActivity;

public class BaseCompatActivity extends ComponentActivity {
}
