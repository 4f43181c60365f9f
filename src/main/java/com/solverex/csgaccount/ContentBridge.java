/*
 * Stores accounting event templates in a local SQLite table and turns a filled-in event form into
 * debit and credit records. Each row of tb_acc_event holds JSON keyed by language for the event
 * text, the input items and the payment choices, plus comma lists of debit and credit account
 * codes. listEventCodeTexts offers the events for selection and getEventDetails returns one
 * event's form definition. getAccountingRecords passes the user's answers to buildEventRecords,
 * which reads the same row again and emits a JSON array of dr/cr entries ending with a balancing
 * payment entry. onCreate builds the table and seeds it when it is empty, and onUpgrade either
 * drops or alters the table before calling onCreate.
 */
package com.solverex.csgaccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every query method goes through getReadableDatabase on this helper, so the first call on a fresh
 * install or after a version change runs onCreate or onUpgrade before reading.
 */
class ContentBridge extends SQLiteOpenHelper {

    /**
     * Orders the event list and is written as text into each seeded row. The column is TEXT, so
     * ordering compares strings: every seeded value has two digits and sorts as a number would,
     * but a value such as 9 would sort after 84.
     */
    private final String SEQ_COLUMN = "seq";
    /**
     * An item whose event_acc_code starts with this character posts nothing itself. Its amount is
     * parked until a choice item whose items_code equals that same code is answered 1.
     */
    private final String PLACE_HOLDER_PREFIX = "?";
    /**
     * Items carrying this event code are skipped by buildEventRecords; the seeded text-type
     * reference-number items use it so that they never post.
     */
    private final String IGNORE_CODE = "ignore";
    /**
     * A credit-side code that also causes an extra debit of half its amount to E2SSO.
     */
    private final String L2SSO_WAIT_CODE = "L2SSO_wait";
    private final String dbAccEventName = "dbAccEvent";

    ContentBridge(Context context) {
        // Opens the database file acc_event_db at schema version 82 with the default cursor
        // factory. A change to this number runs onUpgrade, whose branch depends on whether the new
        // number is even.
        super(context, "acc_event_db", null, 82);
    }

    /**
     * Looks up one event row by acc_event_code and copies its form definition into a Bundle.
     * iResult and sResult start as -1 and a not-found message, and they switch to 0 and Success
     * only when a row is found. items and paid_via_text go through getJsonField with the chosen
     * language; the other three columns are copied as stored. Each key is added only when its
     * column is not null.
     */
    Bundle getEventDetails(Bundle b) {
        Bundle ret = new Bundle();
        ret.putInt("iResult",-1);
        ret.putString("sResult","ACC_EVENT_CODE not found");

        //get argument
        String accEventCode = b.getString("acc_event_code");
        String language = b.getString("s_language");

        //if argument is invalid, return result[iResult] = -1
        if((accEventCode == null) || accEventCode.isEmpty()) {
            return ret;
        }

        // Falls back to th, the only language key present in the seeded JSON columns.
        if((language == null) || language.isEmpty()) {
            //default language = "th"
            language = "th";
        }

        // On a fresh install this call creates and seeds the table first, so the query below
        // already sees the default events.
        SQLiteDatabase db = this.getReadableDatabase();

        //read tb_acc_event (with event code)
        Cursor cursor = db.query("tb_acc_event",null,"acc_event_code =? ",new String[]{accEventCode},null,null,null);
        if(cursor != null) {
            // If several rows share the code, only the first one is used.
            if(cursor.moveToFirst()) {

                //find items
                AppLogger mJson = new AppLogger();

                //read the field in the selected language
                String itemsRecord = cursor.getString(cursor.getColumnIndex("items"));
                // The schema defaults every column to an empty string, so null only comes from a
                // column explicitly stored as SQL NULL.
                if (itemsRecord != null) {
                    // Whatever getJsonField returns for the language replaces the raw per-language
                    // JSON in the Bundle.
                    itemsRecord = mJson.getJsonField(itemsRecord, language);
                    ret.putString("items", itemsRecord);
                }

                //read the field in the selected language
                String paidViaText = cursor.getString(cursor.getColumnIndex("paid_via_text"));
                if (paidViaText != null) {
                    paidViaText = mJson.getJsonField(paidViaText, language);
                    ret.putString("paid_via_text", paidViaText);
                }

                String accCashInOut = cursor.getString(cursor.getColumnIndex("acc_cash_in_out"));
                if (accCashInOut != null) {
                    ret.putString("acc_cash_in_out", accCashInOut);
                }

                // b_p_g_code and b_p_g_text are passed through as stored comma lists; nothing in
                // this class pairs or validates them.
                String bpgCode = cursor.getString(cursor.getColumnIndex("b_p_g_code"));
                if (bpgCode != null) {
                    ret.putString("b_p_g_code", bpgCode);
                }

                String backPrevCode = cursor.getString(cursor.getColumnIndex("b_p_g_text"));
                if (backPrevCode != null) {
                    ret.putString("b_p_g_text", backPrevCode);
                }

                ret.putString("sResult", "Success");
                ret.putInt("iResult", 0);
            }
            // Closed whether or not a row matched, so an unknown code does not leave the cursor
            // open.
            cursor.close();
        }

        return ret;
    }

    /**
     * Maps a Thai payment label, compared exactly, to the asset account used for the balancing
     * entry. Four labels map to A1Saving and three map to A1Current. Unlisted text, including a
     * non-Thai label or the empty string left by an invalid choice, gives an empty code, and the
     * balancing amount is then stored under an empty key.
     */
    private String accountForPaymentLabel(String paidViaText) {
        if (paidViaText == null) {
            return "";
        }

        switch (paidViaText) {
            case "เงินสด":
                return "A1Cash";
            case "เช็ครับ/ดราฟท์":
                return "A1Current";
            case "โอนเข้าบัญชีออมทรัพย์":
                return "A1Saving";
            case "ถอนจากบัญชีออมทรัพย์":
                return "A1Saving";
            case "เช็ค":
                return "A1Current";
            case "ฝากเข้าบัญชีออมทรัพย์":
                return "A1Saving";
            case "ฝากเข้าบัญชีกระแสรายวัน":
                return "A1Current";
            case "โอนผ่านตู้ ATM":
                return "A1Saving";
            case "ที่ดิน":
                return "A1Land";
            case "อาคาร":
                return "A1Building";
            case "ทรัพย์สินอื่นๆ":
                return "A0Chattel";
            case "PromptPay":
                return "A1PromptPay";
            default:
                return "";
        }
    }

