/*
 * Activity shown as a confirmation dialog for deleting the file paths passed in its EXTRA_PATHS
 * string array. The creation step describes the target using the first path's file name and how
 * many other paths follow. Confirming starts a worker thread. That thread asks the handler to show
 * a progress dialog, runs FileCommander.delete on the paths, sets RESULT_OK or RESULT_UNKNOWN and
 * finishes. Cancelling sets RESULT_CANCELED instead. The wait dialog is dismissed on destroy if
 * still visible.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tellevel.soulmoviepro.R;

import java.io.File;

public class DeleteDialog extends Activity{
    public static final String EXTRA_PATHS = "extra_path";
    public static final int RESULT_UNKNOWN = 2;

    private static final int MSG_SHOW_WAIT = 0;

    private String[] mTargetPaths;
    private Dialog mWaitDialog;
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity, and showWaitDialog runs there rather than on the delete thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_WAIT:
                showWaitDialog(true);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_delete);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_alert);

        // This is null if the extra is missing; the catch blocks below cover that and an empty
        // array.
        mTargetPaths = getIntent().getStringArrayExtra(EXTRA_PATHS);

        String description = null;
        Resources res = getResources();

        try {
            File filePath = new File(mTargetPaths[0]);
            if (mTargetPaths.length == 1) {
                description = String.format(res.getString(R.string.desc_delete),
                        filePath.getName());
            } else if (mTargetPaths.length > 1){
                description = String.format(res.getString(R.string.desc_delete_multi),
                        filePath.getName(), mTargetPaths.length - 1);
            }
        } catch (NullPointerException e) {
            // A missing extra falls back to the single-file text with an empty name.
            description = String.format(res.getString(R.string.desc_delete), "");
        } catch (ArrayIndexOutOfBoundsException e) {
            // An empty array has no first path; description stays null.
        }

        TextView targetName = (TextView)findViewById(R.id.dialog_targetname);
        targetName.setText(description);
    }

    public void onOkClick(View v) {
        Thread deleteThread = new Thread() {
            @Override
            public void run() {
                // Posted instead of called directly so the progress dialog is created on the
                // handler's thread, not this worker thread.
                mHandler.sendEmptyMessage(MSG_SHOW_WAIT);
                FileCommander commander = new FileCommander(DeleteDialog.this, mTargetPaths);
                if (commander.delete()) {
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_UNKNOWN);
                }

                finish();
            }
        };
        deleteThread.start();
    }

    public void onCancelClick(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }

        super.onDestroy();
    }

    private void showWaitDialog(boolean bShow) {
        if (bShow) {
            boolean isShow = false;
            if (mWaitDialog != null)
                isShow = mWaitDialog.isShowing();

            // Skips creating a second progress dialog while one is already showing.
            if (!isShow) {
                mWaitDialog = ProgressDialog.show(this, null,
                        getResources().getString(R.string.wait), true, true);
                // The dialog is made non-cancelable after showing, so the back key cannot dismiss
                // it during deletion.
                mWaitDialog.setCancelable(false);
            }
        }
    }
}
