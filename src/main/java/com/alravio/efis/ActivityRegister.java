/*
 * Shows a registration form built entirely in code: six text fields for the user's details, then
 * read-only lines about the app and device, and a button that sends everything by email. onCreate
 * builds the views, fills them from the default shared preferences, and only then shows the scroll
 * view. A button tap passes a prefilled message to whichever mail app the user picks. If the
 * chooser could be launched, the registerOk flag becomes 1. The fields and the flag are then saved
 * and reloaded, so the status line at the top switches to the thank-you text.
 */
package com.alravio.efis;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityRegister extends Activity implements View.OnClickListener {

    /**
     * Parent of every form view; it sits inside scrollView so the form can scroll when it does not
     * fit on screen.
     */
    public RelativeLayout rootLayout;
    /**
     * Used as a flag: 0 means not registered and any other value means registered. It is saved
     * under register_ok, and in this class it is only ever set to 1 or reloaded.
     */
    public int registerOk;
    /**
     * Root content view passed to setContentView in onCreate.
     */
    ScrollView scrollView;

    /**
     * Status line at the top; loadFields chooses its text from registerOk.
     */
    public TextView statusView;
    public EditText firstNameField, lastNameField, countryField, cityField, planeTypeField, airclubField;
    public Button registerButton;


    /**
     * Creates all views and their positions without an XML layout, and must run before loadFields,
     * which writes into the fields created here. The form is a RelativeLayout of rows. Each value
     * view sits below the previous row's value view and to the right of its own label, and the
     * label is aligned to that value's text baseline at the left edge.
     */
    public void buildLayout() {
        scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT));

        rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The 10-pixel padding keeps the views away from the screen edges.
        rootLayout.setPadding(10,10,10,10);
        scrollView.addView(rootLayout);

        RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT);
        statusParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        statusView = new TextView(this);
        // generateViewId gives the view a unique id that RelativeLayout rules need in order to
        // refer to it; the first form row is placed below this id.
        statusView.setId(View.generateViewId());
        statusView.setLayoutParams(statusParams);
        statusView.setText("");
        rootLayout.addView(statusView, statusParams);

        // Each view gets its own params object because RelativeLayout keeps position rules per
        // params object, and sharing one would apply the same rules to several views.
        RelativeLayout.LayoutParams firstNameLabelParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams firstNameParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams lastNameLabelParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams lastNameParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams countryLabelParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams countryParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams cityLabelParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams cityParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams planeTypeLabelParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams planeTypeParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams airclubLabelParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams airclubParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams appNameLabelParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams appNameValueParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams appVersionLabelParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams appVersionValueParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams osLabelParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams osVersionValueParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams osVersionLabelParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams osValueParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams osIdLabelParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams osIdValueParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams accountLabelParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams accountValueParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);

        TextView firstNameLabel = new TextView(this);
        TextView lastNameLabel = new TextView(this);
        TextView countryLabel = new TextView(this);
        TextView cityLabel = new TextView(this);
        TextView planeTypeLabel = new TextView(this);
        TextView airclubLabel = new TextView(this);

        TextView appNameLabel = new TextView(this);
        TextView appVersionLabel = new TextView(this);
        TextView osLabel = new TextView(this);
        TextView osVersionLabel = new TextView(this);
        TextView osIdLabel = new TextView(this);
        TextView accountLabel = new TextView(this);

        firstNameField = new EditText(this);
        lastNameField = new EditText(this);
        countryField = new EditText(this);
        cityField = new EditText(this);
        planeTypeField = new EditText(this);
        airclubField = new EditText(this);

        TextView appNameValue = new TextView(this);
        TextView appVersionValue = new TextView(this);
        TextView osVersionValue = new TextView(this);
        TextView osValue = new TextView(this);
        TextView osIdValue = new TextView(this);
        TextView accountValue = new TextView(this);

        // Ids must be assigned before any addRule call reads them through getId, because a view
        // without an id returns View.NO_ID and a rule built on that would point at no view.
        firstNameLabel.setId(View.generateViewId());
        lastNameLabel.setId(View.generateViewId());
        countryLabel.setId(View.generateViewId());
        cityLabel.setId(View.generateViewId());
        planeTypeLabel.setId(View.generateViewId());
        airclubLabel.setId(View.generateViewId());
        appNameLabel.setId(View.generateViewId());
        appVersionLabel.setId(View.generateViewId());
        osLabel.setId(View.generateViewId());
        osVersionLabel.setId(View.generateViewId());
        osIdLabel.setId(View.generateViewId());
        accountLabel.setId(View.generateViewId());
        firstNameField.setId(View.generateViewId());
        lastNameField.setId(View.generateViewId());
        countryField.setId(View.generateViewId());
        cityField.setId(View.generateViewId());
        planeTypeField.setId(View.generateViewId());
        airclubField.setId(View.generateViewId());
        appNameValue.setId(View.generateViewId());
        appVersionValue.setId(View.generateViewId());
        osVersionValue.setId(View.generateViewId());
        osValue.setId(View.generateViewId());
        osIdValue.setId(View.generateViewId());
        accountValue.setId(View.generateViewId());

        // The params objects are attached now and given their rules later. Because each view keeps
        // a reference to the same object, rules added afterwards still take effect.
        firstNameLabel.setLayoutParams(firstNameLabelParams);
        lastNameLabel.setLayoutParams(lastNameLabelParams);
        countryLabel.setLayoutParams(countryLabelParams);
        cityLabel.setLayoutParams(cityLabelParams);
        planeTypeLabel.setLayoutParams(planeTypeLabelParams);
        airclubLabel.setLayoutParams(airclubLabelParams);
        appNameLabel.setLayoutParams(appNameLabelParams);
        appVersionLabel.setLayoutParams(appVersionLabelParams);
        osLabel.setLayoutParams(osLabelParams);
        osVersionLabel.setLayoutParams(osVersionLabelParams);
        osIdLabel.setLayoutParams(osIdLabelParams);
        accountLabel.setLayoutParams(accountLabelParams);

        firstNameField.setLayoutParams(firstNameParams);
        lastNameField.setLayoutParams(lastNameParams);
        countryField.setLayoutParams(countryParams);
        cityField.setLayoutParams(cityParams);
        planeTypeField.setLayoutParams(planeTypeParams);
        airclubField.setLayoutParams(airclubParams);

        // IME_FLAG_NO_EXTRACT_UI stops the soft keyboard from switching to its full-screen text
        // editor, which it typically does in landscape, so the form stays visible while typing.
        firstNameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        lastNameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        countryField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        cityField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        planeTypeField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        airclubField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        appNameValue.setLayoutParams(appNameValueParams);
        appVersionValue.setLayoutParams(appVersionValueParams);
        osVersionValue.setLayoutParams(osVersionValueParams);
        osValue.setLayoutParams(osValueParams);
        osIdValue.setLayoutParams(osIdValueParams);
        accountValue.setLayoutParams(accountValueParams);

        firstNameLabel.setText("First Name");
        lastNameLabel.setText("Last Name");
        countryLabel.setText("Country");
        cityLabel.setText("City");
        planeTypeLabel.setText("Plane Type");
        airclubLabel.setText("Airclub");
        appNameLabel.setText("App Name: ");
        appVersionLabel.setText("App Ver.: ");
        osLabel.setText("OS: ");
        osVersionLabel.setText("OS Ver.: ");
        osIdLabel.setText("OS ID: ");
        accountLabel.setText("Account: ");

        // The info lines read static values from App. The same expressions appear in the email
        // body in sendRegistrationEmail, so both places should change together.
        appNameValue.setText(App.appLabel);
        appVersionValue.setText(App.versionName + " - " + App.getStatusSuffix());
        osVersionValue.setText(Build.VERSION.RELEASE);
        osValue.setText("Android");
        osIdValue.setText(App.androidId);
        accountValue.setText(App.googleAccount);

        // First row: the field is placed below the status line and stretched between its label and
        // the right edge. The label is pinned to the left and aligned to the field's baseline, so
        // label and field share one line.
        firstNameLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, firstNameField.getId());
        firstNameLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        firstNameParams.addRule(RelativeLayout.BELOW, statusView.getId());
        firstNameParams.addRule(RelativeLayout.RIGHT_OF, firstNameLabel.getId());
        firstNameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        lastNameLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, lastNameField.getId());
        lastNameLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Each later row repeats this pattern and hangs below the field of the row above: last
        // name under first name, then country, city, plane type and air club.
        lastNameParams.addRule(RelativeLayout.BELOW, firstNameField.getId());
        lastNameParams.addRule(RelativeLayout.RIGHT_OF, lastNameLabel.getId());
        lastNameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        countryLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, countryField.getId());
        countryLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        countryParams.addRule(RelativeLayout.BELOW, lastNameField.getId());
        countryParams.addRule(RelativeLayout.RIGHT_OF, countryLabel.getId());
        countryParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        cityLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, cityField.getId());
        cityLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cityParams.addRule(RelativeLayout.BELOW, countryField.getId());
        cityParams.addRule(RelativeLayout.RIGHT_OF, cityLabel.getId());
        cityParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        planeTypeLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, planeTypeField.getId());
        planeTypeLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        planeTypeParams.addRule(RelativeLayout.BELOW, cityField.getId());
        planeTypeParams.addRule(RelativeLayout.RIGHT_OF, planeTypeLabel.getId());
        planeTypeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        airclubLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, airclubField.getId());
        airclubLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        airclubParams.addRule(RelativeLayout.BELOW, planeTypeField.getId());
        airclubParams.addRule(RelativeLayout.RIGHT_OF, airclubLabel.getId());
        airclubParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // The info block continues the same chain from the air club field: app name, app version,
        // OS version, OS, OS ID and account, from top to bottom.
        appNameLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, appNameValue.getId());
        appNameLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        appNameValueParams.addRule(RelativeLayout.BELOW, airclubField.getId());
        appNameValueParams.addRule(RelativeLayout.RIGHT_OF, appNameLabel.getId());
        appNameValueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        appVersionLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, appVersionValue.getId());
        appVersionLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        appVersionValueParams.addRule(RelativeLayout.BELOW, appNameValue.getId());
        appVersionValueParams.addRule(RelativeLayout.RIGHT_OF, appVersionLabel.getId());
        appVersionValueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        osLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, osValue.getId());
        osLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // OS version is placed below app version, and OS below OS version, so on screen the OS
        // version line comes above the OS line.
        osVersionValueParams.addRule(RelativeLayout.BELOW, appVersionValue.getId());
        osVersionValueParams.addRule(RelativeLayout.RIGHT_OF, osVersionLabel.getId());
        osVersionValueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        osVersionLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, osVersionValue.getId());
        osVersionLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        osValueParams.addRule(RelativeLayout.BELOW, osVersionValue.getId());
        osValueParams.addRule(RelativeLayout.RIGHT_OF, osLabel.getId());
        osValueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        osIdLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, osIdValue.getId());
        osIdLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        osIdValueParams.addRule(RelativeLayout.BELOW, osValue.getId());
        osIdValueParams.addRule(RelativeLayout.RIGHT_OF, osIdLabel.getId());
        osIdValueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        accountLabelParams.addRule(RelativeLayout.ALIGN_BASELINE, accountValue.getId());
        accountLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        accountValueParams.addRule(RelativeLayout.BELOW, osIdValue.getId());
        accountValueParams.addRule(RelativeLayout.RIGHT_OF, accountLabel.getId());
        accountValueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // All rules are set before the views are added, so each view already carries its final
        // position. The order of addView does not affect placement, because RelativeLayout
        // resolves rules by id.
        rootLayout.addView(firstNameLabel, firstNameLabelParams);
        rootLayout.addView(firstNameField, firstNameParams);
        rootLayout.addView(lastNameLabel, lastNameLabelParams);
        rootLayout.addView(lastNameField, lastNameParams);
        rootLayout.addView(countryLabel, countryLabelParams);
        rootLayout.addView(countryField, countryParams);
        rootLayout.addView(cityLabel, cityLabelParams);
        rootLayout.addView(cityField, cityParams);
        rootLayout.addView(planeTypeLabel, planeTypeLabelParams);
        rootLayout.addView(planeTypeField, planeTypeParams);
        rootLayout.addView(airclubLabel, airclubLabelParams);
        rootLayout.addView(airclubField, airclubParams);
        rootLayout.addView(appNameLabel, appNameLabelParams);
        rootLayout.addView(appNameValue, appNameValueParams);
        rootLayout.addView(appVersionLabel, appVersionLabelParams);
        rootLayout.addView(appVersionValue, appVersionValueParams);
        rootLayout.addView(osLabel, osLabelParams);
        rootLayout.addView(osVersionValue, osVersionValueParams);
        rootLayout.addView(osVersionLabel, osVersionLabelParams);
        rootLayout.addView(osValue, osValueParams);
        rootLayout.addView(osIdLabel, osIdLabelParams);
        rootLayout.addView(osIdValue, osIdValueParams);
        rootLayout.addView(accountLabel, accountLabelParams);
        rootLayout.addView(accountValue, accountValueParams);

        // 20 pixels of padding above the first info line and below the last one separate the info
        // block from the form fields and from the button.
        appNameValue.setPadding(0,20,0,0);
        accountValue.setPadding(0,0,0,20);

        registerButton = new Button(this);
        registerButton.setText("Register");

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
        // The button hangs below the account line, the last view in the chain, and is centred
        // horizontally.
        buttonParams.addRule(RelativeLayout.BELOW, accountValue.getId());
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        registerButton.setLayoutParams(buttonParams);

        // This activity is the only click listener set here, and onClick still checks which view
        // was clicked before acting.
        registerButton.setOnClickListener(this);
        rootLayout.addView(registerButton, buttonParams);

    }

    /**
     * Reads the flag and the six field texts from the default shared preferences, using 0 and
     * empty strings when nothing has been saved yet, then picks the status text from the flag. It
     * overwrites whatever is typed in the fields, so it is called only at start-up and right after
     * saveFields.
     */
    public void loadFields() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        registerOk = sp.getInt("register_ok", 0);
        firstNameField.setText(sp.getString("register_firstname", ""));
        lastNameField.setText(sp.getString("register_lastname", ""));
        countryField.setText(sp.getString("register_country", ""));
        cityField.setText(sp.getString("register_city", ""));
        planeTypeField.setText(sp.getString("register_planetype", ""));
        airclubField.setText(sp.getString("register_airclub", ""));

        // Any non-zero value counts as registered, not only 1.
        if (registerOk != 0) {
            statusView.setText("You are registered. Thank you!");
        } else {
            statusView.setText("Please, complete the form below in order to register your app! Registration not only entitles you to priority support but also enables us to get to know a little more about you! We will never share any of the information that you kindly provide us with anyone else!");
        }
    }

    /**
     * Writes the flag and the current text of all six fields under the keys loadFields reads.
     * apply returns before the data reaches disk, but the in-memory preferences already hold the
     * new values for the loadFields call that follows in onClick.
     */
    public void saveFields() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("register_ok", registerOk);
        editor.putString("register_firstname", firstNameField.getText().toString());
        editor.putString("register_lastname", lastNameField.getText().toString());
        editor.putString("register_country", countryField.getText().toString());
        editor.putString("register_city", cityField.getText().toString());
        editor.putString("register_planetype", planeTypeField.getText().toString());
        editor.putString("register_airclub", airclubField.getText().toString());
        editor.apply();
    }

    /**
     * Builds a send intent whose body lists the form fields and the app and device details, then
     * opens a chooser. It returns true when the chooser could be started and false when no
     * activity can handle it, so true does not mean a message was actually sent.
     */
    public boolean sendRegistrationEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"registrations@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EFIS Registration");
        // String.format fills the eleven %s slots in order with the eleven values below: the six
        // form fields, then app name, app version, OS version, OS ID and account. The OS line is
        // fixed text and takes no value, so a new line needs a slot and a value at the same
        // position.
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                String.format("Registration information:\n"
                        + "First name    : %s\n"
                        + "Last name     : %s\n"
                        + "Country       : %s\n"
                        + "City          : %s\n"
                        + "Plane type(s) : %s\n"
                        + "Air club      : %s\n"
                        + "App name      : %s\n"
                        + "App version   : %s\n"
                        + "OS            : Android\n"
                        + "OS version    : %s\n"
                        + "OS ID         : %s\n"
                        + "Prim. Account : %s\n",
                        firstNameField.getText().toString(),
                        lastNameField.getText().toString(),
                        countryField.getText().toString(),
                        cityField.getText().toString(),
                        planeTypeField.getText().toString(),
                        airclubField.getText().toString(),
                        App.appLabel,
                        App.versionName + " - " + App.getStatusSuffix(),
                        Build.VERSION.RELEASE,
                        App.androidId, App.googleAccount));
        // createChooser wraps the intent so the user is asked which app to use each time.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            return true;
        } catch (ActivityNotFoundException ex) {
            // Failure is reported with a short toast and a false result, which leaves registerOk
            // unchanged in onClick.
            Toast.makeText(this,
                    "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the register button is handled; clicks from any other view are ignored.
        if (v.equals(registerButton)) {
            if (sendRegistrationEmail()) {
                // Set only when the chooser opened. A false result keeps the previous value, so a
                // user registered earlier stays registered.
                registerOk = 1;
            }
            // Saving happens on both outcomes, so typed details are kept even when no mail app was
            // found. Reloading then refreshes the status line from the flag.
            saveFields();
            loadFields();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // buildLayout must come first because loadFields writes into the views it creates, and the
        // content view is set only once the view tree is complete.
        buildLayout();
        loadFields();

        setContentView(scrollView);
    }
}
