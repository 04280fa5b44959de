package app.secure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads images by URL with Picasso: into ImageViews, Targets (ElementView backgrounds) and map
 * marker icons.
 */
public class ImageLoader {

    private static final ImageLoader instance = new ImageLoader();

    private Picasso picasso;

    /**
     * Picasso holds Targets weakly, so marker targets are kept here until their load ends.
     */
    private final Set<Target> markerTargets = new HashSet<>();

    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * Builds the Picasso instance once and makes it Picasso's singleton, so Picasso.get() uses it
     * too.
     */
    public void init(Context context) {
        if (picasso != null) return;
        picasso = new Picasso.Builder(context.getApplicationContext()).build();
        Picasso.setSingletonInstance(picasso);
    }

    public void load(String url, ImageView view) {
        picasso.load(url).into(view);
    }

    public void load(String url, Target target) {
        picasso.load(url).into(target);
    }

    /**
     * Sets the loaded image as the marker's icon; a failed load leaves the icon as it is.
     */
    public void loadMarkerIcon(String url, final Marker marker) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                markerTargets.remove(this);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                markerTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        markerTargets.add(target);
        picasso.load(url).into(target);
    }
}
