/*
 * Exercises DialogHelper.showDialog through its three label slots. Each slot is paired with an
 * action that appends its own letter to ran, so the recorded string shows which action a button
 * fired. Blank or null labels are dropped, and the rest choose one of three layouts: a single
 * positive button, two option buttons, or three. Each call to show idles the main looper so the
 * popup is laid out before Driver.popup reads it.
 */
package com.solmemex.calltimer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.solmemex.calltimer.components.RoundedCornerLinearLayout;
import com.solmemex.calltimer.model.RunnableAction;
import com.solmemex.calltimer.util.DialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
    /**
     * Shared by all actions of one test and never cleared, so "BB" means action B ran in two
     * separate popups.
     */
    private final StringBuilder ran = new StringBuilder();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private RunnableAction action(final String name) {
        return new RunnableAction() {
            @Override
            public void run() {
                ran.append(name);
            }
        };
    }

    private void show(String a, String b, String c) {
        DialogHelper.showDialog(activity, "Title", "Message", a, b, c, action("A"), action("B"), action("C"));
        Driver.idle();
    }

    private static String label(int id) {
        return ((TextView) Driver.popup().findViewById(id)).getText().toString();
    }

    private static boolean visible(int id) {
        return Driver.popup().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void oneButtonTakesTheFirstLabelAndItsAction() {
        // Only the third label is non-blank, so the single-button layout shows it, and a tap runs
        // action C, not A, then dismisses the popup.
        show(null, "", "Gamma");
        assertEquals("Title", label(R.id.txt_title));
        assertEquals("Message", label(R.id.txt_message));
        assertEquals("Gamma", label(R.id.btn_positive));
        assertFalse(visible(R.id.rl_two_options));
        Driver.popup().findViewById(R.id.rl_btn_positive).performClick();
        assertEquals("C", ran.toString());
        assertFalse(Driver.popup().isShowing());
    }

    @Test
    public void twoButtonsFillTheSlotsLeftToRight() {
        // Remaining labels fill the slots in order: here Beta lands in the left button with action
        // B; in the next call Alpha and Beta fill both, so the right button runs B again.
        show("", "Beta", "Gamma");
        assertFalse(visible(R.id.rl_btn_positive));
        assertEquals("Beta", label(R.id.btn_options_a));
        assertEquals("Gamma", label(R.id.btn_options_b));
        Driver.popup().findViewById(R.id.btn_options_a).performClick();
        assertEquals("B", ran.toString());

        show("Alpha", "Beta", null);
        Driver.popup().findViewById(R.id.btn_options_b).performClick();
        assertEquals("BB", ran.toString());
    }

    @Test
    public void threeButtonsRunTheirOwnActions() {
        show("Alpha", "Beta", "Gamma");
        assertTrue(visible(R.id.rl_three_options));
        assertEquals("Alpha", label(R.id.btn_options_a2));
        assertEquals("Beta", label(R.id.btn_options_b2));
        assertEquals("Gamma", label(R.id.btn_options_c));
        Driver.popup().findViewById(R.id.btn_options_c).performClick();
        assertEquals("C", ran.toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePopupsRoundedCornersShowWhatIsBehindThem() {
        show(null, "", "Gamma");
        View card = Driver.find(Driver.popup().getWindow().getDecorView(), RoundedCornerLinearLayout.class);
        Bitmap screen = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.RED);
        card.draw(new Canvas(screen));
        assertEquals(Color.RED, screen.getPixel(0, 0));
        assertEquals(Color.WHITE, screen.getPixel(card.getWidth() / 2, 1));
    }

    @Test
    public void aFinishingActivityGetsNoPopup() {
        // After finish, showDialog shows nothing new, so the latest dialog is still the one from
        // before.
        show("Alpha", null, null);
        android.app.Dialog first = Driver.popup();
        activity.finish();
        show("Other", null, null);
        assertSame(first, Driver.popup());
    }
}
