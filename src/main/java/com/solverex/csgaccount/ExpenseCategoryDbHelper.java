/*
 * Suggests account category codes for a typed expense phrase, first by fuzzy-matching a fixed
 * keyword list and, only when that list yields nothing, by matching rows of the
 * tb_text_to_gl_group table in a local SQLite database. searchGroups normalises the text and calls
 * buildExpenseSelectionList, which scores each keyword with addFoundItem or addFoundItem2 using
 * AccountSyncHelper.editDistance and joins the sorted keys with "#". The database fallback runs up
 * to three LIKE queries of at most 20 rows each, keeps rows whose edit distance is small enough
 * and appends their distinct group codes in distance order. The static Found_Pieces counter is
 * state shared between the scorers: buildExpenseSelectionList resets it to 0, and the scorers
 * return empty strings once it passes 10. onCreate and onUpgrade build both tables through
 * AccountSyncHelper from the column specs held in the constants at the end.
 */
package com.solverex.csgaccount;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The name and version go to SQLiteOpenHelper, so the first getReadableDatabase call in
 * searchGroups is what triggers onCreate or onUpgrade.
 */
class ExpenseCategoryDbHelper extends SQLiteOpenHelper {
    /**
     * Static, so the first constructor call clears it and it stays false for every later instance
     * in the same process.
     */
    private static boolean mRecreatingTable_mode = true;
    private final boolean _Debug_Logger_Mode = false;
    private final String _TB_tNAME_TEMP = "tb_text_to_gl_group_temp";
    private Context context;
    private static Map<String,String> map_acc_code = new HashMap<>();
    private static Map<String,String> map_acc_desc = new HashMap<>();
    /**
     * Count of strong matches (final score 0 or 1) in the current keyword pass, shared by
     * addFoundItem and addFoundItem2 and reset by buildExpenseSelectionList; because it is static,
     * it also spans all instances.
     */
    private static int Found_Pieces = 0;

    ExpenseCategoryDbHelper(Context context) {
        super(context, _DB_NAME, null, _DB_VERSION);
        this.context = context;
        // The flag is only cleared here and is not read anywhere else in this class.
        if (mRecreatingTable_mode){
            mRecreatingTable_mode = false;
        }
    }

    // Result is a sortable key: score + 10000, "." length rank, category code and keyword
    private static String addFoundItem(int distance , String inputted , String table_word , String Acc_Code , String Cat_Code ){
        // As called from buildExpenseSelectionList, "inputted" is the fixed keyword, "table_word"
        // is the normalised user text, and "Acc_Code" is the languageCode argument; an empty
        // string means the entry is skipped, and the caller drops empty strings after sorting.
        String return_result = "";

        // Cap: after 11 strong matches every further keyword returns "", so keywords added earlier
        // in buildExpenseSelectionList take precedence.
        if (Found_Pieces>10)return return_result;
        // Filters by the first character of the category code, with "6" treated as "5":
        // languageCode "1" against "5V_transport_exp" compares "1" with "5" and returns "", while
        // "6" against "5O_off_exp" compares "5" with "5" and passes.
        if (!("6".equals(Acc_Code) ? "5" : Acc_Code).equals(Cat_Code.substring(0,1)))return return_result;
        // Rewrites the leading "5" as "6", so "5O_off_exp" is reported as "6O_off_exp" when the
        // filter digit is "6".
        if ("6".equals(Acc_Code) ) Cat_Code = Acc_Code+Cat_Code.substring(1);

        // Subtracts the length gap from the edit distance: for a 7-character keyword and
        // 5-character input where editDistance returns 3, ldist = |3 - 2| = 1.
        int ldist = Math.abs(AccountSyncHelper.editDistance(inputted , table_word,2) - Math.abs(table_word.length() -inputted.length())) ;
        int score = ldist ;
        // A distance at least as large as either string marks a miss; such entries are still
        // returned, with score 100, and sort after every real match as "10100".
        if (ldist >= inputted.length() || ldist >= table_word.length()) {
            //not fit
            score = 100;
        }else {
            // Base case: the keyword is at least as long as the input, so only the per-keyword
            // bias "distance" (0 or 1 at the call sites) is added.
            score = ldist+distance;
            // Longer input than keyword: each extra input character adds "distance" points, so a
            // bias of 0 leaves the score at ldist.
            if (table_word.length() > inputted.length() ){
                score = ldist + distance*(table_word.length() - inputted.length());
                // Integer division sets the cutoff: for a 4-character keyword, 4/2-1 = 1, so with
                // ldist 1 and an 8-character input the score becomes 1 + 8 = 9. A 3-character
                // keyword gives a cutoff of 0, so every score, even 0, becomes ldist + input
                // length.
                if ( score >= (inputted.length()/2 -1 ))
                    score = ldist + table_word.length();
            }

        }
        // Only strong matches count toward the cap checked at the top.
        if (score <=1)Found_Pieces++;
        // Offsetting by 10000 gives a fixed five-digit prefix for scores below 90000, so the plain
        // string sort in the caller orders entries numerically (for example "10009" before
        // "10100").
        score = score + 10000;
        // The second sort field is 100 minus the keyword length, so among equal scores longer
        // keywords come first: a 7-character keyword gives "10001.93  5V_transport_exp " followed
        // by the keyword.
        return_result = String.valueOf(score ) + "." + String.valueOf(100 - inputted.length()) + "  " + Cat_Code+" "+ inputted;
        return return_result;
    }

