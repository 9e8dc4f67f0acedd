/*
 * Activity drawn as an untitled, full-width dialog that shows the intent's "description" string
 * extra as its prompt. Its only button closes it without setting a result, so callers see
 * RESULT_CANCELED.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tellevel.soulmoviepro.R;

public class ErrorDialog extends Activity {

	private TextView mPrompt;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_close);
        getWindow().setLayout(
                WindowManager.LayoutParams.FILL_PARENT, 
                WindowManager.LayoutParams.WRAP_CONTENT);

        mPrompt = (TextView) findViewById(R.id.prompt);

        final Button noButton = (Button) findViewById(R.id.cancel);
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // The text comes from the "description" extra of the launching intent.
        String desc = getIntent().getExtras().getString("description");
        mPrompt.setText(desc);
    }
}
