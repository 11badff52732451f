/*
 * Supplies a Gallery with five guide images, all the same drawable, one per position.
 */
package org.belnelio.ppl_bletest;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class GalleryAdapter extends BaseAdapter {
    private Integer[] imageIds = {
        R.drawable.guide_image_1,
        R.drawable.guide_image_1, 
        R.drawable.guide_image_1,
        R.drawable.guide_image_1,
        R.drawable.guide_image_1,
    };
	private Context ctx;

    public GalleryAdapter(Context c) {
        ctx = c;
    }

    @Override
    public int getCount() {
        // The page count follows imageIds, so adding an id adds a page.
        return imageIds.length;
    }

    @Override
    public Object getItem(int position) {
        // The position serves as both item and id.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds a new ImageView on every call, sized to fill the gallery cell; position must be
        // below getCount.
        ImageView img = new ImageView(ctx);
        img.setImageResource(imageIds[position]);
        img.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
        return img;
    }
}
