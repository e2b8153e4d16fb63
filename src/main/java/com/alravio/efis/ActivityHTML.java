/*
 * Shows an HTML asset named by intent extras in a full-screen WebView, with an optional closing
 * button underneath. onCreate reads the extras, builds the layout in code, loads the asset and
 * fills its [APPNAME], [APPVERSION] and [VERTICALALIGN] placeholders. The button exists only when
 * a caption extra is given, and clicking it finishes the activity. Without a caption the page can
 * only be left with back.
 */
package com.alravio.efis;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ActivityHTML extends Activity implements View.OnClickListener
{
    Button okButton;
    WebView webView;

    LinearLayout rootLayout;

    /**
     * These fields are filled from the intent extras in onCreate before the layout is built.
     */
    String htmlFile = "";
    String verticalAlign = "";
    String buttonCaption = "";

    @Override
    public void onClick(View v)
    {
        // Only okButton is handled; it closes the page and returns to the caller.
        if (v.equals(okButton))
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs full screen and keeps the screen on, like the other flight-plan screens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Any orientation value other than the four names, including the default "NONE", leaves
        // the orientation to the system.
        if (settings.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_PORTRAIT"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (settings.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_LANDSCAPE"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (settings.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_REVERSE_PORTRAIT"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }else if (settings.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_REVERSE_LANDSCAPE"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }

        Intent intent = getIntent();
        // The intent must carry extras, because getExtras() is used directly each time. HTMLFILE
        // is the asset path passed to AssetManager.open.
        htmlFile = intent.getExtras().getString("com.alravio.aefis.HTMLFILE");
        // If no alignment is given, "top" is substituted into the [VERTICALALIGN] placeholder.
        if (intent.getExtras().getString("com.alravio.aefis.VERTICALALIGN") == null)
                verticalAlign = "top";
        else verticalAlign = intent.getExtras().getString("com.alravio.aefis.VERTICALALIGN");
        buttonCaption = intent.getExtras().getString("com.alravio.aefis.BUTTONOKCAPTION");

        rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        webView = new WebView(this);
        LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0); // width, height
        webViewLayoutParams.weight = 1;
        webView.setLayoutParams(webViewLayoutParams);
        rootLayout.addView(webView);

        // When the caption extra is absent, okButton stays null and the WebView fills the whole
        // screen.
        if (buttonCaption != null)
        {
        okButton = new Button(this);
        okButton.setText(buttonCaption);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        okButton.setLayoutParams(buttonLayoutParams);
        // Setting gravity after setLayoutParams still takes effect, because the button holds this
        // same params object and layout happens later.
        buttonLayoutParams.gravity = Gravity.CENTER;
        rootLayout.addView(okButton);
        okButton.setOnClickListener(this);
        }

        String line = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            AssetManager assetManager = getAssets();
            InputStream in_s = assetManager.open(htmlFile);

            BufferedReader reader = new BufferedReader(new InputStreamReader(in_s, "UTF-8"));
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
            // The reader is closed only after a full read; on an IOException the partial text read
            // so far is still shown.
            reader.close();
        } catch (IOException e)
        {

            e.printStackTrace();
        }
        String html = sb.toString();
        // Unlike ActivityEula, App.initialized is not checked here, so the placeholders always
        // take App's current values.
        html = html.replace("[APPNAME]", App.appLabel);
        html = html.replace("[APPVERSION]", App.versionName + " - " + App.getStatusSuffix());
        html = html.replace("[VERTICALALIGN]", verticalAlign);
        // The page is given as a string, with line breaks already removed by readLine.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

        setContentView(rootLayout);
    }
}