    /**
     * Two-keyword variant: both keywords are scored against the same input and their lengths are
     * combined, and the cap and digit filter match addFoundItem.
     */
    private static String addFoundItem2( int distance , String inputted1 , String inputted2, String table_word , String Acc_Code , String Cat_Code  ){
        String return_result = "";
        if (Found_Pieces>10)return return_result;
        if (!("6".equals(Acc_Code) ? "5" : Acc_Code).equals(Cat_Code.substring(0,1)))return return_result;
        if ("6".equals(Acc_Code) ) Cat_Code = Acc_Code+Cat_Code.substring(1);

        int ldist = Math.abs(AccountSyncHelper.editDistance(inputted1 , table_word,2) - Math.abs(table_word.length() -inputted1.length())) ;
        // The distance is summed over the two keywords, so a pair matches only if the input is
        // close to both. A long input that contains both words can exceed the combined length
        // check and be marked as a miss.
        ldist = ldist + Math.abs(AccountSyncHelper.editDistance(inputted2 , table_word,2) - Math.abs(table_word.length() -inputted2.length()));
        int score = ldist ;
        // Combined keyword length, used both for the miss check and for the long-input penalty.
        int input_length = inputted1.length()+inputted2.length();
        if (ldist >= input_length || ldist >= table_word.length()) {
            //not fit
            score = 100;
        }else {
            // Unlike addFoundItem, no "distance" bias is added when the input is not longer than
            // the combined keywords; the bias applies only per extra input character.
            if (table_word.length() > input_length ){
                score +=  distance*(table_word.length() - input_length);
                // Same cutoff rule as addFoundItem but on the combined length: keywords of 4 and 3
                // characters give 7/2-1 = 2.
                if ( score >= (input_length/2-1) )
                    score = ldist + table_word.length();
            }
        }
        // Counts toward the same shared cap as addFoundItem.
        if (score <=1)  Found_Pieces++;
        score = score + 10000;
        // The rank field subtracts both keyword lengths, and both keywords are appended, separated
        // by a space, after the category code.
        return_result = String.valueOf(score ) + "." + String.valueOf(100 - inputted1.length()- inputted2.length()) + "  " + Cat_Code+" "+ inputted1+" "+inputted2;
        return return_result;
    }

