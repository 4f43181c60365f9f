package com.solverex.csgaccount;

import static com.solverex.csgaccount.AboutScreenTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TellAccScreenTest {

    /** Picks the event at position, answers its amount questions in order and pays via the first choice. */
    private static String submit(int position, String... amounts) {
        AppRunner.boot();
        TellAccActionActivity screen = Robolectric.buildActivity(TellAccActionActivity.class).setup().visible().get();
        ((Spinner) screen.findViewById(R.id.spinAccAct)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout questions = screen.findViewById(R.id.ll_DetailQuest);
        for (int i = 0; i < amounts.length; i++) {
            ((EditText) ((LinearLayout) questions.getChildAt(i)).getChildAt(1)).setText(amounts[i]);
        }
        ((RadioGroup) screen.findViewById(R.id.radioGroupPaidVia)).getChildAt(0).performClick();
        viewWithText(screen, "Submit").performClick();
        return ((TextView) screen.findViewById(R.id.textAccRecord)).getText().toString();
    }

    @Test
    public void salaryEventGivesBalancedDebitAndCreditLines() {
        // salary 10,000 less 500 tax and 750 social security; the employer's half of it is an expense
        assertEquals("dr E2SalaryAndOther  10000\n"
                + "cr L3WhTax01  500\n"
                + "cr L2SSO_wait  750\n"
                + "dr E2SSO  375.0\n"
                + "cr A1Cash  9125.0\n", submit(0, "10000", "500", "750"));
    }

    @Test
    public void missingAmountsAreReported() {
        String lines = submit(0, "", "500", "");
        assertEquals(" error_msg  \u0e22\u0e2d\u0e14\u0e40\u0e07\u0e34\u0e19\u0e40\u0e14\u0e37\u0e2d\u0e19,"
                + "\u0e40\u0e07\u0e34\u0e19\u0e1b\u0e23\u0e30\u0e01\u0e31\u0e19\u0e2a\u0e31\u0e07\u0e04\u0e21 \u0e23\u0e2d\u0e19\u0e33\u0e2a\u0e48\u0e07,\n",
                lines.substring(lines.lastIndexOf("\n", lines.length() - 2) + 1));
    }
}
