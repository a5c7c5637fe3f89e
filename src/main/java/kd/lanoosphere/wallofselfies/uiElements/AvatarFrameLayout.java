package kd.lanoosphere.wallofselfies.uiElements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;

/**
 * Frame that shows a user's avatar in an ImageView made in code. getImage only gives a picture
 * set with setImageBitmap (a new avatar), never the one loaded for the user.
 */
@SuppressWarnings("deprecation")
public class AvatarFrameLayout extends FrameLayout {

    private ImageView ivAvatar;
    private Bitmap image;
    /**
     * Path of the avatar asked for last; a download that ends after another setUser is dropped.
     */
    private String avatarPath;

    public AvatarFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public AvatarFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AvatarFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ivAvatar = new ImageView(context);
        ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(ivAvatar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the user's avatar from memory, else from disk, else from the server, with the
     * placeholder meanwhile. No avatar shows the placeholder.
     */
    public void setUser(User user) {
        image = null;
        final Drawable placeholder = getResources().getDrawable(R.drawable.wos_placeholder);
        final String path = user != null ? user.getAvatar() : null;
        avatarPath = path;
        if (path == null || path.length() == 0 || path.equals("null")) {
            ivAvatar.setImageDrawable(placeholder);
            return;
        }
        Bitmap bm = WOS.getBitmapFromMemCache(path);
        if (bm != null) {
            ivAvatar.setImageBitmap(bm);
            return;
        }
        WoShHelper.loadImageFromDiskCache(getContext(), path, ivAvatar, new WoShHelper.LoadingCallback() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError() {
                ivAvatar.setImageDrawable(placeholder);
                WoShHelper.loadAndCacheImage(getContext(), path, null, null, new WoShHelper.LoadingAndCachingCallback() {
                    @Override
                    public void onLoaded() {}

                    @Override
                    public void onCachedInMemory() {
                        // The frame may show another user or a new picture by now.
                        if (path.equals(avatarPath) && image == null) {
                            Bitmap loaded = WOS.getBitmapFromMemCache(path);
                            if (loaded != null)
                                ivAvatar.setImageBitmap(loaded);
                        }
                    }

                    @Override
                    public void onCachedOnDisk() {}

                    @Override
                    public void onError() {}
                });
            }
        });
    }

    public void setImageBitmap(Bitmap bm) {
        image = bm;
        avatarPath = null;
        ivAvatar.setImageBitmap(bm);
    }

    /**
     * The picture set with setImageBitmap, or null.
     */
    public Bitmap getImage() {
        return image;
    }
}