    /**
     * Builds one sortable key per keyword that passes the first-digit filter, using inputtedWord
     * and languageCode; the result is "#" followed by each key and "\n#", or just "#" when every
     * call returned "".
     */
    private String buildExpenseSelectionList(int distance,String inputted1, String inputted2,String languageCode, String inputtedWord) {
        //从支出关键词构建选择列表：根据输入文本匹配关键词，返回候选支出分类列表
        int inputtedLength = inputtedWord.length();
        String return_result = "";
        List<String> collection_results = new ArrayList<>();
        // Must be reset before the first call, or strong matches from an earlier search would
        // count toward this search's cap.
        Found_Pieces=0;

        //transport
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e02\u0e19\u0e2a\u0e48\u0e07", inputtedWord, languageCode , "5V_transport_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e22\u0e32\u0e19\u0e1e\u0e32\u0e2b\u0e19\u0e30", inputtedWord, languageCode , "5V_transport_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e2a\u0e48\u0e07\u0e02\u0e2d\u0e07", inputtedWord, languageCode , "5V_transport_exp" ));
        collection_results.add(addFoundItem(   0, "\u0e04\u0e48\u0e32 messenger", inputtedWord, languageCode , "5V_transport_exp" )); //messenger

        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e21\u0e2d\u0e40\u0e15\u0e2d\u0e23\u0e4c\u0e44\u0e0b\u0e04\u0e4c", inputtedWord, languageCode , "5V_transport_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e23\u0e16\u0e23\u0e31\u0e1a\u0e08\u0e49\u0e32\u0e07", inputtedWord, languageCode , "5V_transport_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e02\u0e19\u0e02\u0e2d\u0e07", inputtedWord, languageCode , "5V_transport_exp" ));

        //debts
        collection_results.add(addFoundItem(  0, "\u0e40\u0e07\u0e34\u0e19\u0e01\u0e39\u0e49", inputtedWord, languageCode , "2F_loan_debt" ));
        // addFoundItem2 checks the input against both keywords together; the single-keyword line
        // before it covers the same first word on its own.
        collection_results.add(addFoundItem2(  0, "\u0e40\u0e07\u0e34\u0e19\u0e01\u0e39\u0e49", "\u0e23\u0e30\u0e22\u0e30\u0e22\u0e32\u0e27", inputtedWord, languageCode , "2F_long_term_debt" ));
        collection_results.add(addFoundItem2(  0, "\u0e40\u0e07\u0e34\u0e19\u0e01\u0e39\u0e49", "\u0e23\u0e30\u0e22\u0e30\u0e2a\u0e31\u0e49\u0e19", inputtedWord, languageCode , "2O_short_term_debt" ));
        collection_results.add(addFoundItem(  0, "\u0e40\u0e07\u0e34\u0e19\u0e40\u0e1a\u0e34\u0e01\u0e40\u0e01\u0e34\u0e19", inputtedWord, languageCode , "2O_short_term_debt" ));
        // Short keyword: a 2-character keyword hits the miss check as soon as ldist reaches 2.
        collection_results.add(addFoundItem(  0, "od", inputtedWord, languageCode , "2O_short_term_debt" ));
        collection_results.add(addFoundItem(  0, "\u0e08\u0e33\u0e19\u0e2d\u0e07", inputtedWord, languageCode , "2F_long_term_debt" ));
        collection_results.add(addFoundItem2(  0, "\u0e40\u0e07\u0e34\u0e19\u0e01\u0e39\u0e49", "\u0e08\u0e33\u0e19\u0e2d\u0e07", inputtedWord, languageCode , "2F_long_term_debt" ));

        //unearned revenue
        collection_results.add(addFoundItem(  0, "\u0e23\u0e32\u0e22\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e25\u0e48\u0e27\u0e07\u0e2b\u0e19\u0e49\u0e32", inputtedWord, languageCode , "2V_unearned_rev" ));
        collection_results.add(addFoundItem2(  0, "\u0e21\u0e31\u0e14\u0e08\u0e33", "\u0e23\u0e31\u0e1a\u0e25\u0e48\u0e27\u0e07\u0e2b\u0e19\u0e49\u0e32", inputtedWord, languageCode , "2V_unearned_rev" ));
        collection_results.add(addFoundItem2(  0, "\u0e40\u0e07\u0e34\u0e19\u0e21\u0e31\u0e14\u0e08\u0e33", "\u0e23\u0e31\u0e1a\u0e25\u0e48\u0e27\u0e07\u0e2b\u0e19\u0e49\u0e32", inputtedWord, languageCode , "2V_unearned_rev" ));
        // A bias of 1 ranks this bare keyword behind the two-word forms above when the input is
        // longer than it.
        collection_results.add(addFoundItem(  1, "\u0e23\u0e31\u0e1a\u0e25\u0e48\u0e27\u0e07\u0e2b\u0e19\u0e49\u0e32", inputtedWord, languageCode , "2V_unearned_rev" ));

        //bank fees
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e18\u0e23\u0e23\u0e21\u0e40\u0e19\u0e35\u0e22\u0e21\u0e18\u0e19\u0e32\u0e04\u0e32\u0e23", inputtedWord, languageCode , "5F_bank_fee_exp" ));
        collection_results.add(addFoundItem2(  1, "\u0e04\u0e48\u0e32\u0e18\u0e23\u0e23\u0e21\u0e40\u0e19\u0e35\u0e22\u0e21", "\u0e18\u0e19\u0e32\u0e04\u0e32\u0e23", inputtedWord, languageCode , "5F_bank_fee_exp" ));
        collection_results.add(addFoundItem2(  1, "\u0e18\u0e23\u0e23\u0e21\u0e40\u0e19\u0e35\u0e22\u0e21", "\u0e18\u0e19\u0e32\u0e04\u0e32\u0e23", inputtedWord, languageCode , "5F_bank_fee_exp" ));

        //rental
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e40\u0e0a\u0e48\u0e32\u0e1e\u0e37\u0e49\u0e19\u0e17\u0e35\u0e48", inputtedWord, languageCode , "5O_off_rental_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e40\u0e0a\u0e48\u0e32\u0e2d\u0e32\u0e04\u0e32\u0e23", inputtedWord, languageCode , "5O_off_rental_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e40\u0e0a\u0e48\u0e32\u0e23\u0e49\u0e32\u0e19", inputtedWord, languageCode , "5O_off_rental_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e40\u0e0a\u0e48\u0e32\u0e2a\u0e33\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19", inputtedWord, languageCode , "5O_off_rental_exp" ));

        collection_results.add(addFoundItem2(  1, "\u0e04\u0e48\u0e32\u0e40\u0e0a\u0e48\u0e32", "\u0e1e\u0e37\u0e49\u0e19\u0e17\u0e35\u0e48", inputtedWord, languageCode , "5O_off_rental_exp" ));
        collection_results.add(addFoundItem2(  1, "\u0e04\u0e48\u0e32\u0e40\u0e0a\u0e48\u0e32", "\u0e23\u0e49\u0e32\u0e19", inputtedWord, languageCode , "5O_off_rental_exp" ));
        collection_results.add(addFoundItem2(  1, "\u0e04\u0e48\u0e32\u0e40\u0e0a\u0e48\u0e32", "\u0e23\u0e16", inputtedWord, languageCode , "5V_car_rental_exp" ));

        collection_results.add(addFoundItem(  0, "\u0e19\u0e49\u0e33\u0e1b\u0e23\u0e30\u0e1b\u0e32", inputtedWord, languageCode , "5O_water_util_exp" ));//water
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e19\u0e49\u0e33", inputtedWord, languageCode , "5O_water_util_exp" ));//water
        collection_results.add(addFoundItem(  0, "\u0e1b\u0e23\u0e30\u0e1b\u0e32", inputtedWord, languageCode , "5O_water_util_exp" ));//water

        collection_results.add(addFoundItem(  0, "\u0e44\u0e1f\u0e1f\u0e49\u0e32", inputtedWord, languageCode , "5O_elect_util_exp" ));//elec
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e44\u0e1f", inputtedWord, languageCode , "5O_elect_util_exp" ));//elec

        // telecom providers: score telephone and internet keywords by remaining input length
        if (inputtedWord.contains("ais") || inputtedWord.contains("true")|| inputtedWord.contains("dtac")|| inputtedWord.contains("cat")|| inputtedWord.contains("jasmin")){
            String TSK = "\u0e04\u0e48\u0e32\u0e42\u0e17\u0e23";
            String UTL = "\u0e42\u0e17\u0e23\u0e28\u0e31\u0e1e\u0e17\u0e4c";
            // With d as the keyword's edit distance to itself, each value is |d + keyword length -
            // input length|; at most 1 means the input length is within about one character of
            // that keyword's length.
            int ldist1 = Math.abs( AccountSyncHelper.editDistance(UTL , UTL,2)-inputtedLength+UTL.length());
            int ldist2 = Math.abs( AccountSyncHelper.editDistance(TSK , TSK,2)-inputtedLength+TSK.length());
            if (ldist1 <=1 || ldist2<=1){
                // The smaller of the two values becomes the bias passed for every provider name
                // below.
                if (ldist1>ldist2) ldist1=ldist2;
                // Here the provider name is the keyword and the computed value is its bias, so
                // each provider is scored against the whole input under the telephone code.
                collection_results.add( addFoundItem(  ldist1,"ais", inputtedWord, languageCode , "5O_tele_util_exp" ));//telephone
                collection_results.add( addFoundItem(  ldist1,"true", inputtedWord, languageCode , "5O_tele_util_exp" ));//telephone
                collection_results.add( addFoundItem(  ldist1,"dtac", inputtedWord, languageCode , "5O_tele_util_exp" ));//telephone
                collection_results.add( addFoundItem(  ldist1,"cat", inputtedWord, languageCode , "5O_tele_util_exp" ));//telephone
                collection_results.add( addFoundItem(  ldist1,"jasmin", inputtedWord, languageCode , "5O_tele_util_exp" ));//telephone

            }


            // The same length test is repeated for the two internet keywords, reusing ldist1.
            String INT = "\u0e2d\u0e34\u0e19\u0e40\u0e15\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e17";
            String INT2 = "internet";
            ldist1 = Math.abs( AccountSyncHelper.editDistance(INT , INT,2)-inputtedLength+INT.length());
            int ldist_2 = Math.abs( AccountSyncHelper.editDistance(INT2 , INT2,2)-inputtedLength+INT2.length());
            // Both blocks can fire for one input, giving each provider name under both the
            // telephone and internet codes.
            if (ldist1 <=1 || ldist_2<=1) {
                if (ldist1 > ldist_2) ldist1 = ldist_2;
                collection_results.add(addFoundItem(ldist1, "ais", inputtedWord, languageCode, "5O_internet_util_exp"));//internet
                collection_results.add(addFoundItem(ldist1, "true", inputtedWord, languageCode, "5O_internet_util_exp"));//internet
                collection_results.add(addFoundItem(ldist1, "dtac", inputtedWord, languageCode, "5O_internet_util_exp"));//internet
                collection_results.add(addFoundItem(ldist1, "cat", inputtedWord, languageCode, "5O_internet_util_exp"));//internet
                collection_results.add(addFoundItem(ldist1, "jasmin", inputtedWord, languageCode, "5O_internet_util_exp"));//internet

            }
        }
        //maintenance
        collection_results.add( addFoundItem2(  0,"\u0e04\u0e48\u0e32\u0e0b\u0e48\u0e2d\u0e21", "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e08\u0e31\u0e01\u0e23", inputtedWord, languageCode , "1O_equib_maintain" ));
        collection_results.add( addFoundItem2(  0,"\u0e04\u0e48\u0e32\u0e0b\u0e48\u0e2d\u0e21", "\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c\u0e2a\u0e33\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19", inputtedWord, languageCode , "1O_equib_maintain" ));
        collection_results.add( addFoundItem2(  0,"\u0e04\u0e48\u0e32\u0e0b\u0e48\u0e2d\u0e21", "\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c", inputtedWord, languageCode , "1O_equib_maintain" ));
        collection_results.add( addFoundItem2(  0,"\u0e04\u0e48\u0e32\u0e0b\u0e48\u0e2d\u0e21", "\u0e41\u0e2d\u0e23\u0e4c", inputtedWord, languageCode , "1O_equib_maintain" ));
        collection_results.add( addFoundItem2(  0,"\u0e04\u0e48\u0e32\u0e0b\u0e48\u0e2d\u0e21", "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e1b\u0e23\u0e31\u0e1a\u0e2d\u0e32\u0e01\u0e32\u0e28", inputtedWord, languageCode , "1O_equib_maintain" ));

        collection_results.add( addFoundItem2(  0,"\u0e04\u0e48\u0e32\u0e0b\u0e48\u0e2d\u0e21", "\u0e2d\u0e32\u0e04\u0e32\u0e23", inputtedWord, languageCode , "1O_building_maintain" ));
        collection_results.add( addFoundItem2(  0,"\u0e04\u0e48\u0e32\u0e0b\u0e48\u0e2d\u0e21", "\u0e42\u0e23\u0e07\u0e07\u0e32\u0e19", inputtedWord, languageCode , "1O_building_maintain" ));
        collection_results.add( addFoundItem2(  0,"\u0e04\u0e48\u0e32\u0e0b\u0e48\u0e2d\u0e21", "\u0e04\u0e25\u0e31\u0e07\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32", inputtedWord, languageCode , "1O_building_maintain" ));
        collection_results.add( addFoundItem2(  0,"\u0e1b\u0e23\u0e31\u0e1a\u0e1b\u0e23\u0e38\u0e07", "\u0e2d\u0e32\u0e04\u0e32\u0e23", inputtedWord, languageCode , "1O_building_maintain" ));
        collection_results.add( addFoundItem2(  0,"\u0e1b\u0e23\u0e31\u0e1a\u0e1b\u0e23\u0e38\u0e07", "\u0e42\u0e23\u0e07\u0e07\u0e32\u0e19", inputtedWord, languageCode , "1O_building_maintain" ));
        collection_results.add( addFoundItem2(  0,"\u0e1b\u0e23\u0e31\u0e1a\u0e1b\u0e23\u0e38\u0e07", "\u0e04\u0e25\u0e31\u0e07\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32", inputtedWord, languageCode , "1O_building_maintain" ));

        //prepaid
        collection_results.add( addFoundItem2(  0,"\u0e08\u0e48\u0e32\u0e22\u0e25\u0e48\u0e27\u0e07\u0e2b\u0e19\u0e49\u0e32", "\u0e1b\u0e23\u0e30\u0e01\u0e31\u0e19\u0e20\u0e31\u0e22", inputtedWord, languageCode , "1F_prepaid_insure" ));
        collection_results.add( addFoundItem2(  0,"\u0e08\u0e48\u0e32\u0e22\u0e25\u0e48\u0e27\u0e07\u0e2b\u0e19\u0e49\u0e32", "\u0e2d\u0e37\u0e48\u0e19\u0e46", inputtedWord, languageCode , "1N_other_prepaid" ));

        //telecom
        collection_results.add( addFoundItem(  0, "\u0e42\u0e17\u0e23\u0e28\u0e31\u0e1e\u0e17\u0e4c", inputtedWord, languageCode , "5O_tele_util_exp" ));//telephone
        collection_results.add( addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e42\u0e17\u0e23", inputtedWord, languageCode , "5O_tele_util_exp" ));//telephone
        collection_results.add( addFoundItem(  0, "\u0e2d\u0e34\u0e19\u0e40\u0e15\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e17", inputtedWord, languageCode , "5O_internet_util_exp" ));//internet
        collection_results.add( addFoundItem(  0, "internet", inputtedWord, languageCode , "5O_internet_util_exp" )); //internet

        //others
        collection_results.add( addFoundItem(  0,"\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e43\u0e0a\u0e49\u0e2a\u0e33\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19", inputtedWord, languageCode , "5O_off_stationary_exp" ));
        collection_results.add( addFoundItem(  0,"\u0e17\u0e33\u0e04\u0e27\u0e32\u0e21\u0e2a\u0e30\u0e2d\u0e32\u0e14", inputtedWord, languageCode , "5O_cleaner_exp" ));
        collection_results.add( addFoundItem(  0,"\u0e04\u0e48\u0e32\u0e43\u0e0a\u0e49\u0e08\u0e48\u0e32\u0e22\u0e2a\u0e33\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19", inputtedWord, languageCode , "5O_off_exp" ));
        collection_results.add( addFoundItem(  0,"\u0e2a\u0e33\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19", inputtedWord, languageCode , "5O_off_exp" ));
        collection_results.add( addFoundItem(  0,"\u0e04\u0e48\u0e32\u0e43\u0e0a\u0e49\u0e08\u0e48\u0e32\u0e22\u0e23\u0e49\u0e32\u0e19", inputtedWord, languageCode , "5O_shop_exp" ));

        collection_results.add( addFoundItem(  0,"\u0e1b\u0e23\u0e30\u0e01\u0e31\u0e19\u0e20\u0e31\u0e22", inputtedWord, languageCode , "5O_off_insur_exp" ));
        collection_results.add( addFoundItem(  0,"\u0e04\u0e48\u0e32\u0e40\u0e1a\u0e35\u0e49\u0e22\u0e1b\u0e23\u0e30\u0e01\u0e31\u0e19", inputtedWord, languageCode , "5O_off_insur_exp" )); //ประกันภัย
        collection_results.add( addFoundItem(  0,"\u0e40\u0e1a\u0e35\u0e49\u0e22", inputtedWord, languageCode , "5O_off_insur_exp" )); //ประกันภัย
        collection_results.add( addFoundItem(  0,"\u0e04\u0e48\u0e32\u0e42\u0e06\u0e29\u0e13\u0e32", inputtedWord, languageCode , "5N_mkt_exp" )); //ค่าใช้จ่ายทางการตลาด
        collection_results.add( addFoundItem(  0,"\u0e04\u0e48\u0e32\u0e2a\u0e31\u0e21\u0e21\u0e19\u0e32", inputtedWord, languageCode , "5N_mkt_exp" )); //ค่าใช้จ่ายทางการตลาด

        //miscellaneous
        collection_results.add( addFoundItem(  0,"\u0e40\u0e1a\u0e47\u0e14\u0e40\u0e15\u0e25\u0e47\u0e14", inputtedWord, languageCode , "5N_misc_exp" ));
        collection_results.add( addFoundItem(  1,"\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e14\u0e37\u0e48\u0e21", inputtedWord, languageCode , "5N_misc_exp" ));
        // The bias of 1 pushes this general keyword behind exact-length matches of more specific
        // ones.
        collection_results.add( addFoundItem(  1,"\u0e2d\u0e37\u0e48\u0e19\u0e46", inputtedWord, languageCode , "5N_other_exp" ));

        //taxes
        collection_results.add( addFoundItem2(  0,"\u0e20\u0e32\u0e29\u0e35","\u0e04\u0e49\u0e32\u0e07\u0e08\u0e48\u0e32\u0e22", inputtedWord, languageCode , "2N_taxs_unpaid" ));
        collection_results.add( addFoundItem2(  0,"\u0e20\u0e32\u0e29\u0e35","\u0e08\u0e48\u0e32\u0e22\u0e25\u0e48\u0e27\u0e07\u0e2b\u0e19\u0e49\u0e32", inputtedWord, languageCode , "5N_taxs_exp" ));
        collection_results.add( addFoundItem(  1,"\u0e20\u0e32\u0e29\u0e35" , inputtedWord, languageCode , "5N_taxs_exp" ));

        // license
        collection_results.add( addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c", inputtedWord, languageCode , "5O_license_exp" ));
        collection_results.add( addFoundItem(  0, "\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01", inputtedWord, languageCode , "5O_license_exp" ));

        //donate
        collection_results.add( addFoundItem(  0, "\u0e1a\u0e23\u0e34\u0e08\u0e32\u0e04", inputtedWord, languageCode , "5N_donation_exp" ));
        collection_results.add( addFoundItem(  0, "\u0e17\u0e33\u0e1a\u0e38\u0e0d", inputtedWord, languageCode , "5N_donation_exp" ));

        //reception fees
        collection_results.add( addFoundItem(  0, "\u0e40\u0e25\u0e35\u0e49\u0e22\u0e07\u0e23\u0e31\u0e1a\u0e23\u0e2d\u0e07", inputtedWord, languageCode , "5V_reception_exp" ));
        collection_results.add( addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e23\u0e31\u0e1a\u0e23\u0e2d\u0e07", inputtedWord, languageCode , "5V_reception_exp" ));

        //Employee welfare
        collection_results.add(addFoundItem(  0, "\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e34\u0e01\u0e32\u0e23\u0e1e\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e40\u0e07\u0e34\u0e19\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e34\u0e01\u0e32\u0e23", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e34\u0e01\u0e32\u0e23", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e2d\u0e32\u0e2b\u0e32\u0e23", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e40\u0e07\u0e34\u0e19\u0e0a\u0e14\u0e40\u0e0a\u0e22", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e40\u0e07\u0e34\u0e19\u0e40\u0e14\u0e37\u0e2d\u0e19", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e42\u0e1a\u0e19\u0e31\u0e2a\u0e1e\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e19\u0e49\u0e33\u0e21\u0e31\u0e19\u0e23\u0e16", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  1, "\u0e04\u0e48\u0e32\u0e23\u0e16", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e23\u0e31\u0e01\u0e29\u0e32\u0e1e\u0e22\u0e32\u0e1a\u0e32\u0e25", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e40\u0e07\u0e34\u0e19\u0e2a\u0e21\u0e17\u0e1a\u0e1b\u0e23\u0e30\u0e01\u0e31\u0e19\u0e2a\u0e31\u0e07\u0e04\u0e21", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e1b\u0e23\u0e30\u0e01\u0e31\u0e19\u0e2a\u0e31\u0e07\u0e04\u0e21", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e01\u0e2d\u0e07\u0e17\u0e38\u0e19\u0e2a\u0e33\u0e23\u0e2d\u0e07\u0e40\u0e25\u0e35\u0e49\u0e22\u0e07\u0e0a\u0e35\u0e1e", inputtedWord, languageCode , "5O_emp_benefit_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e01\u0e2d\u0e07\u0e17\u0e38\u0e19\u0e40\u0e07\u0e34\u0e19\u0e17\u0e14\u0e41\u0e17\u0e19", inputtedWord, languageCode , "5O_emp_benefit_exp" ));

        //other
        collection_results.add(addFoundItem2(  1, "\u0e08\u0e48\u0e32\u0e22\u0e25\u0e48\u0e27\u0e07\u0e2b\u0e19\u0e49\u0e32", "\u0e04\u0e48\u0e32\u0e40\u0e1a\u0e35\u0e49\u0e22\u0e1b\u0e23\u0e30\u0e01\u0e31\u0e19", inputtedWord, languageCode , "5O_tele_util_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e14\u0e2d\u0e01\u0e40\u0e1a\u0e35\u0e49\u0e22\u0e08\u0e48\u0e32\u0e22", inputtedWord, languageCode , "5F_interest_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e14\u0e2d\u0e01\u0e40\u0e1a\u0e35\u0e49\u0e22", inputtedWord, languageCode , "5F_interest_exp" ));

        //office supplies department expenses.
        collection_results.add(addFoundItem(  0, "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e40\u0e02\u0e35\u0e22\u0e19", inputtedWord, languageCode , "5O_off_supply_use_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e27\u0e31\u0e2a\u0e14\u0e38\u0e2a\u0e34\u0e49\u0e19\u0e40\u0e1b\u0e25\u0e37\u0e2d\u0e07", inputtedWord, languageCode , "5O_off_supply_use_exp" ));
        collection_results.add(addFoundItem(  0, "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e40\u0e02\u0e35\u0e22\u0e19", inputtedWord, languageCode , "5O_off_supply_use_exp" ));

        //land
        collection_results.add(addFoundItem(  0, "\u0e17\u0e35\u0e48\u0e14\u0e34\u0e19", inputtedWord, languageCode , "1O_land" ));
        collection_results.add(addFoundItem(  0, "\u0e04\u0e48\u0e32\u0e1b\u0e23\u0e31\u0e1a\u0e1b\u0e23\u0e38\u0e07\u0e17\u0e35\u0e48\u0e14\u0e34\u0e19", inputtedWord, languageCode , "1O_land_maintain" ));

        //buildings
        collection_results.add(addFoundItem( 1, "\u0e2d\u0e32\u0e04\u0e32\u0e23", inputtedWord, languageCode , "1O_building" ));
        collection_results.add(addFoundItem( 1, "\u0e42\u0e23\u0e07\u0e07\u0e32\u0e19", inputtedWord, languageCode , "1O_building" ));
        collection_results.add(addFoundItem( 1, "\u0e04\u0e25\u0e31\u0e07\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32", inputtedWord, languageCode , "1O_building" ));

        //equipment
        collection_results.add(addFoundItem( 1, "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e08\u0e31\u0e01\u0e23", inputtedWord, languageCode , "1O_equib" ));
        collection_results.add(addFoundItem( 0, "\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c\u0e2a\u0e33\u0e19\u0e31\u0e01\u0e07\u0e32\u0e19", inputtedWord, languageCode , "1O_equib" ));
        collection_results.add(addFoundItem( 1, "\u0e2d\u0e38\u0e1b\u0e01\u0e23\u0e13\u0e4c", inputtedWord, languageCode , "1O_equib" ));
        collection_results.add(addFoundItem( 1, "\u0e41\u0e2d\u0e23\u0e4c", inputtedWord, languageCode , "1O_equib" ));
        collection_results.add(addFoundItem( 1, "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e1b\u0e23\u0e31\u0e1a\u0e2d\u0e32\u0e01\u0e32\u0e28", inputtedWord, languageCode , "1O_equib" ));

        //computers
        collection_results.add(addFoundItem( 1, "\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e04\u0e2d\u0e21", inputtedWord, languageCode , "1O_computer" ));
        collection_results.add(addFoundItem( 1, "\u0e04\u0e2d\u0e21\u0e1e\u0e34\u0e27\u0e40\u0e15\u0e2d\u0e23\u0e4c", inputtedWord, languageCode , "1O_computer" ));

        //other assets
        collection_results.add(addFoundItem( 1, "\u0e2a\u0e34\u0e19\u0e17\u0e23\u0e31\u0e1e\u0e22\u0e4c", inputtedWord, languageCode , "1N_other_asset" ));
        collection_results.add(addFoundItem( 1, "\u0e17\u0e23\u0e31\u0e1e\u0e22\u0e4c\u0e2a\u0e34\u0e19", inputtedWord, languageCode , "1N_other_asset" ));

        //notes receivable
        collection_results.add(addFoundItem( 0, "\u0e15\u0e31\u0e4b\u0e27\u0e40\u0e07\u0e34\u0e19\u0e23\u0e31\u0e1a", inputtedWord, languageCode , "1V_notes_rec" ));
        collection_results.add(addFoundItem( 0, "\u0e40\u0e0a\u0e47\u0e04\u0e23\u0e31\u0e1a", inputtedWord, languageCode , "1V_notes_rec" ));

        //notes payable
        collection_results.add(addFoundItem( 0, "\u0e15\u0e31\u0e4b\u0e27\u0e40\u0e07\u0e34\u0e19\u0e08\u0e48\u0e32\u0e22", inputtedWord, languageCode , "2V_notes_pay" ));
        collection_results.add(addFoundItem( 0, "\u0e40\u0e0a\u0e47\u0e04\u0e08\u0e48\u0e32\u0e22", inputtedWord, languageCode , "2V_notes_pay" ));

        //prepaid for goods
        collection_results.add(addFoundItem( 1, "\u0e08\u0e48\u0e32\u0e22\u0e25\u0e48\u0e27\u0e07\u0e2b\u0e19\u0e49\u0e32", inputtedWord, languageCode , "1V_prepaid_for_goods" ));
        collection_results.add(addFoundItem( 0, "\u0e08\u0e48\u0e32\u0e22\u0e04\u0e48\u0e32\u0e21\u0e31\u0e14\u0e08\u0e33", inputtedWord, languageCode , "1V_prepaid_for_goods" ));
        collection_results.add(addFoundItem( 0, "\u0e08\u0e48\u0e32\u0e22\u0e21\u0e31\u0e14\u0e08\u0e33", inputtedWord, languageCode , "1V_prepaid_for_goods" ));
        collection_results.add(addFoundItem2( 0, "\u0e21\u0e31\u0e14\u0e08\u0e33", "\u0e08\u0e48\u0e32\u0e22\u0e25\u0e48\u0e27\u0e07\u0e2b\u0e19\u0e49\u0e32", inputtedWord, languageCode , "1V_prepaid_for_goods" ));

        collection_results.add(addFoundItem( 0, "\u0e27\u0e31\u0e15\u0e16\u0e38\u0e14\u0e34\u0e1a", inputtedWord, languageCode , "1V_prepaid_for_mat" ));

        collection_results.add(addFoundItem( 0, "\u0e1a\u0e23\u0e34\u0e01\u0e32\u0e23", inputtedWord, languageCode , "1V_prepaid_for_service" ));

        //computer and car maintenance, cars
        collection_results.add(addFoundItem2( 0, "\u0e04\u0e48\u0e32\u0e0b\u0e48\u0e2d\u0e21", "\u0e04\u0e2d\u0e21\u0e1e\u0e34\u0e27\u0e40\u0e15\u0e2d\u0e23\u0e4c", inputtedWord, languageCode , "5O_computer_maintain" ));
        collection_results.add(addFoundItem2( 0, "\u0e04\u0e48\u0e32\u0e0b\u0e48\u0e2d\u0e21", "\u0e23\u0e16\u0e22\u0e19\u0e15\u0e4c", inputtedWord, languageCode , "5V_car_maintain" ));
        collection_results.add(addFoundItem2( 0, "\u0e04\u0e48\u0e32\u0e0b\u0e48\u0e2d\u0e21", "\u0e23\u0e16\u0e01\u0e23\u0e30\u0e1a\u0e30", inputtedWord, languageCode , "5V_car_maintain" ));
        collection_results.add(addFoundItem2( 0, "\u0e04\u0e48\u0e32\u0e0b\u0e48\u0e2d\u0e21", "\u0e23\u0e16\u0e1a\u0e23\u0e23\u0e17\u0e38\u0e01", inputtedWord, languageCode , "5V_car_maintain" ));
        collection_results.add(addFoundItem( 0, "\u0e23\u0e16\u0e22\u0e19\u0e15\u0e4c", inputtedWord, languageCode , "1V_car_asset" ));
        collection_results.add(addFoundItem( 0, "\u0e23\u0e16\u0e01\u0e23\u0e30\u0e1a\u0e30", inputtedWord, languageCode , "1V_car_asset" ));
        collection_results.add(addFoundItem( 0, "\u0e23\u0e16\u0e1a\u0e23\u0e23\u0e17\u0e38\u0e01", inputtedWord, languageCode , "1V_car_asset" ));

        // The lexical sort relies on the five-digit score prefix; empty strings from filtered or
        // capped calls sort first and are skipped below.
        Collections.sort(collection_results);
        return_result = "#";
        for (String Return_key : collection_results) {
            if (!Return_key.isEmpty()){
                // Drops the five score digits, leaving the string that starts with "." and the
                // rank field.
                String value = Return_key.substring(5);
                if (!collection_results.contains(value)) {
                    // Each key is written whole, score included, so callers receive lines such as
                    // "#10001.93  5V_transport_exp ..." ending with a lone "#".
                    return_result += Return_key+"\n#";
                }
            }
        }

        // Every category code here begins with "1", "2" or "5", so the result is "#" exactly when
        // languageCode, with "6" read as "5", is none of those digits.
        return return_result ;
    }

    /**
     * Returns "" for null or empty text. Otherwise it returns the keyword-list result whenever
     * that holds a match. The table queries below append plain category codes, each followed by
     * "#".
     */
    String searchGroups(int distance,String inputted1, String inputted2,String languageCode, String inputtedWord) {
        //此方法用于在 tb_text_to_gl_group 表中查询支出分组信息
        if (inputtedWord ==null || inputtedWord.isEmpty())return "";
        // Holds the first character of the normalised input, used by the first fallback query.
        String inputtedIni = "";
        // trim runs before punctuation becomes spaces, so "Rent." becomes "rent " with a trailing
        // space that counts toward the length used in scoring and in the last-character query.
        inputtedWord = inputtedWord.toLowerCase().trim().replace(",", " ").replace(";", " ").replace(".", " ");

        // Any keyword result short-circuits the database lookup, even when every entry is a miss
        // scored 10100.
        String return_result = buildExpenseSelectionList(2, inputted1,inputted2, languageCode, inputtedWord);
        // From here on, return_result starts as "#" and database codes are appended as "code#".
        if (!return_result.equals("#")) return return_result;

        // Needs at least one character; the null and empty check above runs before the trim.
        inputtedIni = inputtedWord.substring(0,1);
        List<String> collection_results = new ArrayList<>();
        // The first call may run onCreate or onUpgrade before returning.
        SQLiteDatabase db = this.getReadableDatabase();
        if (inputted2 !=null && !inputted2.isEmpty()){
            // The second word is bound as a parameter with wildcards on both sides, so rows
            // containing it anywhere match; only 20 rows are examined.
            Cursor cursor = db.rawQuery("SELECT *  FROM " + _TB_NAME + " WHERE " + KEY_TEXT_TO_ANALYSE + " LIKE ? LIMIT 20 ", new String[]{"%"+inputted2+"%"}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String key = cursor.getString(cursor.getColumnIndex(KEY_TEXT_TO_ANALYSE));
                        // The acceptance limit is one less than the longer of the two lengths: a
                        // 6-character row against a 4-character input needs distance below 5, and
                        // a 3-character row against a 6-character input also needs distance below
                        // 5.
                        int dist = key.length();
                        int ldist1 = AccountSyncHelper.editDistance(key , inputtedWord,2) ;
                        if ( dist > inputtedWord.length()){
                            if (ldist1 < (dist-1 ) ){
                                String Cat_Code = cursor.getString(cursor.getColumnIndex(KEY_GROUP_CODE));
                                // The five-digit offset makes the string sort below order by
                                // distance, and substring(5) later strips it back to the bare
                                // code.
                                ldist1 = ldist1 + 10000 ;
                                collection_results.add(String.valueOf(ldist1)+ Cat_Code);
                            }
                        }else {
                            if (ldist1 < (inputtedWord.length()-1 )){
                                String Cat_Code = cursor.getString(cursor.getColumnIndex(KEY_GROUP_CODE));
                                ldist1 = ldist1 + 10000 ;
                                collection_results.add(String.valueOf(ldist1)+ Cat_Code);
                            }
                        }

                    } while (cursor.moveToNext());
                    // Sorted so the closest codes are written first.
                    Collections.sort(collection_results);
                    for (String Return_key : collection_results) {
                        String value = Return_key.substring(5);
                        // Matches the code between "#" delimiters, so each group code is written
                        // once even when many rows share it.
                        if (!("#" + return_result).contains("#" + value + "#")) {
                            return_result += value+"#";
                        }
                    }
                }
                // Closed here, before the variable name is reused for the next query.
                cursor.close();

            }
        }

        String selectQuery = "SELECT *  FROM " + _TB_NAME + " WHERE " + KEY_TEXT_TO_ANALYSE + " LIKE ? "  ;
        Cursor cursor;
            // Looks for rows containing the first character of the input; ordering by the text
            // column fixes which 20 rows are examined.
            cursor = db.rawQuery(selectQuery + " order by " + KEY_TEXT_TO_ANALYSE + " LIMIT 20 ", new String[]{"%"+inputtedIni+"%"}, null);
        // no match on the first character: retry with the last character
        if (cursor != null){
            // The earlier cursor is closed before it is replaced.
            if( cursor.getCount() == 0 ) {
                // Index of the last character, which may be the space left by trailing
                // punctuation.
                int ln = inputtedWord.length() -1 ;
                selectQuery = "SELECT *  FROM " + _TB_NAME + " WHERE " + KEY_TEXT_TO_ANALYSE + " LIKE ? "  ;
                // Closed before being replaced by the last-character query.
                cursor.close();
                // Same query shape, now keyed on the input's last character.
                cursor = db.rawQuery(selectQuery + " order by " + KEY_TEXT_TO_ANALYSE + " LIMIT 20 ", new String[]{"%"+inputtedWord.substring(ln,ln+1)+"%"}, null);
            }
        }

        // still nothing: take the first rows of the table
        if (cursor != null) {
            if( cursor.getCount() == 0 ) {

                String tb = _TB_NAME;
                // Without a WHERE clause, this returns the first 20 rows by text for scoring.
                selectQuery = "SELECT *  FROM " + tb ;
                // Closes the empty second cursor before the unfiltered query replaces it.
                cursor.close();
                cursor = db.rawQuery(selectQuery + " order by " + KEY_TEXT_TO_ANALYSE + " LIMIT 20 ", null, null);
            }
        }


        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // A fresh list, so rows from the second-word pass are not sorted in again; codes
                // already written remain in return_result.
                collection_results = new ArrayList<>();
                do {
                    String key = cursor.getString(cursor.getColumnIndex(KEY_TEXT_TO_ANALYSE));
                    int dist = key.length();
                    // Same scoring and threshold as the second-word pass, so both passes accept
                    // rows by one rule.
                    int ldist1 = AccountSyncHelper.editDistance(key , inputtedWord,2) ;
                    if ( dist > inputtedWord.length()) {
                        if (ldist1 < (dist - 1)) {
                            String Cat_Code = cursor.getString(cursor.getColumnIndex(KEY_GROUP_CODE));
                            ldist1 = ldist1 + 10000 ;
                            collection_results.add(String.valueOf(ldist1)+ Cat_Code);
                        }
                    }else {
                        if (ldist1 < (inputtedWord.length() - 1)) {
                            String Cat_Code = cursor.getString(cursor.getColumnIndex(KEY_GROUP_CODE));
                            ldist1 = ldist1 + 10000 ;
                            collection_results.add(String.valueOf(ldist1)+ Cat_Code);
                        }
                    }

                } while (cursor.moveToNext());
                Collections.sort(collection_results);
                for (String Return_key : collection_results) {
                    String value = Return_key.substring(5);
                    // This check also covers codes written by the second-word pass, so no code
                    // appears twice in the result.
                    if (!("#" + return_result).contains("#" + value + "#")) {
                        return_result += value+"#";
                    }
                }

            }
            // Closes whichever of the up to three cursors was used last.
            cursor.close();

        }
        // Can still be "#" when no examined row passes the distance threshold.
        return return_result ;
    }

    /* OVERRIDE FUNCTIONS */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds both tables through AccountSyncHelper, passing each table name with its column
        // spec; the specs end in ")", so the statement's opening part comes from that helper.
        AccountSyncHelper DbTableMaker = new AccountSyncHelper();
        DbTableMaker.recreateTable(db, "tb_cookies_exp", TB_SQL_COOKIES);
        // onCreate1 has no body, so both calls to it do nothing.
        onCreate1(db);
        DbTableMaker.recreateTable(db, "tb_text_to_gl_group", TB_SQL_TO_GL_GROUP);
        onCreate1(db);
    }
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS "+ "tb_cookies_exp");
        // Order: the cookies table is dropped, then the group table goes through alterTable, and
        // then onCreate runs recreateTable for both names.
        AccountSyncHelper DbTableMaker = new AccountSyncHelper();
        // Runs before onCreate, so the group table's spec is applied here first and then passed
        // again to recreateTable.
        DbTableMaker.alterTable(db, _TB_NAME, TB_SQL_TO_GL_GROUP);

