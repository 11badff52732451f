/*
 * Inflates the info layout and gives its Gallery a GalleryAdapter built on this activity; without
 * a Gallery under the id gallery, the cast or the call fails.
 */
package org.belnelio.ppl_bletest;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Gallery;

/**
 * Shows the guide pictures of GalleryAdapter.
 */
public class Activity_Info extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ((Gallery) findViewById(R.id.gallery)).setAdapter(new GalleryAdapter(this));
    }
}
