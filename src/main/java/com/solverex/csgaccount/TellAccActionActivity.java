/*
 * Lets the user pick an accounting event from a spinner, builds a question form for it, and shows
 * the accounting records the event produces. onCreate loads event codes and texts through
 * ContentBridge and fills the spinner. Each selection clears answerBundle and calls
 * buildQuestions, which fetches the event's details and fills the radio groups and input rows. As
 * the user works, the inputs write into answerBundle and into the person, detail and paid-via
 * fields. onClickSubmit merges these into submitBundle, which loadEventRecords sends to
 * ContentBridge, and then prints the returned records.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TellAccActionActivity extends AppCompatActivity {
    int[] eventIcons;
    String[] eventTexts;
    /**
     * eventCodes and eventTexts are parallel, so spinner position i maps to eventCodes[i], which
     * onItemSelected reads as the selected event code.
     */
    String[] eventCodes;
    /**
     * Stays -1 until the spinner reports a selection.
     */
    int selectedIndex = -1;
    String selectedEventCode = "";
    /**
     * Snapshot built by onClickSubmit from answerBundle plus the radio choices; loadEventRecords
     * serializes it, so it must be set before that call.
     */
    Bundle submitBundle;
    /**
     * Answers typed into the question rows, keyed by each row's question text; it is replaced with
     * a new Bundle on every spinner selection, so answers for one event never reach another
     * event's submit.
     */
    Bundle answerBundle = new Bundle();
    /**
     * Text and code of the checked person radio button; buildQuestions resets both to empty for
     * each event.
     */
    String personText = "";
    String personCode = "";
    String detailText = "";
    String paidViaText = "";
    String language = "th";
    /**
     * Parallel arrays filled by buildQuestions from b_p_g_code and b_p_g_text; the person listener
     * finds a code by matching the checked text here. They keep their previous contents when a new
     * event has no usable person list.
     */
    String[] personCodes = new String[0];
    String[] personTexts = new String[0];

    /**
     * Sends the selected event code, the language and the submitted answers (as a JSON string) to
     * ContentBridge.getAccountingRecords. It logs each returned record and returns the whole
     * result Bundle, so onClickSubmit can parse acc_event_records itself. A JSON parse failure is
     * only printed, and the Bundle is still returned.
     */
    private Bundle loadEventRecords() {
        ContentBridge cp = new ContentBridge(this);
        Bundle bundleParams = new Bundle();
        bundleParams.putString("acc_event_code", selectedEventCode);
        bundleParams.putString("s_language", language);
        bundleParams.putString("acc_event_details", AppLogger.bundleToJson(submitBundle).toString());
        Bundle bundleResult = cp.getAccountingRecords(bundleParams);
        String jsonEventRecords = bundleResult.getString("acc_event_records");
        try {
            JSONArray jsonArrRecords = new JSONArray(jsonEventRecords);
            for (int i = 0; i < jsonArrRecords.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArrRecords.get(i);
                Log.e("dump acc record", jsonObject.toString());

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundleResult;
    }

    /**
     * Fills eventCodes and eventTexts from the acc_event_code_text_list JSON array. Both arrays
     * are set to empty first, so a missing, empty or unparseable list leaves the spinner with no
     * entries rather than older data.
     */
    private void loadEventCodes() {
        eventCodes = new String[0];
        eventTexts = new String[0];
        Bundle bundleParams = new Bundle();
        bundleParams.putString("s_language", language);
        ContentBridge cp = new ContentBridge(this);
        Bundle bundleResult = cp.listEventCodeTexts(bundleParams, "");
        String jsonEventCodes = bundleResult.getString("acc_event_code_text_list");
        if (jsonEventCodes == null || jsonEventCodes.isEmpty()) {
            return;
        }
        JSONArray jsonArrCodes = null;
        try {
            jsonArrCodes = new JSONArray(jsonEventCodes);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (jsonArrCodes.length() > 0) {
            eventCodes = new String[jsonArrCodes.length()];
            eventTexts = new String[jsonArrCodes.length()];
            for (int i = 0; i < jsonArrCodes.length(); i++) {
                // A JSONException is caught per entry, so the remaining entries still load; the
                // failing entry keeps null in whichever slot was not yet filled.
                try {
                    JSONObject jsonObject = jsonArrCodes.getJSONObject(i);
                    eventCodes[i] = jsonObject.getString("acc_event_code");
                    eventTexts[i] = jsonObject.getString("acc_event_text");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds the form for one event. It clears the previous choices and views, fetches the
     * event's details, and adds a person group, a paid-via group, a detail group and one input row
     * per typed item. It returns with the form empty when the details Bundle is empty or its items
     * JSON does not parse.
     */
    private void buildQuestions(String eventCode) {
        personText = "";
        personCode = "";
        detailText = "";
        paidViaText = "";
        RadioGroup radioPerson = (RadioGroup) findViewById(R.id.radioGroupPerson);
        // Maps the checked button back to a code by comparing its text with personTexts; with
        // duplicate texts the first matching index wins, and a text with no match leaves
        // personCode unchanged.
        radioPerson.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // This overrides the radiogroup onCheckListener
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
                String buttonText = radioButton.getText().toString();
                personText = buttonText;

                for (int i = 0; i < personCodes.length; i++) {
                    if (personText.equals(personTexts[i])) {
                        personCode = personCodes[i];
                        break;
                    }
                }
            }
        });
        // Old buttons are removed and the group is hidden; it becomes visible again only if a
        // matching person list is found below.
        radioPerson.removeAllViews();
        radioPerson.setVisibility(View.INVISIBLE);
        RadioGroup rgDetail = (RadioGroup) findViewById(R.id.radioGroupDetail);
        rgDetail.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // This overrides the radiogroup onCheckListener
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
                String buttonText = radioButton.getText().toString();
                detailText = buttonText;
            }
        });
        rgDetail.removeAllViews();
        rgDetail.setVisibility(View.INVISIBLE);
        ((RadioGroup) findViewById(R.id.radioGroupPaidVia)).removeAllViews();
        LinearLayout lLayout = (LinearLayout) findViewById(R.id.ll_DetailQuest);
        lLayout.removeAllViews();
        Bundle bundleDetails = fetchEventDetail(eventCode);
        // An empty details Bundle is treated as an event with no questions, so every group stays
        // empty.
        if (bundleDetails.size() == 0) return;
        String sJsonResult = bundleDetails.getString("items");
        JSONArray jsonArrItems = null;
        try {
            jsonArrItems = new JSONArray(sJsonResult);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String personGivenCodes = bundleDetails.getString("b_p_g_code");
        if (personGivenCodes == null) personGivenCodes = "";
        String personGivenTexts = bundleDetails.getString("b_p_g_text");
        if (personGivenTexts == null) personGivenTexts = "";
        // Codes and texts are comma-separated and paired by position; for example, codes "01,02"
        // with texts "buyer,seller" give two buttons whose texts map to 01 and 02. If the two
        // counts differ, no person group is shown.
        if (!personGivenTexts.isEmpty()) {
            ArrayList<String> arrListGivenCodes = new ArrayList<>(Arrays.asList(personGivenCodes.split(",")));
            ArrayList<String> arrListGivenTexts = new ArrayList<>(Arrays.asList(personGivenTexts.split(",")));
            if (arrListGivenCodes.size() == arrListGivenTexts.size()) {
                radioPerson.setVisibility(View.VISIBLE);
                personCodes = new String[arrListGivenCodes.size()];
                personTexts = new String[arrListGivenCodes.size()];
                RadioButton[] rdb = new RadioButton[arrListGivenCodes.size()];
                for (int i = 0; i < arrListGivenTexts.size(); i++) {
                    rdb[i] = new RadioButton(this);
                    radioPerson.addView(rdb[i]);
                    LinearLayout.LayoutParams linearlp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT);
                    rdb[i].setLayoutParams(linearlp);
                    rdb[i].setText(arrListGivenTexts.get(i));
                    personCodes[i] = arrListGivenCodes.get(i);
                    personTexts[i] = arrListGivenTexts.get(i);
                }
            }
        }
        // When paid_via_text is missing or empty, the paid-via group stays empty. For any
        // non-empty string, split yields at least one option.
        String sPaid = bundleDetails.getString("paid_via_text");
        if (sPaid != null && !sPaid.isEmpty()) {
            ArrayList<String> a = new ArrayList<>(Arrays.asList(sPaid.split(",")));
            if (a.size() > 0) {
                RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroupPaidVia);
                // Each event build sets this listener again, so paidViaText follows the button
                // checked in the current group.
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton radioButton = (RadioButton) findViewById(checkedId);
                        String buttonText = radioButton.getText().toString();
                        paidViaText = buttonText;
                    }

                });
                rg.removeAllViews();
                RadioButton[] rdb = new RadioButton[a.size()];
                for (int i = 0; i < a.size(); i++) {
                    rdb[i] = new RadioButton(this);
                    rg.addView(rdb[i]);
                    LinearLayout.LayoutParams linearlp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT);
                    rdb[i].setLayoutParams(linearlp);
                    rdb[i].setText(a.get(i));
                }
            }
        }
        // Each item becomes a ContentValues with items_text and items_type; items without text are
        // skipped.
        ArrayList<ContentValues> arrValues = new ArrayList<ContentValues>();
        AppLogger.jsonArrayToValues(jsonArrItems, arrValues);
        for (ContentValues values : arrValues) {
            String sText = values.getAsString("items_text");
            if (sText == null || sText.isEmpty()) {
                continue;
            }
            String sType = values.getAsString("items_type");
            // Type "y" items become options in the single-choice detail group rather than input
            // rows; onClickSubmit later sends the chosen text as a key with value "1".
            if (sType.equals("y")) {
                rgDetail.setVisibility(View.VISIBLE);
                RadioButton radioBtn = new RadioButton(this);
                rgDetail.addView(radioBtn);
                LinearLayout.LayoutParams linearlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
                radioBtn.setLayoutParams(linearlp);
                radioBtn.setText(sText);
                continue;
            }
            // Other types get an inflated row whose first child is the label and whose second
            // child is the EditText.
            LayoutInflater vi = LayoutInflater.from(this);

            LinearLayout newView = (LinearLayout) vi.inflate(R.layout.ll_get_detail1, null);
            TextView itemText = (TextView) newView.getChildAt(0);
            itemText.setText(sText);
            EditText item = (EditText) newView.getChildAt(1);
            // For type "d" the field takes decimal numbers and CurrencyTextWatcher writes into
            // answerBundle. For type "t" the raw text is stored. Any other type gets a row whose
            // input is not recorded.
            if (sType.equals("d")) {
                item.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                item.addTextChangedListener(new CurrencyTextWatcher(item, 12, 4, answerBundle));
            } else if (sType.equals("t")) {
                item.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The key is read on every change, and the content description is set
                        // below before any typing can occur, so the answer is stored under the
                        // question text.
                        answerBundle.putString(item.getContentDescription().toString(), s.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
            // The content description holds the question text, which also serves as this row's
            // answerBundle key.
            item.setContentDescription(sText);
            // When an enabled field gains focus, the main ScrollView scrolls down by 200 pixels.
            item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (v.isEnabled()) {
                            ScrollView sv = (ScrollView) findViewById(R.id.scrollMain);
                            sv.setSmoothScrollingEnabled(true);
                            sv.smoothScrollBy(0, 200);
                        }
                    }
                }
            });
            lLayout.addView(newView);

        }
    }

    /**
     * Queries ContentBridge.getEventDetails for one event code in the current language and returns
     * the Bundle unchanged; buildQuestions reads items, b_p_g_code, b_p_g_text and paid_via_text
     * from it.
     */
    Bundle fetchEventDetail(String eventCode) {
        Bundle bundleParams = new Bundle();
        bundleParams.putString("acc_event_code", eventCode);
        bundleParams.putString("s_language", language);
        ContentBridge cp = new ContentBridge(this);
        Bundle bundleResult = cp.getEventDetails(bundleParams);
        return bundleResult;
    }

    /**
     * Builds submitBundle from a copy of answerBundle plus the paid-via text, the chosen detail
     * text as a key set to "1", and the person code and text. It then fetches the event's records
     * and writes one line per record into textAccRecord, with a person line first when a person
     * was chosen. If no records come back or they fail to parse, the text view is left unchanged.
     */
    public void onClickSubmit(View view) {
        // Copying keeps later edits to answerBundle out of the submitted snapshot.
        submitBundle = new Bundle(answerBundle);
        submitBundle.putString("paid_via_text", paidViaText);
        if (!detailText.isEmpty()) {
            submitBundle.putString(detailText, "1");
        }
        submitBundle.putString("b_p_g_code", personCode);
        submitBundle.putString("b_p_g_text", personText);
        if (detailText.isEmpty()) {
        }
        if (paidViaText.isEmpty()) {
        }

        if (personCode.isEmpty() && this.personCodes.length > 0) {
        }
        Bundle bundleResult = loadEventRecords();
        String json = bundleResult.getString("acc_event_records");
        if (json == null || json.isEmpty()) {
            return;
        }
        JSONArray jsonArr = null;
        try {
            jsonArr = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // json is reused from here on as the text to display.
        json = "";
        if (!personText.isEmpty()) {
            json = "person : " + personCode + "  " + personText + "\n";
        }
        TextView textEventRecords = (TextView) findViewById(R.id.textAccRecord);
        try {
            // For each record, drCr comes from dr_cr, and key and value hold the last other field
            // met while iterating; for example, {dr_cr: Dr, amount: 100} prints "Dr amount  100".
            // A record without dr_cr throws and ends the loop, but the lines already built are
            // still shown.
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                Iterator<String> keys = jsonObj.keys();
                String drCr = "";
                String value = "";
                String key = "";
                while (keys.hasNext()) {
                    String nextKey = keys.next();
                    drCr = jsonObj.getString("dr_cr");
                    if (nextKey.equals("dr_cr")) {
                    } else if (nextKey.equals("error_msg")) {
                        value = jsonObj.getString(nextKey);
                        key = nextKey;
                    } else {
                        value = jsonObj.getString(nextKey);
                        key = nextKey;
                    }
                }
                json += drCr + " " + key + "  " + value + "\n";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        textEventRecords.setText(json);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tell_acc_acction);
        // The language is set before loadEventCodes because it is sent with that request and with
        // every later one.
        this.language = "th";
        loadEventCodes();
        Spinner spinner = (Spinner) findViewById(R.id.spinAccAct);
        SpinnerImageAdapter sp = new SpinnerImageAdapter(getApplicationContext(), eventIcons, eventTexts);
        spinner.setAdapter(sp);
        // answerBundle is replaced before buildQuestions runs, because CurrencyTextWatcher
        // receives the Bundle object when it is constructed there.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedIndex = i;
                selectedEventCode = eventCodes[selectedIndex];
                answerBundle = new Bundle();
                buildQuestions(selectedEventCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }
}
