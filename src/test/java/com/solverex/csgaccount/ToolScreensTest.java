package com.solverex.csgaccount;

import static com.solverex.csgaccount.AboutScreenTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {

    @Test
    public void thaiTextIsSplitWhenTheFieldIsLeft() {
        AppRunner.boot();
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().visible().get();
        EditText split = screen.findViewById(R.id.editTextSplit);
        split.requestFocus();
        split.setText("\u0e44\u0e1b\u0e42\u0e23\u0e07\u0e40\u0e23\u0e35\u0e22\u0e19");
        screen.findViewById(R.id.editText2).requestFocus();
        assertEquals("[\u0e44\u0e1b, \u0e42\u0e23\u0e07, \u0e40\u0e23\u0e35\u0e22\u0e19]", ShadowLog.getLogsForTag("test").get(0).msg);
    }

    @Test
    public void expenseGroupSearchShowsTheBestGroupFirst() {
        AppRunner.boot();
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().visible().get();
        EditText search = screen.findViewById(R.id.editText2);
        TextView result = screen.findViewById(R.id.textDiff);
        search.setText("internet");
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("#10000.92  5O_internet_util_exp internet\n"));
        search.setText("");
        assertEquals("", result.getText().toString());
    }

    @Test
    public void zoomableImageFitsTheImageItShows() {
        AppRunner.boot();
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().visible().get();
        TouchImageView image = screen.findViewById(R.id.imageZoomable);
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // a 200x100 image in a 400x400 view: twice its size, centred vertically
        assertEquals(2f, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(100f, values[Matrix.MTRANS_Y], 0.001f);
    }

    @Test
    public void tellMeSubmitReachesItsHandler() {
        AppRunner.boot();
        TellMeActivity screen = Robolectric.buildActivity(TellMeActivity.class).setup().get();
        viewWithText(screen, "Submit").performClick();
        assertTrue(!screen.isFinishing());
    }
}