        // Create tables again
        onCreate(db);
    }

    /**
     * Empty body, so its calls in onCreate have no effect.
     */
    private void onCreate1(SQLiteDatabase db) {
    }

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already hold an
     * older version of the database.
     */
    private final static int    _DB_VERSION                 = 10;
    private final static String _DB_NAME                    = "expensesbot_db";

    /**
     * The table every search query reads; onUpgrade alters it and onCreate rebuilds it under the
     * same literal name.
     */
    private final static String _TB_NAME                    = "tb_text_to_gl_group";
    private final static String KEY_ID                      = "_id";
    private final static String KEY_TEXT_CATLOG                = "s_text_cat";
    /**
     * The column whose value searchGroups appends to its result for each accepted row.
     */
    private final static String KEY_GROUP_CODE                 = "s_gcomp_cat_code";
    /**
     * The column matched with LIKE, ordered by and compared by edit distance against the input.
     */
    private final static String KEY_TEXT_TO_ANALYSE            = "text_to_analyse";

    private final static String KEY_ACC_CODE                   = "s_expert_confirmed_acc_code";
    private final static String KEY_ACC_CODE_DESC              = "acc_code_desc";
    private final static String KEY_ACC_ORG                    = "s_orgcode";

    private final static String KEY_SAVE_BY                  = "save_by";
    private final static String KEY_SAVE_NANOTIME           = "s_save_nanotime";
    private final static String KEY_SEND_STATUS             = "send_status";

    private final static String KEY_TEXT_LOWER              = "text_to_analyse_list_lower";

    /**
     * Column list for tb_cookies_exp, ending with the closing parenthesis and an autoincrement
     * primary key; send status defaults to '40'.
     */
    private final static String TB_SQL_COOKIES = KEY_TEXT_CATLOG + " TEXT DEFAULT '',"
            + KEY_TEXT_LOWER + " TEXT DEFAULT '',"

            + KEY_SAVE_NANOTIME + " TEXT DEFAULT '',"
            + KEY_SAVE_BY + " TEXT DEFAULT '',"
            + KEY_SEND_STATUS + " TEXT DEFAULT '40',"
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT )";

    /**
     * Column list for the group table, which carries the searched text, confirmed account code,
     * description and org code; searchGroups also reads KEY_GROUP_CODE from the rows it returns.
     */
    private final static String TB_SQL_TO_GL_GROUP =  KEY_TEXT_CATLOG + " TEXT DEFAULT '',"
            + KEY_TEXT_TO_ANALYSE + " TEXT DEFAULT '',"
            + KEY_ACC_CODE + " TEXT DEFAULT '',"
            + KEY_ACC_CODE_DESC + " TEXT DEFAULT '',"
            + KEY_ACC_ORG + " TEXT DEFAULT '',"
            + KEY_SAVE_NANOTIME + " TEXT DEFAULT '',"
            + KEY_SAVE_BY + " TEXT DEFAULT '',"
            + KEY_SEND_STATUS + " TEXT DEFAULT '40',"
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT )";

}