    /**
     * Builds the journal entries for one event from the user's answers in accEventDetails, which
     * is keyed by each item's items_text. It rereads the event row and walks the item list in
     * order. Each amount posts as dr when its code appears in event_acc_dr and as cr otherwise,
     * while running dr and cr totals are kept. A final entry on the paid-via account balances the
     * two totals. Problems are gathered into one error record at the end instead of stopping the
     * build.
     */
    private JSONArray buildEventRecords(String accEventCode, String language, Bundle accEventDetails) throws JSONException {

        //prepare default event record
        JSONArray accEventRecords = new JSONArray();

        //-----------------------------------------------------------------------------------------

        //try to open tb_acc_event
        Cursor cursor = this.getReadableDatabase().query("tb_acc_event",
                null,
                "acc_event_code =? ",
                new String[]{accEventCode},
                null, null, null);

        //cursor must be not null and moveToFirst must success
        JSONObject item;
        // A null cursor or an unknown code gives an empty array, which getAccountingRecords
        // reports as failure.
        if(cursor == null) {
            return accEventRecords;
        } else if(!(cursor.moveToFirst())) {
            cursor.close();
            return accEventRecords;
        }
        //cursor is ready to read, now find info from cursor

        //variable to be used
        AppLogger mJson = new AppLogger();
        // Sides are decided from event_acc_dr alone, by substring test. Any code absent from the
        // dr text counts as credit, and a code that is part of a longer code in the list would
        // count as debit; for example, L3WhTax would match inside L3WhTax01.
        String accCashInOut = cursor.getString(cursor.getColumnIndex("acc_cash_in_out"));
        String eventAccDr = cursor.getString(cursor.getColumnIndex("event_acc_dr"));
        String eventAccCr = cursor.getString(cursor.getColumnIndex("event_acc_cr"));

        // Each posting fills this object and then replaces it with a fresh one after adding it, so
        // no two entries share fields.
        JSONObject eventRecord = new JSONObject();

        //read items and paid via text from database
        String mItems = cursor.getString(cursor.getColumnIndex("items"));
        String paidViaText = cursor.getString(cursor.getColumnIndex("paid_via_text"));
        // Closed as soon as the needed columns are read, before any of the early returns below.
        cursor.close();

        //check 1st parameter: if items not found, then
        // return immediately
        if(mItems == null) {
            // Error records use an empty dr_cr so that callers can tell them apart from postings.
            item = new JSONObject();
            item.put("dr_cr","");
            item.put("error_msg", "no items");
            accEventRecords.put(item);
            return accEventRecords;
        }

        //saved input values of placeholder items
        Bundle internalValue = new Bundle();
        Bundle keepInputValue = new Bundle();

        //filter items from selected language column
        mItems= mJson.getJsonField(mItems, language);

        // Each item becomes a ContentValues that the loop reads through getAsString. The keys it
        // relies on are items_text, items_type, items_code and event_acc_code.
        ArrayList<ContentValues> itemsToAcc = new ArrayList<>();

        //normal json to json array, then fill item to values[]
        JSONArray itemsJsonArray;
        try{
            // The language-specific items text must parse as a JSON array; otherwise a single
            // error record is returned and nothing posts.
            itemsJsonArray = new JSONArray(mItems);
        }
        catch (JSONException e){
            e.printStackTrace();
            item = new JSONObject();
            item.put("dr_cr","");
            item.put("error_msg", "items is not json");
            accEventRecords.put(item);
            return accEventRecords;
        }

        //convert json array to list of ContentValues
        AppLogger.jsonArrayToValues(itemsJsonArray, itemsToAcc);

        //build debit / credit records from the items
        String errorMsg = "";
        // Every posted amount feeds these totals, including the extra E2SSO and L2SSO_WH postings,
        // and their difference becomes the balancing payment entry.
        double drTotal = 0;
        double crTotal = 0;
        String total;
        String itemsText;
        String itemType;
        // Remembers the first choice item left unanswered while it is still null. An accepted
        // choice sets it to empty. In bank_borrow, answering only the short-term choice sets it to
        // ?Short_or_long at the long-term item and then to empty, so no error is raised; answering
        // neither leaves ?Short_or_long for the error message.
        String saveInputValue = null;
        for(ContentValues singleRecord : itemsToAcc) {

            //get "items_text" to be searched in the event details
            itemsText = singleRecord.getAsString("items_text");

            // Items without items_text are skipped, because the answer lookup is keyed by that
            // text.
            if ((itemsText != null) && !(itemsText.isEmpty())) {

                //get "event code" of the item from the tb_acc_event
                String eventCode = singleRecord.getAsString("event_acc_code");
                // A missing code becomes empty so that the equals test below does not meet null.
                if (eventCode == null) {
                    eventCode = "";
                }

                //items whose event code is "ignore" do not go to ACC
                if (!(eventCode.equals(IGNORE_CODE))) {

                    //---------------classify item type---------------
                    // "y" for a choice, "d" for an amount, "t" for text
                    itemType = singleRecord.getAsString("items_type");

                    //get itemCode for saving input value
                    String accItemCode = singleRecord.getAsString("items_code");

                    //get the input value of this item
                    total = accEventDetails.getString(itemsText);
                    // A missing answer is treated the same as empty text.
                    if (total == null) {
                        total = "";
                    }

                    //no input for this item
                    if (total.isEmpty()) {

                        //maybe [type = "y"] or
                        //  [type = "d" with value missing ==> add to error message]
                        if (itemType.equals("y")) {
                            // Only the first unanswered choice is recorded, and only before any
                            // choice has been accepted.
                            if (saveInputValue == null) {
                                saveInputValue = accItemCode;
                            }
                        } else if (itemType.equals("d")) {
                            // An unanswered amount adds its items_text and a comma to the error
                            // message. It still posts below, with amount 0 and an empty value
                            // string.
                            errorMsg = errorMsg + itemsText + ",";
                        } else if (itemType.equals("t")) {
                            //text item: nothing to report
                        }
                    }

                    //extract [input item]
                    if (itemType.equals("y")) {

                        //the choice was selected
                        if (total.equals("1")) {

                            // A choice posts only when an earlier placeholder amount item has
                            // parked a non-empty value under this choice's items_code. Placeholder
                            // amount items must therefore come before their choices in the item
                            // list.
                            String savedValue = internalValue.getString("saved_input_value" + accItemCode);
                            if ((savedValue != null) && (!(savedValue.isEmpty()))) {

                                // The parked text came from String.valueOf(double), for example
                                // 5000.0, so it parses back. The total uses the number while the
                                // entry stores the text.
                                double extractedInputValue = Double.valueOf(savedValue);

                                // The choice's own event code picks the side. L1LongDebt is
                                // credited in bank_borrow, whose dr list lacks it, and debited in
                                // bank_paid, whose dr list contains it.
                                boolean isEventAccDrContainCode = eventAccDr.contains(eventCode);
                                if (isEventAccDrContainCode) {
                                    drTotal = drTotal + extractedInputValue;
                                    eventRecord.put("dr_cr", "dr");
                                } else {
                                    crTotal = crTotal + extractedInputValue;
                                    eventRecord.put("dr_cr", "cr");
                                }
                                // Each posting holds dr_cr plus one key, the account code, whose
                                // value is the amount as text.
                                eventRecord.put(eventCode, savedValue);
                                accEventRecords.put(eventRecord);
                                eventRecord = new JSONObject();

                                //for the case L2SSO_wait: half of the amount is debited to E2SSO
                                if ((!isEventAccDrContainCode) && (eventCode.equals(L2SSO_WAIT_CODE))) {
                                    // A credited L2SSO_wait of 1000 adds a second entry debiting
                                    // E2SSO with 500.0 and raises drTotal by 500.
                                    drTotal = drTotal + extractedInputValue / 2;
                                    eventRecord.put("dr_cr", "dr");
                                    eventRecord.put("E2SSO", String.valueOf(extractedInputValue / 2));
                                    accEventRecords.put(eventRecord);
                                    eventRecord = new JSONObject();
                                }

                                //for the case L2SSO_WH
                                if ((isEventAccDrContainCode) && (eventCode.equals("L2SSO_WH"))) {
                                    // When L2SSO_WH is on the dr side, a second dr entry for the
                                    // same amount goes to L2SSO_ACC if the dr list names it,
                                    // otherwise to E2SSO. drTotal therefore grows by twice the
                                    // amount. If neither code is listed, the entry carries only
                                    // dr_cr.
                                    drTotal = drTotal + extractedInputValue;
                                    eventRecord.put("dr_cr", "dr");
                                    if (eventAccDr.contains("L2SSO_ACC")) {
                                        eventRecord.put("L2SSO_ACC", savedValue);
                                    } else if (eventAccDr.contains("E2SSO")) {
                                        eventRecord.put("E2SSO", savedValue);
                                    }
                                    accEventRecords.put(eventRecord);
                                    eventRecord = new JSONObject();
                                }

                                //clear value
                                internalValue.remove("saved_input_value" + accItemCode);
                                saveInputValue = "";
                            }
                        }
                    }
                    else  //for "item type" which is not "yes"
                    {
                        //convert the input to an amount, ignoring thousands separators
                        double amount;
                        // Thousands separators are stripped, so 1,250.50 becomes 1250.50. Other
                        // non-numeric text makes Double.valueOf throw NumberFormatException, which
                        // neither this method nor getAccountingRecords catches.
                        total = total.replace(",","");
                        if (!total.isEmpty()) {
                            amount= Double.valueOf(total);
                        } else {
                            amount = 0;
                        }

                        //placeholder code: keep the amount until its choice is selected
                        if(eventCode.substring(0,1).equals(PLACE_HOLDER_PREFIX)) {
                            // Parks String.valueOf(amount), for example 1250.5. It adds nothing to
                            // the totals until a choice claims it, and a second amount item with
                            // the same placeholder overwrites it.
                            internalValue.putString("saved_input_value" + eventCode, String.valueOf(amount));
                        }
                        else {
                            boolean isEventAccDrContainCode = eventAccDr.contains(eventCode);
                            if (isEventAccDrContainCode) {
                                drTotal = drTotal + amount;
                                eventRecord.put("dr_cr", "dr");
                            } else {
                                crTotal = crTotal + amount;
                                eventRecord.put("dr_cr", "cr");
                            }
                            // The posted value is the separator-free input text, not the parsed
                            // number, so 1,000 posts as 1000 while the total adds 1000.0.
                            eventRecord.put(eventCode, total);
                            accEventRecords.put(eventRecord);
                            eventRecord = new JSONObject();

                            //for the case L2SSO_wait: half of the amount is debited to E2SSO
                            if ((!isEventAccDrContainCode) && (eventCode.equals(L2SSO_WAIT_CODE))) {
                                // The same half split as for choices, applied to amounts posted
                                // directly.
                                drTotal = drTotal + amount / 2;
                                eventRecord.put("dr_cr", "dr");
                                eventRecord.put("E2SSO", String.valueOf(amount / 2));
                                accEventRecords.put(eventRecord);
                                eventRecord = new JSONObject();
                            }

                            //for the case L2SSO_WH
                            if ((isEventAccDrContainCode) && (eventCode.equals("L2SSO_WH"))) {
                                // The same doubling as for choices. In paid_sso_big_org2 an input
                                // of 700 gives dr L2SSO_WH 700 and dr E2SSO 700, and the balancing
                                // entry credits the payment account with 1400.0.
                                drTotal = drTotal + amount;
                                eventRecord.put("dr_cr", "dr");
                                if (eventAccDr.contains("L2SSO_ACC")) {
                                    eventRecord.put("L2SSO_ACC", total);
                                } else if (eventAccDr.contains("E2SSO")) {
                                    eventRecord.put("E2SSO", total);
                                }
                                accEventRecords.put(eventRecord);
                                eventRecord = new JSONObject();
                            }
                        }
                    }
                }
            }
        }

        //create paid_via record
        if(paidViaText != null) {
            // The balancing entry needs both the row's paid_via_text and a paid_via_text answer.
            // Without either, no payment entry is added and the totals are left unbalanced in the
            // output.
            String paymentText = accEventDetails.getString("paid_via_text");
            if (paymentText != null) {
                item = new JSONObject();
                //get paid via text in Thai
                String paidViaThai = mJson.getJsonField(paidViaText, "th");
                            //split paid_via_text to string array
                            List<String> mPaidViaList = new ArrayList<>(Arrays.asList(paidViaThai.split(",")));

                            // For other languages the answer is matched against that language's
                            // comma list and replaced by the Thai label at the same position,
                            // because accountForPaymentLabel only knows Thai labels. An answer not
                            // found there stays as given and maps to an empty account code.
                            if(!(language.equals("th"))) {
                                //find paid via text in particular language
                                String paidViaMLanguageTB = mJson.getJsonField(paidViaText, language);
                                //split paid_via_text to string array
                                List<String> mPaidViaListMLanguageTB = new ArrayList<>(Arrays.asList(paidViaMLanguageTB.split(",")));

                                //map the input to the Thai text at the same position
                                for(int iPaid = 0; iPaid< mPaidViaListMLanguageTB.size(); iPaid ++) {
                                    if (paymentText.equals(mPaidViaListMLanguageTB.get(iPaid))) {
                                        // The lists align by position: the second label in the
                                        // language list maps to the second Thai label.
                                        paymentText = mPaidViaList.get(iPaid);
                                        break;
                                    }
                                }
                            } else if (!("," + paidViaThai + ",").contains("," + paymentText + ",")) {
                                // In Thai the answer must equal one whole entry of the list.
                                // Wrapping both sides in commas blocks partial matches: a list
                                // holding PromptPay contains ",PromptPay," but not ",Prompt,". An
                                // invalid answer is cleared, so the balancing amount lands under
                                // an empty account code.
                                errorMsg = errorMsg + "and invalid payment choice,";
                                paymentText = "";
                            }

                            String accountPost = accountForPaymentLabel(paymentText);
                            // For paid_salary_simple with salary 10000, tax 500 and social
                            // security 750: dr 10000, cr 500, cr 750 and dr E2SSO 375. That gives
                            // drTotal 10375 and crTotal 1250, so the difference is 9125.
                            double mVar01 = drTotal - crTotal;
                            //cr or dr
                            if (mVar01 > 0) {
                                // More debit than credit means money left through the payment
                                // account, so it is credited with the difference, 9125.0 in the
                                // salary example. Equal totals take the dr branch.
                                item.put("dr_cr", "cr");
                                item.put(accountPost, String.valueOf(mVar01));
                            } else {
                                item.put("dr_cr", "dr");
                                // Negating keeps the amount positive. bank_borrow with 5000
                                // credited to a debt account gives a difference of -5000 and a dr
                                // entry of 5000.0 on the payment account.
                                item.put(accountPost, String.valueOf(-mVar01));
                            }
                            accEventRecords.put(item);
                            item = new JSONObject();

                }
        }

        //report a choice item that did not get a saved input value
        if((saveInputValue != null) && !saveInputValue.isEmpty()) {
            // Prefixes a comma, so a lone unanswered choice with no other errors gives the message
            // ,?Short_or_long.
            errorMsg = errorMsg + "," + saveInputValue;
        }

        //add the error record
        if(!errorMsg.isEmpty()) {
            // Appended after all postings and the payment entry, so callers reading the array in
            // order see the error record last.
            item = new JSONObject();
            item.put("dr_cr","");
            item.put("error_msg", errorMsg);
            accEventRecords.put(item);
        }

        return accEventRecords;
    }

