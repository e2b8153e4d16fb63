/*
 * Shows either a license page or an about page in a WebView above one button, chosen by the
 * "eulaAlreadyAccepted" flag in the default shared preferences. onCreate reads the flag and builds
 * the layout in code. It loads eula.html or about.html from assets and fills the page's bracketed
 * placeholders before display. onClick on the button stores the flag as true and starts
 * ActivityMain. So the first visit shows eula.html with "I Agree", and every later visit shows
 * about.html with "OK".
 */
package com.alravio.efis;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The activity is its own click listener, and onClick reacts only to agreeButton.
 */
public class ActivityEula extends AppCompatActivity implements View.OnClickListener
{
    Button agreeButton;
    WebView webView;

    LinearLayout rootLayout;

    @Override
    public void onClick(View v)
    {
        if (v.equals(agreeButton))
        {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so later reads already see true. This activity does not call finish
            // here, so it remains below ActivityMain.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("eulaAlreadyAccepted", true);
            prefsEditor.apply();

            Intent intent = new Intent(this, ActivityMain.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This one flag picks the button caption, the asset file and the [VERTICALALIGN] value
        // below. It defaults to false when it has never been stored.
        final Boolean eulaAlreadyAccepted = prefs.getBoolean("eulaAlreadyAccepted", false);

        rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        webView = new WebView(this);
        // A height of 0 with weight 1 gives the WebView all the vertical space left after the
        // button takes its wrap_content height.
        LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0); // width, height
        webViewLayoutParams.weight = 1;
        webView.setLayoutParams(webViewLayoutParams);
        rootLayout.addView(webView);

        agreeButton = new Button(this);
        agreeButton.setText(eulaAlreadyAccepted ? "OK" : "I Agree");
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.CENTER;
        agreeButton.setLayoutParams(buttonLayoutParams);
        agreeButton.setOnClickListener(this);
        rootLayout.addView(agreeButton);

        String line = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            AssetManager assetManager = getAssets();
            InputStream in_s = assetManager.open(eulaAlreadyAccepted ? "about.html" : "eula.html");

            BufferedReader reader = new BufferedReader(new InputStreamReader(in_s, "UTF-8"));
            // readLine strips line terminators and nothing is appended between lines, so the whole
            // asset becomes one line of text.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
        }
        catch (IOException e)
        {

            // On a read failure only the stack trace is printed. Whatever was read so far,
            // possibly nothing, is still loaded, giving an empty or partial page.
            e.printStackTrace();
        }

        String html = sb.toString();

        // Before App is initialized the name falls back to "EFIS" and the version shows only the
        // status suffix. Once initialized, a versionName V gives "V - " followed by the suffix.
        html = html.replace("[APPNAME]", App.initialized ? App.appLabel : "EFIS");
        html = html.replace("[APPVERSION]", App.initialized ? App.versionName + " - " + App.getStatusSuffix() : App.getStatusSuffix());

        html = html.replace("[VERTICALALIGN]", eulaAlreadyAccepted ? "middle" : "top");

        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

        setContentView(rootLayout);
    }
}
