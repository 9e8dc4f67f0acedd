/*
 * Shows the raw/update notes as plain text in a WebView and returns RESULT_OK when OK is pressed.
 * readUpdateText collects all the bytes before decoding them, so a UTF-8 character split across
 * two reads still decodes correctly.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.tellevel.soulmoviepro.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The what's-new notice that EditPreferences.ShowUpdate starts for a result: the raw/update text,
 * closed by OK.
 */
public class UpdateNotify extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        WebView note = (WebView) findViewById(R.id.webViewEula);
        // The text/plain MIME type makes the WebView show the notes literally instead of rendering
        // them as HTML.
        note.loadDataWithBaseURL(null, readUpdateText(), "text/plain", "utf-8", null);

        Button ok = (Button) findViewById(R.id.btn_accept);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private String readUpdateText() {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = getResources().openRawResource(R.raw.update)) {
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at the end of the resource. Otherwise it returns count bytes, at
            // most 1024, and those are appended.
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
        } catch (IOException e) {
        }
        // If a read fails, whatever bytes were read so far are still decoded, so the notice can
        // come out partial or empty instead of failing.
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }
}