    /**
     * Posts an event by reading acc_event_code, s_language and acc_event_details. The details JSON
     * text becomes a Bundle through jsonToBundle and goes to buildEventRecords. The records return
     * as JSON text under acc_event_records. Any non-empty array counts as Success, even one
     * holding only an error record, while an empty array leaves iResult at -1. The language is
     * passed on as given, without the th default the other methods apply.
     */
    Bundle getAccountingRecords(Bundle b) {
        //prepare return value
        Bundle ret = new Bundle();

        //default result
        ret.putInt("iResult",-1);
        ret.putString("sResult","please check input");

        //read input
        String accEventCode = b.getString("acc_event_code");
        String initialLanguage = b.getString("s_language");

        AppLogger mJsonObj = new AppLogger();
        String mAccEventDetails = b.getString("acc_event_details");
        Bundle mAccEventBundle = mJsonObj.jsonToBundle(mAccEventDetails);
        JSONArray mAccEventRecords = null;
        try {
            mAccEventRecords = buildEventRecords(accEventCode,initialLanguage,mAccEventBundle);
        } catch (JSONException e) {

        }

        if((mAccEventRecords.length() > 0)) {
            ret.putString("sResult","Success");
            ret.putInt("iResult",0);
            mAccEventRecords.toString();
            ret.putString("acc_event_records", mAccEventRecords.toString());
        }
        return ret;
    }

