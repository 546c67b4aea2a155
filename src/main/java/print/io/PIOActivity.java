/*
 * Works as a launch activity for the SDK: it restores the config, applies an optional slide-in
 * transition and hands off to ActivityLauncher. A result for request code 49153 opens the shopping
 * cart when it is RESULT_OK, and this activity finishes for any result code.
 */
package print.io;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.ActivityLauncher;

public class PIOActivity extends Activity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 49153) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(getApplicationContext(), ActivityShoppingCart.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing cart activity and clears the
                // activities above it instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                
            }
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PIO.getRestoredPIOConfig(this);
        if (PIO.getRestoredPIOConfig(this).isSdkAppearsFromRight()) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        // With no intent there is nothing to launch, so the activity closes.
        if (getIntent() != null) {
            ActivityLauncher.launch(this);
        } else {
            finish();
        }
    }

}
