/*
 * Builds one list row for a recorded data file. The constructor inflates the row layout into this
 * view, shows the file name and wires a share button and a delete button. Both buttons look up the
 * file by its name inside the app's private files directory and turn it into a content Uri through
 * the "com.alravio.efis.fileprovider" authority, so fileName must be a plain name of a file stored
 * there.
 */
package com.alravio.efis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alravio.efis_sense.R;

import java.io.File;

public class RecordFileView extends ConstraintLayout {

  private ImageButton shareButton;
  private ImageButton deleteButton;
  private TextView fileNameView;
  public String fileName;
  private View rootView;

  public RecordFileView(Context context, String fileName) {
    super(context);
    this.fileName = fileName;

    // The cast needs the view to be created with an Activity context; any other Context throws
    // ClassCastException here.
    Activity act = (Activity) getContext();
    // Inflating with this as the root attaches the layout's children to this view and returns this
    // view, so rootView is the row itself and the findViewById calls below search those children.
    rootView = act.getLayoutInflater().inflate(R.layout.component_record_file,
        this);
    bindFileName();
    setupShareButton();
    setupDeleteButton();
  }

  private void bindFileName() {
    fileNameView = (TextView) findViewById(R.id.record_file_name);
    fileNameView.setText(fileName);
  }

  private void setupShareButton() {
    shareButton = (ImageButton) findViewById(R.id.share_record_file);
    shareButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for that provider; the read flag added below lets the receiving app open the
        // Uri.
        Uri u = FileProvider.getUriForFile(
            getContext(), "com.alravio.efis.fileprovider", new File(
                getContext().getFilesDir(), fileName));
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/csv");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Flight Data");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, u);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("plain/*");
        getContext().startActivity(sharingIntent);
      }
    });
  }

  private void setupDeleteButton() {
    deleteButton = (ImageButton) findViewById(R.id.delete_record_file);
    deleteButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Do you want to delete data file?")
            .setMessage("If you select \"Yes\", " + fileName
                + " will be erased!")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                Context context = getContext();
                File file = new File(context.getFilesDir(), fileName);
                Uri u = FileProvider.getUriForFile(
                    context, "com.alravio.efis.fileprovider", file);
                // A file that is already gone shows the failure toast and leaves the row in place.
                if (file.exists()) {
                  file.delete();
                  Toast.makeText(
                      context, "File Deleted :" + fileName, Toast.LENGTH_LONG)
                      .show();
                  // Removing rootView from its parent drops this whole row from the list once the
                  // file is erased.
                  ViewGroup parent = (ViewGroup) rootView.getParent();
                  parent.removeView(rootView);
                } else {
                  Toast.makeText(
                      context, "Failed to delete", Toast.LENGTH_LONG).show();
                }
              }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {}
            });
        builder.create().show();
      }
    });
    removeView(this);
  }

}