    /**
     * Returns the events as a JSON array of acc_event_code and acc_event_text pairs ordered by
     * seq, optionally only those with a matching acc_cash_in_out. The result is Success in every
     * case, and with no rows the list is an empty JSON array.
     */
    Bundle listEventCodeTexts(Bundle b, String searchBasePrev) {
        Bundle ret = new Bundle();

        ret.putString("sResult","Success");
        ret.putInt("iResult",0);

        ret.putString("acc_event_code_text_list","");

        //read language
        String mLanguage = b.getString("s_language");
        if((mLanguage == null) || mLanguage.isEmpty()) {
            mLanguage = "th";
        }
        String mCashInOut = b.getString("acc_cash_in_out");
        if(mCashInOut == null) {
            mCashInOut = "";
        } else if (!(mCashInOut.equalsIgnoreCase("I") || mCashInOut.equalsIgnoreCase("O"))) {
            mCashInOut = "";
        }

        //build json array (by mLanguage)
        JSONArray eventJson = new JSONArray();

        //open db
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        if(mCashInOut.isEmpty()) {
            // seq is TEXT, so ORDER BY compares strings. The two-digit seeded values still sort
            // numerically, which places dividend (83) before t51 (84) and t50 (85) although it is
            // inserted after them.
            cursor = db.query("tb_acc_event",null,null,null,null,null,SEQ_COLUMN);
        } else {
            cursor = db.query("tb_acc_event",null,"acc_cash_in_out =? ",new String[]{mCashInOut},null,null,SEQ_COLUMN);
        }
        if (cursor != null) {
            if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
                //create event text
                JSONObject eventItem;
                String eventCode;
                String eventText;

                AppLogger mJson = new AppLogger();

                do {
                    eventItem = new JSONObject();

                    eventCode = cursor.getString(cursor.getColumnIndex("acc_event_code"));
                    eventText = cursor.getString(cursor.getColumnIndex("event_text"));

                    // When getJsonField yields empty text for the language, the event is left out,
                    // so events without that language are hidden instead of shown blank.
                    eventText = mJson.getJsonField(eventText,mLanguage);

                    if(!(eventText.isEmpty())) {
                        //fill event item
                        try {
                            eventItem.put("acc_event_code", eventCode);
                            eventItem.put("acc_event_text", eventText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        eventJson.put(eventItem);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        ret.putString("acc_event_code_text_list", eventJson.toString());

        return ret;
    }

    /**
     * Runs on first open and again at the end of every onUpgrade. The table is rebuilt from
     * getTableSchema through recreateTable, and the defaults are inserted only when the table then
     * has no rows, so seeding never adds to existing rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AccountSyncHelper dbHelper = new AccountSyncHelper();

        String tbAccEvent = getTableSchema();
        dbHelper.recreateTable(db, "tb_acc_event", tbAccEvent);

        //fill default events into an empty table
        if((DatabaseUtils.queryNumEntries(db, "tb_acc_event", null, null) == 0L)) {
            insertDefaultEvents(db);
        }
    }

    /**
     * Seeds the event templates with one reused ContentValues, inserted after each event is filled
     * in. Values persist between inserts, so a column not set again keeps the previous event's
     * value. acc_policy is set only for the salary and social security events, so t01 and every
     * event after paid_sso_big_org2 are stored with BIG_ORG_SSO.
     */
    private void insertDefaultEvents(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(SEQ_COLUMN, "30");
        cv.put("acc_policy", "SIMPLE_SSO");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "paid_salary_simple");
        // event_text and paid_via_text are JSON objects with a single th key. The paid_via_text
        // value is a comma list whose labels must match accountForPaymentLabel for the balancing
        // entry to get an account.
        cv.put("event_text", "{\"th\":\"จ่ายเงินเดือนพนักงาน(อย่างง่าย)\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,โอนเข้าบัญชีออมทรัพย์,PromptPay\"}");
        cv.put("b_p_g_code","P");
        cv.put("b_p_g_text","");
        // Only substring tests read this list. Empty slots between commas and slash-joined
        // alternatives are never split, and a slash-joined entry such as L1ShortDebt/L1LongDebt
        // still contains each of its codes.
        cv.put("event_acc_dr","E2SalaryAndOther,E2SSO");
        // Sides come from event_acc_dr alone in buildEventRecords, so a code is credited just by
        // being absent from the dr list.
        cv.put("event_acc_cr","L3WhTax01,L2SSO_wait,,A1Cash,A1Current,A1Saving,A1PromptPay,");

        JSONObject jsonItem;
        JSONObject jsonItems = new JSONObject();
        JSONArray jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงินเดือน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","E2SalaryAndOther");
            jsonRecords.put(jsonItem);
            // items holds a JSON object whose th value is the item array serialized to a string.
            // It is rewritten after each item is added, so only the final write, holding every
            // item, is stored.
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());

            jsonItem = new JSONObject();
            jsonItem.put("items_code","2");
            jsonItem.put("items_text","ภาษีหัก ณ ที่จ่าย ค้างจ่าย (ภงด.1)");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L3WhTax01");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());

            jsonItem = new JSONObject();
            jsonItem.put("items_code","3");
            jsonItem.put("items_text","เงินประกันสังคม รอนำส่ง");
            jsonItem.put("items_type","d");
            // Credited here because the dr list lacks it, which adds the extra half debit to
            // E2SSO.
            jsonItem.put("event_acc_code","L2SSO_wait");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        // Reuses the same ContentValues, so each new event must overwrite every column it needs.
        cv.put(SEQ_COLUMN, "31");
        cv.put("acc_policy", "BIG_ORG_SSO");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "paid_salary_big_org");
        cv.put("event_text", "{\"th\":\"จ่ายเงินเดือนพนักงาน(กิจการขนาดใหญ่)\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,โอนเข้าบัญชีออมทรัพย์,PromptPay\"}");
        cv.put("b_p_g_code","P");
        cv.put("b_p_g_text","");
        cv.put("event_acc_dr","E2SalaryAndOther");
        // L2SSO_WH is credited in this event because the dr list lacks it, so the doubling, which
        // applies only on the dr side, does not happen.
        cv.put("event_acc_cr","L3WhTax01,L2SSO_WH,,A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงินเดือน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","E2SalaryAndOther");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());

            jsonItem = new JSONObject();
            jsonItem.put("items_code","2");
            jsonItem.put("items_text","ภาษีหัก ณ ที่จ่าย ค้างจ่าย (ภงด.1)");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L3WhTax01");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());

            jsonItem = new JSONObject();
            jsonItem.put("items_code","3");
            jsonItem.put("items_text","เงินประกันสังคม หัก ณ ที่จ่าย");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L2SSO_WH");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        // Sets no acc_policy, so this row keeps BIG_ORG_SSO from the event before it.
        cv.put(SEQ_COLUMN, "32");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "t01");
        cv.put("event_text", "{\"th\":\"ยื่น ภ.ง.ด 1 (ไม่เกินวันที่ 7)\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ค\"}");
        cv.put("b_p_g_code","G");
        cv.put("b_p_g_text","");
        cv.put("event_acc_dr","L3WhTax01");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L3WhTax01");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "33");
        cv.put("acc_policy", "SIMPLE_SSO");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "paid_sso_simple");
        cv.put("event_text", "{\"th\":\"ยื่นประกันสังคม(ไม่เกินวันที่ 15)(อย่างง่าย)\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ค\"}");
        cv.put("b_p_g_code","G");
        cv.put("b_p_g_text","");
        cv.put("event_acc_dr","L2SSO_wait");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L2SSO_wait");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "34");
        cv.put("acc_policy", "BIG_ORG_SSO");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "paid_sso_big_org1");
        cv.put("event_text", "{\"th\":\"ยื่นประกันสังคม(ไม่เกินวันที่ 15 มค.)(กิจการขนาดใหญ่)\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ค\"}");
        cv.put("b_p_g_code","G");
        cv.put("b_p_g_text","");
        // Both codes in the dr list make L2SSO_WH a debit and make L2SSO_ACC the account for the
        // matching second debit.
        cv.put("event_acc_dr","L2SSO_ACC,L2SSO_WH");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L2SSO_WH");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "35");
        cv.put("acc_policy", "BIG_ORG_SSO");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "paid_sso_big_org2");
        cv.put("event_text", "{\"th\":\"ยื่นประกันสังคม(ไม่เกินวันที่ 15 กพ.-ธค.)(กิจการขนาดใหญ่)\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ค\"}");
        cv.put("b_p_g_code","G");
        cv.put("b_p_g_text","");
        // L2SSO_ACC is absent here, so the second debit for L2SSO_WH goes to E2SSO instead.
        cv.put("event_acc_dr","E2SSO,L2SSO_WH");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L2SSO_WH");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "41");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "t53");
        cv.put("event_text", "{\"th\":\"ยื่นแบบ ภ.ง.ด 53 (หัก ภาษี ณ ที่จ่าย นิติบุคคล)\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ค,โอนผ่านตู้ ATM,PromptPay\"}");
        cv.put("b_p_g_code","B");
        cv.put("b_p_g_text","");
        cv.put("event_acc_dr","L3WhTax");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L3WhTax");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "42");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "t3");
        cv.put("event_text", "{\"th\":\"ยื่นแบบ ภ.ง.ด 3 (หัก ภาษี ณ ที่จ่าย บุคคลธรรมดา)\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ค,โอนผ่านตู้ ATM,PromptPay\"}");
        cv.put("b_p_g_code","P");
        cv.put("b_p_g_text","");
        cv.put("event_acc_dr","L3WhTax");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L3WhTax");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "43");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "t30");
        cv.put("event_text", "{\"th\":\"ยื่นแบบภพ.30 และจ่ายภาษีมูลค่าเพิ่ม\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ค,โอนผ่านตู้ ATM,PromptPay\"}");
        cv.put("b_p_g_code","G");
        cv.put("b_p_g_text","");
        cv.put("event_acc_dr","L5RevDep");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L5RevDep");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        // Cash-in events list the payment accounts on the dr side, so item codes not found there,
        // such as the debt accounts, are credited.
        cv.put(SEQ_COLUMN, "56");
        cv.put("acc_cash_in_out","I");
        cv.put("acc_event_code", "bank_borrow");
        cv.put("event_text", "{\"th\":\"กู้เงินมาลงทุนในกิจการ\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ครับ/ดราฟท์,โอนเข้าบัญชีออมทรัพย์,PromptPay\"}");
        // Comma lists passed through unchanged by getEventDetails; nothing in this class reads
        // their positions.
        cv.put("b_p_g_code","B,P");
        cv.put("b_p_g_text","กู้จากธนาคาร,กู้จากคนรู้จัก");
        cv.put("event_acc_dr",",A1Cash,A1Current,A1Saving,A1PromptPay,");
        cv.put("event_acc_cr","L1ShortDebt/L1LongDebt");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            // The amount item uses a placeholder code, and the two choice items below carry it as
            // items_code. The one answered 1 posts the parked amount under its own debt account.
            jsonItem.put("event_acc_code","?Short_or_long");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","?Short_or_long");
            jsonItem.put("items_text","สัญญากู้นานกว่า 1 ปี");
            jsonItem.put("items_type","y");
            jsonItem.put("event_acc_code","L1LongDebt");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","?Short_or_long");
            jsonItem.put("items_text","สัญญากู้ไม่เกิน 1 ปี");
            jsonItem.put("items_type","y");
            jsonItem.put("event_acc_code","L1ShortDebt");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","4");
            jsonItem.put("items_text","เลขที่สัญญา");
            jsonItem.put("items_type","t");
            // A reference-number text item; the ignore code keeps it out of every posting and out
            // of the error checks.
            jsonItem.put("event_acc_code",IGNORE_CODE);
            jsonRecords.put(jsonItem);

            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "57");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "bank_paid");
        cv.put("event_text", "{\"th\":\"คืนเงินกู้\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ค,ถอนจากบัญชีออมทรัพย์\"}");
        cv.put("b_p_g_code","B,P");
        cv.put("b_p_g_text","กู้จากธนาคาร,กู้จากคนรู้จัก");
        // Both debt codes sit inside the slash-joined entry, so either selected choice is debited,
        // and E5Int is debited as well.
        cv.put("event_acc_dr","L1ShortDebt/L1LongDebt,E5Int");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดคืนเงินต้นเป็นเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","?Short_or_long");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","?Short_or_long");
            jsonItem.put("items_text","สัญญากู้นานกว่า 1 ปี");
            jsonItem.put("items_type","y");
            jsonItem.put("event_acc_code","L1LongDebt");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","?Short_or_long");
            jsonItem.put("items_text","สัญญากู้ไม่เกิน 1 ปี");
            jsonItem.put("items_type","y");
            jsonItem.put("event_acc_code","L1ShortDebt");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","2");
            jsonItem.put("items_text","ดอกเบี้ย");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","E5Int");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","5");
            jsonItem.put("items_text","เลขที่สัญญา");
            jsonItem.put("items_type","t");
            jsonItem.put("event_acc_code",IGNORE_CODE);
            jsonRecords.put(jsonItem);

            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "58");
        cv.put("acc_cash_in_out","I");
        cv.put("acc_event_code", "invest");
        cv.put("event_text", "{\"th\":\"ลงทุนในกิจการ\"}");
        String paidViaName = "{\"th\":\"เงินสด,ฝากเข้าบัญชีออมทรัพย์,ฝากเข้าบัญชีกระแสรายวัน,PromptPay,ที่ดิน,อาคาร,ทรัพย์สินอื่นๆ\"}";
        cv.put("paid_via_text",paidViaName);
        cv.put("b_p_g_code","P,B,G");
        cv.put("b_p_g_text","เงินลงทุนจากคนรู้จัก,เงินลงทุนจากบริษัทอื่น,IPO");
        cv.put("event_acc_dr",",A1Cash,A1Current,A1Saving,A1PromptPay,");
        cv.put("event_acc_cr","C1ParShare");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            // E1ParShare is not in this event's dr list, so the amount is credited and the payment
            // account gets the balancing debit.
            jsonItem.put("event_acc_code","E1ParShare");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "59");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "divest");
        cv.put("event_text", "{\"th\":\"ถอนเการลงทุนออกจากกิจการ\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,ถอนจากบัญชีออมทรัพย์,เช็ค,ที่ดิน,อาคาร,ทรัพย์สินอื่นๆ\"}");
        cv.put("b_p_g_code","P,B,G");
        cv.put("b_p_g_text","เงินลงทุนจากคนรู้จัก,เงินลงทุนจากบริษัทอื่น,IPO");
        // Here E1ParShare is in the dr list, so the withdrawn amount is debited and the payment
        // account is credited.
        cv.put("event_acc_dr","E1ParShare");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","E1ParShare");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "60");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "emp_borrow");
        cv.put("event_text", "{\"th\":\"ให้กรรมการและลูกจ้างยืมเงิน\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,ถอนจากบัญชีออมทรัพย์,เช็ค\"}");
        cv.put("b_p_g_code","P");
        cv.put("b_p_g_text","");
        cv.put("event_acc_dr","A5EmpLend");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","A5EmpLend");
            jsonRecords.put(jsonItem);
            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "61");
        cv.put("acc_cash_in_out","I");
        cv.put("acc_event_code", "bank_int");
        cv.put("event_text", "{\"th\":\"ได้รับดอกเบี้ยจากเงินฝากออมทรัพย์\"}");
        cv.put("paid_via_text","{\"th\":\"ฝากเข้าบัญชีออมทรัพย์\"}");
        cv.put("b_p_g_code","B");
        cv.put("b_p_g_text","");
        // A3WhTax is in the dr list and R5Int is not. Interest 100 with tax 15 gives dr 15, cr 100
        // and a balancing dr of 85.0 on A1Saving, the account the single listed payment label maps
        // to.
        cv.put("event_acc_dr","A3WhTax,,A1Cash,A1Current,A1Saving,A1PromptPay,");
        cv.put("event_acc_cr","R5Int");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดดอกเบี้ย");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","R5Int");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","2");
            jsonItem.put("items_text","ถูกหักภาษี");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","A3WhTax");
            jsonRecords.put(jsonItem);

            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);


        cv.put(SEQ_COLUMN, "62");
        cv.put("acc_cash_in_out","I");
        cv.put("acc_event_code", "emp_paid");
        cv.put("event_text", "{\"th\":\"กรรมการหรือลูกจ้างคืนเงินกู้ หรือดอกเบี้ยให้กิจการ\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,ฝากเข้าบัญชีออมทรัพย์,ฝากเข้าบัญชีกระแสรายวัน,PromptPay\"}");
        cv.put("b_p_g_code","P");
        cv.put("b_p_g_text","");
        cv.put("event_acc_dr",",A1Cash,A1Current,A1Saving,A1PromptPay,");
        // Both principal and interest codes are missing from the dr list, so both are credited and
        // the payment account takes their sum as a debit.
        cv.put("event_acc_cr","A5EmpLend,R5IntEmp");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","เงินต้น");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","A5EmpLend");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","2");
            jsonItem.put("items_text","ดอกเบี้ย");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","R5IntEmp");
            jsonRecords.put(jsonItem);

            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        // Fee 1000 with withholding 30 gives dr E1Service 1000, cr L3WhTax 30 and a balancing cr
        // of 970.0 on the payment account.
        cv.put(SEQ_COLUMN, "64");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "acc_charge");
        cv.put("event_text", "{\"th\":\"จ่ายค่าทำบัญชี\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,ถอนจากบัญชีออมทรัพย์,เช็ค\"}");
        cv.put("b_p_g_code","B,P");
        cv.put("b_p_g_text","จ่ายสำนักงานบัญชี,จ่ายผู้ทำบัญชีโดยตรง");
        cv.put("event_acc_dr","E1Service");
        cv.put("event_acc_cr","L3WhTax,,A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ค่าทำบัญชี");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","E1Service");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","2");
            jsonItem.put("items_text","หักภาษี ณ ที่จ่ายไว้");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L3WhTax");
            jsonRecords.put(jsonItem);

            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "65");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "aud_charge");
        cv.put("event_text", "{\"th\":\"จ่ายค่าสอบบัญชี (ของปีก่อน)\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,ถอนจากบัญชีออมทรัพย์,เช็ค\"}");
        cv.put("b_p_g_code","B,P");
        cv.put("b_p_g_text","จ่ายสำนักงานสอบบัญชี,จ่ายผู้สอบบัญชีโดยตรง");
        cv.put("event_acc_dr","L1Service");
        cv.put("event_acc_cr","L3WhTax,,A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ค่าสอบบัญชีค้างจ่าย");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L1Service");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","2");
            jsonItem.put("items_text","หักภาษี ณ ที่จ่ายไว้");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L3WhTax");
            jsonRecords.put(jsonItem);

            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "84");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "t51");
        cv.put("event_text", "{\"th\":\"จ่ายภาษีตามแบบ ภ.ง.ด.51 (ภาษีนิติบุคคลครึ่งปี)\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ค,โอนผ่านตู้ ATM,PromptPay\"}");
        cv.put("b_p_g_code","B");
        cv.put("b_p_g_text","");
        cv.put("event_acc_dr","A5TaxIncomeMid");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","A5TaxIncomeMid");
            jsonRecords.put(jsonItem);

            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        cv.put(SEQ_COLUMN, "85");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "t50");
        cv.put("event_text", "{\"th\":\"จ่ายภาษีตามแบบ ภ.ง.ด.50 (ภาษีนิติบุคคลปลายปี)\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ค,โอนผ่านตู้ ATM,PromptPay\"}");
        cv.put("b_p_g_code","B");
        cv.put("b_p_g_text","");
        cv.put("event_acc_dr","L5TaxIncomeEnd");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L5TaxIncomeEnd");
            jsonRecords.put(jsonItem);

            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        // Inserted after seq 84 and 85 but listed before them because of its seq.
        cv.put(SEQ_COLUMN, "83");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "dividend");
        cv.put("event_text", "{\"th\":\"จ่ายปันผลให้ผู้ถือหุ้น\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,ถอนจากบัญชีออมทรัพย์,เช็ค\"}");
        cv.put("b_p_g_code","B,P");
        cv.put("b_p_g_text","ผู้ถือหุ้นเป็นบริษัท,ผู้ถือหุ้นเป็นบุคคลธรรมดา");
        cv.put("event_acc_dr","E5Div");
        cv.put("event_acc_cr","L3WhTax,,A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงินปันผล");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","E5Div");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","2");
            jsonItem.put("items_text","หักภาษี ณ ที่จ่ายไว้");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","L3WhTax");
            jsonRecords.put(jsonItem);

            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        // The C2Fund codes are absent from the dr list, so the selected fund account is credited
        // and the payment account debited.
        cv.put(SEQ_COLUMN, "91");
        cv.put("acc_cash_in_out","I");
        cv.put("acc_event_code", "get_fund");
        cv.put("event_text", "{\"th\":\"รับบริจาค\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ครับ/ดราฟท์,โอนเข้าบัญชีออมทรัพย์,PromptPay,ที่ดิน,อาคาร,ทรัพย์สินอื่นๆ\"}");
        cv.put("b_p_g_code","B,P,G");
        cv.put("b_p_g_text","");
        cv.put("event_acc_dr",",A1Cash,A1Current,A1Saving,A1PromptPay,");
        cv.put("event_acc_cr","C2Fund2/C2Fund1/C2Fund3");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            // A placeholder amount shared by the three choices below; the one answered 1 claims
            // it.
            jsonItem.put("event_acc_code","?B_P_G");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","?B_P_G");
            jsonItem.put("items_text","รับบริจาคทั่วไป");
            jsonItem.put("items_type","y");
            jsonItem.put("event_acc_code","C2Fund1");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","?B_P_G");
            jsonItem.put("items_text","รับบริจาคจากหน่วยธุรกิจ");
            jsonItem.put("items_type","y");
            jsonItem.put("event_acc_code","C2Fund2");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","?B_P_G");
            jsonItem.put("items_text","รับเงินอุดหนุนจากรัฐ");
            jsonItem.put("items_type","y");
            jsonItem.put("event_acc_code","C2Fund3");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","4");
            jsonItem.put("items_text","เลขที่ใบอนุโมทนาบัตร");
            jsonItem.put("items_type","t");
            jsonItem.put("event_acc_code",IGNORE_CODE);
            jsonRecords.put(jsonItem);

            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

        // Every E9Donate code appears in the slash-joined dr list, so the selected choice is
        // debited and the payment account gets the balancing credit.
        cv.put(SEQ_COLUMN, "92");
        cv.put("acc_cash_in_out","O");
        cv.put("acc_event_code", "donation");
        cv.put("event_text", "{\"th\":\"บริจาค\"}");
        cv.put("paid_via_text","{\"th\":\"เงินสด,เช็ครับ/ดราฟท์,โอนเข้าบัญชีออมทรัพย์,PromptPay,ที่ดิน,อาคาร,ทรัพย์สินอื่นๆ\"}");
        cv.put("b_p_g_code","B,P,G,G");
        cv.put("b_p_g_text","");
        cv.put("event_acc_dr","E9Donate2/E9Donate1/E9Donate3/E9Donate4");
        cv.put("event_acc_cr",",A1Cash,A1Current,A1Saving,A1PromptPay,");

        jsonItems = new JSONObject();
        jsonRecords = new JSONArray();
        try {
            jsonItem = new JSONObject();
            jsonItem.put("items_code","1");
            jsonItem.put("items_text","ยอดเงิน");
            jsonItem.put("items_type","d");
            jsonItem.put("event_acc_code","?B_P_G");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","?B_P_G");
            jsonItem.put("items_text","บริจาคให้องค์กร มูลนิธิ");
            jsonItem.put("items_type","y");
            jsonItem.put("event_acc_code","E9Donate2");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","?B_P_G");
            jsonItem.put("items_text","บริจาคให้บุคคลธรรมดา");
            jsonItem.put("items_type","y");
            jsonItem.put("event_acc_code","E9Donate1");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","?B_P_G");
            jsonItem.put("items_text","บริจาคให้วัด");
            jsonItem.put("items_type","y");
            jsonItem.put("event_acc_code","E9Donate3");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","?B_P_G");
            jsonItem.put("items_text","บริจาคให้หน่วยงานรัฐ");
            jsonItem.put("items_type","y");
            jsonItem.put("event_acc_code","E9Donate4");
            jsonRecords.put(jsonItem);

            jsonItem = new JSONObject();
            jsonItem.put("items_code","4");
            jsonItem.put("items_text","เลขที่ใบอนุโมทนาบัตร");
            jsonItem.put("items_type","t");
            jsonItem.put("event_acc_code",IGNORE_CODE);
            jsonRecords.put(jsonItem);

            jsonItems.put("th",jsonRecords.toString());
            cv.put("items",jsonItems.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.insert("tb_acc_event", null, cv);

    }

    /**
     * Even target versions drop the table so that onCreate rebuilds and reseeds it. Odd ones hand
     * the current schema to alterTable and keep the rows, so onCreate reseeds only if the table is
     * empty. With version 82 from the constructor, an upgrade drops every stored event. oldVersion
     * plays no part in the choice.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //if new version is even then recreate it
        if(newVersion % 2 == 0) {
            String sql = "DROP TABLE IF EXISTS tb_acc_event";
            db.execSQL(sql);
        } else {
            AccountSyncHelper pur = new AccountSyncHelper();
            String tbAccEvent = getTableSchema();
            pur.alterTable(db, "tb_acc_event",tbAccEvent);
        }

        // Runs after either branch, so a dropped table is recreated and reseeded, while an altered
        // one gets the defaults only if it has no rows.
        onCreate(db);

    }

    /**
     * Every column is TEXT with an empty-string default except _id, the autoincrement key. A
     * column left out of an insert therefore reads back as empty text rather than null. seq being
     * TEXT is what makes the event list order a string comparison.
     */
    private String getTableSchema() {
        String tbAccEvent = "seq TEXT DEFAULT '',acc_policy TEXT DEFAULT '',acc_cash_in_out TEXT DEFAULT '',acc_event_code TEXT DEFAULT '',event_text TEXT DEFAULT '',paid_via_text TEXT DEFAULT '',b_p_g_code TEXT DEFAULT '',b_p_g_text TEXT DEFAULT '',event_acc_dr TEXT DEFAULT '',event_acc_cr TEXT DEFAULT '',items TEXT DEFAULT '',s_create_timestamp TEXT DEFAULT '',_id INTEGER PRIMARY KEY AUTOINCREMENT )";
        return tbAccEvent;
    }
}
