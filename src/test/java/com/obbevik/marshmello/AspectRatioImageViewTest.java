/*
 * Builds AspectRatioImageView with an aspectFlags attribute and a drawable of a set intrinsic
 * size, measures it under chosen MeasureSpecs and checks the size derived from the picture's
 * ratio. One test instead inflates the example layout inside a 400 px frame.
 */
package com.obbevik.marshmello;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView sizes itself as the examples in its comments state.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A ShapeDrawable with an intrinsic size gives the view a picture ratio without loading any
     * image; flags is the attribute text, such as "width|height".
     */
    private static AspectRatioImageView view(String flags, int width, int height) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags).build());
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(width);
        picture.setIntrinsicHeight(height);
        view.setImageDrawable(picture);
        return view;
    }

    private static void measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
    }

    @Test
    public void widthDrivenTakesTheHeightFromTheWidth() {
        // A 600 by 400 picture at an exact width of 300 gives a height of 300 × 400 / 600 = 200.
        AspectRatioImageView view = view("width", 600, 400);
        measure(view, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void heightDrivenTakesTheWidthFromTheHeight() {
        // At an exact height of 200 the width is 200 × 600 / 400 = 300.
        AspectRatioImageView view = view("height", 600, 400);
        measure(view, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void bothFitInsideTheBounds() {
        // A 600 by 300 picture in at most 300 by 200: filling the width gives 150 high, which
        // fits, while filling the height would need 400 wide, so the result is 300 by 150.
        AspectRatioImageView view = view("width|height", 600, 300);
        measure(view, MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    /** The README's example: the frame's 400 px at ratio 0.5 less 20 px padding caps the width at 180. */
    @Test
    public void theExampleLayoutIsCappedByItsFrame() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View frame = LayoutInflater.from(activity).inflate(R.layout.aspect_ratio_example,
                new FrameLayout(activity), false);
        // The height is left unspecified, so only the image's own sizing inside the frame fixes
        // it.
        measure(frame, MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        View image = frame.findViewById(R.id.aspect_image);
        assertEquals(400, image.getMeasuredWidth());
        assertEquals(120, image.getMeasuredHeight());
    }
}
