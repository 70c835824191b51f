/*
 * Builds a header with one reload icon at the top left, sized for a 320-unit design width scaled
 * to the actual screen width from ScreenMetrics. The icon is looked up by the drawable name
 * "header_reload"; when the app has no such drawable, no child views are made and getRenewButton
 * returns null.
 */
package jp.talrolor.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressLint("ViewConstructor")
public class ReloadHeaderView extends LinearLayout {

    private Activity activity;
    private LinearLayout contentLayout;

    private ScreenMetrics scaler;
    private ImageView renewButton;

    public ReloadHeaderView(Activity activity) {
        super(activity);

        this.activity = activity;

        this.scaler = new ScreenMetrics(activity);

        if (hasRenewIcon()) {
            initViews();
        }
    }

    /**
     * Converts design units to pixels. From the left it is x*screenWidth/320, so 9 on a 1080-wide
     * screen gives 30 with integer division. From the right it measures from the right edge and
     * subtracts the icon width, so an icon placed there ends x units from that edge.
     */
    private int scaleFromEdge(int logicPixels, boolean fromRight) {
        int scaledPixels;
        if (fromRight) {
            scaledPixels = (getDisplayWidth() - logicPixels) * scaler.screenWidth() / getDisplayWidth() - getIconWidth();
        } else {
            scaledPixels = logicPixels * scaler.screenWidth() / getDisplayWidth();
        }
        return scaledPixels;
    }

    private int scaleDimension(int x) {
        return scaleFromEdge(x, false);
    }

    private int getDisplayWidth() {
        return 320;
    }

    /**
     * getIdentifier returns 0 when the drawable does not exist, which hasRenewIcon relies on.
     */
    private int getDrawableId() {
        return activity.getResources().getIdentifier(
                "header_reload",
                "drawable",
                activity.getPackageName());
    }

    protected void initViews() {
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.TOP);

        contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);

        int left   = scaleFromEdge(9, false);
        int top    = scaleDimension(9);
        int right  = 0;
        int bottom = 0;

        contentLayout.setPadding(left, top, right, bottom);

        renewButton = new ImageView(activity);
        renewButton.setImageResource(getDrawableId());
        renewButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // Width is 41 design units, e.g. 138 px on a 1080-wide screen, and height keeps the
        // bitmap's aspect ratio.
        contentLayout.addView(renewButton, new LinearLayout.LayoutParams(getIconWidth(), getIconHeight()));

        this.addView(contentLayout);
    }

    public boolean hasRenewIcon() {
        int imageDrawableId = getDrawableId();
        return imageDrawableId > 0;
    }

    public int getIconHeight() {
        // Decodes the bitmap on each call just to read its size; height = bitmap height * icon
        // width / bitmap width, e.g. an 82x60 bitmap at width 138 gives 100.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), getDrawableId());
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        return (int) (h * getIconWidth() * 1.0) / w;
    }

    public int getIconWidth() {
        return scaler.screenWidth() * 41 / getDisplayWidth();
    }

    public ImageView getRenewButton() {
        return renewButton;
    }
}
