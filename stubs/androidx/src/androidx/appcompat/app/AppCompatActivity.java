/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity (androidx is not served by the registries
 * here). A plain android.app.Activity that also offers registerForActivityResult: launchers are
 * registered from field initializers (no Context needed), launched through startActivityForResult,
 * and their results come back through onActivityResult, so Robolectric's receiveResult drives them.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import java.util.ArrayList;

public class AppCompatActivity extends Activity {
    private static final int FIRST_REQUEST = 0xA100;
    private final ArrayList<Object[]> resultRegs = new ArrayList<>();

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        final int code = FIRST_REQUEST + resultRegs.size();
        resultRegs.add(new Object[]{contract, callback});
        return new ActivityResultLauncher<I>() {
            @Override public void launch(I input) {
                startActivityForResult(contract.createIntent(AppCompatActivity.this, input), code);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int i = requestCode - FIRST_REQUEST;
        if (i < 0 || i >= resultRegs.size()) { super.onActivityResult(requestCode, resultCode, data); return; }
        ActivityResultContract<Object, Object> c = (ActivityResultContract<Object, Object>) resultRegs.get(i)[0];
        ((ActivityResultCallback<Object>) resultRegs.get(i)[1]).onActivityResult(c.parseResult(resultCode, data));
    }
}
