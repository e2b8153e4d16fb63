/*
 * Reads track points from a fixed GPX file, test.gpx in the external storage root, and lists their
 * coordinates in a TextView. readTrackPoints parses the file with the DOM parser and turns each
 * trkpt element's lat and lon attributes into a Location. onCreate then builds a text of the file
 * path followed by one "lat : lon" line per point. The import button is made non-clickable.
 */
package com.alravio.efis;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alravio.efis_sense.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ActivityImportAirport extends Activity implements View.OnClickListener
{

    /**
     * Returns the points found, in document order. A parser setup, missing-file, XML or read
     * failure only prints a stack trace. Because parsing finishes before the loop starts, such
     * failures give an empty list.
     */
    private List<Location> readTrackPoints(File file)
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        List<Location> trackpoints = new ArrayList<Location>();

        InputStream input=null;
        try
        {
            DocumentBuilder db = dbf.newDocumentBuilder();

            input=new FileInputStream(file);

            Document doc = db.parse(input);

            Element gpxElement = doc.getDocumentElement();
            // getElementsByTagName searches the whole tree below the root, so trkpt elements are
            // found at any depth, across all tracks and segments.
            NodeList nl = gpxElement.getElementsByTagName("trkpt");

            for (int i = 0; i < nl.getLength(); i++)
            {
                Node n = nl.item(i);
                NamedNodeMap nnm = n.getAttributes();
                // Each trkpt must carry both lat and lon attributes, written as decimal numbers
                // that Double.parseDouble accepts.
                String latitud = nnm.getNamedItem("lat").getTextContent();
                Double lat = Double.parseDouble(latitud);

                String longitud = nnm.getNamedItem("lon").getTextContent();
                Double lon = Double.parseDouble(longitud);

                // The Location's provider string is just the raw coordinate text; for example,
                // attributes "47.1" and "8.5" give "47.1:8.5".
                Location loc = new Location(latitud + ":" + longitud);

                loc.setLatitude(lat);
                loc.setLongitude(lon);
                trackpoints.add(loc);
            }
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed whether parsing succeeded or not, and any error while closing
            // is ignored.
            try { if (input != null) input.close(); } catch (IOException e) { }
        }

        return trackpoints;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_airport);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Only the four known orientation names change the orientation; anything else leaves it to
        // the system.
        if (settings.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_PORTRAIT"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (settings.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_LANDSCAPE"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (settings.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_REVERSE_PORTRAIT"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (settings.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_REVERSE_LANDSCAPE"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }

        Button importAirportButton = (Button) findViewById(R.id.button_import_waypoint_activity);
        importAirportButton.setClickable(false);

        final String from = Environment.getExternalStorageDirectory().toString()+"/test.gpx";
        TextView info=(TextView)findViewById(R.id.info);

        File file=new File(from);
        // The display text starts with the file path and a blank line. Each point then adds a line
        // such as "47.1 : 8.5", using Double's default string form.
        String inf=file.getPath()+ "\n\n";

        List<Location> points = readTrackPoints(file);

        for (int i=0;i<points.size();i++)
        {
            inf+= points.get(i).getLatitude() + " : " + points.get(i).getLongitude() + "\n";
        }
        info.setText(inf);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settingsmenu, menu);
        // Returning true shows the inflated settingsmenu items.
        return true;
    }

    @Override
    public void onClick(View v)
    {

    }
}
