// Stand-in for the android-gif-drawable GifImageView (AAR not usable here): an ImageView that reads the image at a URI itself and starts it when animated.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Reads the content through the content resolver and decodes it here; an unreadable one shows nothing. */
    @Override
    public void setImageURI(Uri uri) {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(in.readAllBytes()))));
        } catch (IOException e) {
            setImageDrawable(null);
        }
        if (getDrawable() instanceof Animatable) ((Animatable) getDrawable()).start();
    }
}
