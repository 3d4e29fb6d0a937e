/*
 * Base screen that carries a flag the application reads when the app returns to the foreground,
 * and that owns one reusable progress dialog which callers show and close.
 */
package ald.skb.ui;

import android.app.Activity;
import android.app.ProgressDialog;

public class BaseActivity extends Activity {

    // TycApplication treats a return to the foreground on a screen with flag 9 as a third-party
    // app coming back.
    public int thirdBackFlag;

    private ProgressDialog progressDialog;

    public void showProgressBar(String text, boolean cancelable) {
        // The dialog is built on the first call and reused, so later calls only change its message
        // and whether it can be cancelled.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(text);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public void closeProgressBar() {
        // Does nothing when no dialog was ever created or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
