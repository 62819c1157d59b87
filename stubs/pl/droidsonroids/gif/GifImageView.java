// Stand-in for the android-gif-drawable GifImageView (AAR not usable here): an ImageView that starts an animated image.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (getDrawable() instanceof Animatable) ((Animatable) getDrawable()).start();
    }
}
