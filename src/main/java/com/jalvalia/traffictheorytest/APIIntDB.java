/*
 * Stores downloaded theory-test questions, their images as encoded strings, the user's chosen
 * answers and a set of answered serial numbers in a local SQLite database. Question rows are
 * written one at a time, each with a random order for its three answers that is saved once at
 * insert time. Reads rebuild an APIUtil.BTT_Dto through populateCursorToDTO, whose answer list
 * follows that saved order and flags the correct option. Each public method opens the writable
 * database itself and closes it before returning, so callers never hold a handle between calls.
 */
package com.jalvalia.traffictheorytest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public final class APIIntDB extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper runs onCreate only when the database file is first created; raising this
     * number makes it call onUpgrade on existing installs instead, so any table change must also
     * be handled there.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "traffic_theory_test.db";
    public static final String TABLE_TEST_QUESTION = "TABLE_TEST_QUESTION";
    public static final String TABLE_ANSWERED_QUESTION = "TABLE_ANSWERED_QUESTION";
    public static final String TABLE_IMAGE_LIST = "TABLE_IMAGE_LIST";
    public static final String TABLE_TOTAL_QUESTION_ANSWERED =
            "TABLE_TOTAL_QUESTION_ANSWERED";

    /**
     * Several of these names are reused as columns in more than one table, for example TEST_SN,
     * TEST_IMAGE_NAME and FILEPATH.
     */
    public static final String QUESTION_NUM = "QUESTION_NUM";
    public static final String TEST_SN = "TEST_SN";
    public static final String TEST_TYPE = "TEST_TYPE";
    public static final String TEST_CATEGORY = "TEST_CATEGORY";
    public static final String TEST_QUESTION = "TEST_QUESTION";
    public static final String TEST_IMAGE_NAME = "TEST_IMAGE_NAME";
    public static final String TEST_ANSWER_1 = "TEST_ANSWER_1";
    public static final String TEST_ANSWER_2 = "TEST_ANSWER_2";
    public static final String TEST_CORRECT_ANS = "TEST_CORRECT_ANS";
    public static final String FILEPATH = "FILEPATH";
    public static final String IMAGE_STR = "IMAGE_STR";
    public static final String ANSWER_LIST = "ANSWER_LIST";
    public static final String USER_ANSWER = "USER_ANSWER";

    public APIIntDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // QUESTION_NUM is an integer primary key, so a second insert with the same number fails
        // and leaves the first row. ANSWER_LIST holds the shuffled answer order as text such as
        // "2:3:1".
        final String sqlExecute = "create table " +
                TABLE_TEST_QUESTION + "(" +
                QUESTION_NUM + " integer primary key, " +
                TEST_SN + " integer, " +
                TEST_TYPE + " text, " +
                TEST_CATEGORY + " text, " +
                TEST_QUESTION + " text, " +
                TEST_IMAGE_NAME + " text, " +
                TEST_ANSWER_1 + " text, " +
                TEST_ANSWER_2 + " text, " +
                TEST_CORRECT_ANS + " text, " +
                FILEPATH + " text, " +
                ANSWER_LIST + " text);";
        db.execSQL(sqlExecute);

        // One row per question number; the primary key is what makes the plain insert in
        // insertOrUpdateUserAnswer fail for a repeat answer, so that it falls back to an update.
        final String sqlExecute2 = "create table " +
                TABLE_ANSWERED_QUESTION + "(" +
                QUESTION_NUM + " integer primary key, " +
                USER_ANSWER + " text);";
        db.execSQL(sqlExecute2);

        // Keyed by serial number, so each serial number keeps at most one image; IMAGE_STR is the
        // string form that APIUtil.StringToBitMap turns back into a Bitmap.
        final String sqlExecute3 = "create table " +
                TABLE_IMAGE_LIST + "(" +
                TEST_SN + " integer primary key, " +
                TEST_IMAGE_NAME + " text, " +
                FILEPATH + " text, " +
                IMAGE_STR + " text);";
        db.execSQL(sqlExecute3);

        // A single-column table used as a set of serial numbers; its row count is the result of
        // getTotalQuestionAnswered.
        final String sqlExecute4 = "create table " +
                TABLE_TOTAL_QUESTION_ANSWERED + "(" +
                TEST_SN + " integer primary key);";
        db.execSQL(sqlExecute4);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public int deleteAllTestQuestion(){
        SQLiteDatabase db = this.getWritableDatabase();

        // The where clause "1" matches every row, and passing a non-null clause makes delete
        // return the number of rows removed rather than 0.
        int result = db.delete(TABLE_TEST_QUESTION, "1", null);

        db.close();
        return result;
    }


    public int deleteAllQuestionImage(){
        SQLiteDatabase db = this.getWritableDatabase();

        int result = db.delete(TABLE_IMAGE_LIST, "1", null);

        db.close();
        return result;
    }

    public int deleteAllUserAnswer() {
        SQLiteDatabase db = getWritableDatabase();
        int rowsDeleted = db.delete(TABLE_ANSWERED_QUESTION, "1", null);
        db.close();
        return rowsDeleted;
    }


    /**
     * count becomes the row key. JSONObject.getString throws if a key is absent, and that
     * exception leaves the method before anything is inserted. filePath is stored as given, not
     * trimmed. A count that already exists makes insert return -1 and the old row is kept.
     */
    public void insertTestQuestion(int count, JSONObject dtoJSON, String filePath) throws Exception{
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(QUESTION_NUM, count);
        values.put(TEST_SN, processAndCheckString(dtoJSON.getString("test_sn")));
        values.put(TEST_TYPE, processAndCheckString(dtoJSON.getString("test_type")));
        values.put(TEST_CATEGORY, processAndCheckString(dtoJSON.getString("test_category")));
        values.put(TEST_QUESTION, processAndCheckString(dtoJSON.getString("test_question")));
        values.put(TEST_IMAGE_NAME, processAndCheckString(dtoJSON.getString("test_image_name")));
        values.put(TEST_ANSWER_1, processAndCheckString(dtoJSON.getString("test_answer_1")));
        values.put(TEST_ANSWER_2, processAndCheckString(dtoJSON.getString("test_answer_2")));
        values.put(TEST_CORRECT_ANS, processAndCheckString(dtoJSON.getString("test_correct_ans")));
        values.put(FILEPATH, filePath);

        // Numbers 1 and 2 stand for test_answer_1 and test_answer_2, and 3 for test_correct_ans.
        // Shuffling here rather than on read keeps the display order fixed for this question; for
        // example a shuffle to [3, 1, 2] is stored as "3:1:2".
        List<String> answerList = new ArrayList<>();
        answerList.add("1");
        answerList.add("2");
        answerList.add("3");
        Collections.shuffle(answerList);
        String answerString = TextUtils.join(":", answerList);
        values.put(ANSWER_LIST, answerString);

        db.insert(TABLE_TEST_QUESTION, null, values);
        db.close();
    }


    public void insertQuestionImage(String testSN, String filePath, String testImageName, String testImageString){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // Null arguments become empty strings; a numeric testSN such as "42" is kept as an integer
        // by the column's integer affinity.
        values.put(TEST_SN, processAndCheckString(testSN));
        values.put(TEST_IMAGE_NAME, processAndCheckString(testImageName));
        values.put(FILEPATH, processAndCheckString(filePath));
        values.put(IMAGE_STR, processAndCheckString(testImageString));

        // If this serial number already has a row, insert returns -1 and the earlier image stays.
        db.insert(TABLE_IMAGE_LIST, null, values);
        db.close();
    }




    /**
     * Returns a TreeMap from Integer question number to BTT_Dto, so iteration runs in ascending
     * question order; an empty table gives an empty map.
     */
    public TreeMap getQuestionMap(){
        SQLiteDatabase db = this.getWritableDatabase();

        TreeMap questionsMap = new TreeMap();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TEST_QUESTION + " ORDER BY " +
                QUESTION_NUM + " ASC", null);

        if (cursor.moveToFirst()) {
            do {
                int questionNum = cursor.getInt(cursor.getColumnIndex(QUESTION_NUM));
                APIUtil.BTT_Dto dto = populateCursorToDTO(cursor);
                questionsMap.put(questionNum, dto);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return questionsMap;
    }




    /**
     * Turns null into "" and trims surrounding whitespace, so " A " becomes "A".
     */
    private String processAndCheckString(String str){
        if (str == null){
            return "";
        }
        return str.trim();
    }


    /**
     * Reads only the row the cursor already points at; it neither moves nor closes the cursor. A
     * null ANSWER_LIST throws NullPointerException at the split.
     */
    public APIUtil.BTT_Dto populateCursorToDTO(Cursor cursor){

        APIUtil.BTT_Dto dto = new APIUtil.BTT_Dto();

        dto.test_sn = processAndCheckString(cursor.getString(cursor.getColumnIndex(TEST_SN)));
        dto.test_type = processAndCheckString(cursor.getString(cursor.getColumnIndex(TEST_TYPE)));
        dto.test_category = processAndCheckString(cursor.getString(cursor.getColumnIndex(TEST_CATEGORY)));
        dto.test_question = processAndCheckString(cursor.getString(cursor.getColumnIndex(TEST_QUESTION)));
        dto.test_image_name = processAndCheckString(cursor.getString(cursor.getColumnIndex(TEST_IMAGE_NAME)));
        dto.test_answer_1 = processAndCheckString(cursor.getString(cursor.getColumnIndex(TEST_ANSWER_1)));
        dto.test_answer_2 = processAndCheckString(cursor.getString(cursor.getColumnIndex(TEST_ANSWER_2)));
        dto.test_correct_ans = processAndCheckString(cursor.getString(cursor.getColumnIndex(TEST_CORRECT_ANS)));
        dto.filePath = processAndCheckString(cursor.getString(cursor.getColumnIndex(FILEPATH)));

        String answerString = cursor.getString(cursor.getColumnIndex(ANSWER_LIST));

        // For "2:3:1" the list becomes test_answer_2 (false), test_correct_ans (true),
        // test_answer_1 (false). A token other than 1, 2 or 3 still adds an empty map at that
        // position.
        String[] answerList = answerString.split(":");
        ArrayList<Map<String, Object>> fullLinkOptionList = new ArrayList<>();

        for (int i = 0; i < answerList.length; i++){
            Map<String, Object> tempAnswerMap = new TreeMap<>();
            String tempAnswerNum = answerList[i];
            Boolean isCorrect = false;
            if ("1".equalsIgnoreCase(tempAnswerNum)){
                tempAnswerMap.put(APIUtil.ANSWER_OPTION, dto.test_answer_1);
                tempAnswerMap.put(APIUtil.IS_CORRECT_ANSWER, isCorrect);
            } else if ("2".equalsIgnoreCase(tempAnswerNum)){
                tempAnswerMap.put(APIUtil.ANSWER_OPTION, dto.test_answer_2);
                tempAnswerMap.put(APIUtil.IS_CORRECT_ANSWER, isCorrect);
            } else if ("3".equalsIgnoreCase(tempAnswerNum)){
                tempAnswerMap.put(APIUtil.ANSWER_OPTION, dto.test_correct_ans);
                isCorrect = true;
                tempAnswerMap.put(APIUtil.IS_CORRECT_ANSWER, isCorrect);
            }

            fullLinkOptionList.add(tempAnswerMap);
        }
        dto.answerList = fullLinkOptionList;

        return dto;
    }


    /**
     * Returns null when no row has this question number.
     */
    public APIUtil.BTT_Dto getSingleQuestionDto(int questionNum){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TEST_QUESTION +
                " WHERE " + QUESTION_NUM + " = " + questionNum, null);
        APIUtil.BTT_Dto dto = null;
        if (cursor.moveToFirst()) {
            dto = populateCursorToDTO(cursor);
        }
        cursor.close();
        db.close();
        return dto;
    }



    /**
     * testSN is bound as a query argument; returns null when no image row matches, otherwise
     * whatever APIUtil.StringToBitMap produces.
     */
    public Bitmap getSingleImage(String testSN){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_IMAGE_LIST +
                " WHERE " + TEST_SN + " = ?", new String[]{testSN});
        Bitmap bitmap = null;
        if (cursor.moveToFirst()) {
            String bitmap_String = cursor.getString(cursor.getColumnIndex(IMAGE_STR));
            bitmap = APIUtil.StringToBitMap(bitmap_String);
        }
        cursor.close();
        db.close();
        return bitmap;
    }


    /**
     * Each value is a map with test_sn, filePath, test_image_name and a decoded bitmapImage. Every
     * row's image is decoded here, so the cost grows with the table size.
     */
    public TreeMap getImageMap(){
        SQLiteDatabase db = this.getWritableDatabase();
        TreeMap imagesMap = new TreeMap();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_IMAGE_LIST, null);

        if (cursor.moveToFirst()) {
            do {
                TreeMap tempImageMap = new TreeMap();
                String test_sn = processAndCheckString(cursor.getString(cursor.getColumnIndex(TEST_SN)));
                String test_image_name = processAndCheckString(cursor.getString(cursor.getColumnIndex(TEST_IMAGE_NAME)));
                tempImageMap.put("test_sn", test_sn);
                tempImageMap.put("filePath", processAndCheckString(cursor.getString(cursor.getColumnIndex(FILEPATH))));
                tempImageMap.put("test_image_name", processAndCheckString(cursor.getString(cursor.getColumnIndex(TEST_IMAGE_NAME))));
                Bitmap bitmap = APIUtil.StringToBitMap(processAndCheckString(cursor.getString(cursor.getColumnIndex(IMAGE_STR))));
                tempImageMap.put("bitmapImage", bitmap);
                System.out.println( "!!!!!!test_image_name=" + test_image_name.toUpperCase());
                // Keys are upper-cased image names, so lookups must upper-case too; names
                // differing only in case collide and the later row replaces the earlier one.
                imagesMap.put(test_image_name.toUpperCase(), tempImageMap);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return imagesMap;
    }

    /**
     * Maps Integer question number to the stored answer read as int; an empty table gives an empty
     * map.
     */
    public TreeMap getAnswerMap(){
        SQLiteDatabase db = this.getWritableDatabase();
        TreeMap answersMap = new TreeMap();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ANSWERED_QUESTION, null);

        if (cursor.moveToFirst()) {
            do {
                int questionNum = cursor.getInt(cursor.getColumnIndex(QUESTION_NUM));
                int userAnswerInt = cursor.getInt(cursor.getColumnIndex(USER_ANSWER));
                answersMap.put(questionNum, userAnswerInt);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return answersMap;
    }

    public void insertOrUpdateUserAnswer(int questionNum, int userAnswer) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(QUESTION_NUM, questionNum);
        values.put(USER_ANSWER, userAnswer);

        // insert returns -1 on any failure, including the primary-key clash of an already answered
        // question, and the update then overwrites that row's answer.
        long id = db.insert(TABLE_ANSWERED_QUESTION, null, values);

        if (id == -1) {
            db.update(TABLE_ANSWERED_QUESTION, values,
                    QUESTION_NUM + " = ?", new String[]{String.valueOf(questionNum)});
        }

        db.close();
    }


    /**
     * Walks questionMap in key order and records the serial number of each of the first
     * questionCount entries; with five entries and questionCount 3 the fourth pass breaks. A
     * questionCount of 0 or less records nothing. The entry values must be BTT_Dto or the cast
     * throws.
     */
    public void insertAllUserAnswerQuestion(TreeMap questionMap, int questionCount){
        SQLiteDatabase db = this.getWritableDatabase();

        Iterator summaryIterator = questionMap.entrySet().iterator();
        int iterator_count = 0;
        while (summaryIterator.hasNext()) {
            iterator_count++;

            // next() is only called inside this branch, which is why the else must break rather
            // than continue, or the loop would never advance.
            if (iterator_count <= questionCount) {

                APIUtil.BTT_Dto tempDTO = (APIUtil.BTT_Dto) ((Map.Entry)summaryIterator.next()).getValue();
                Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TOTAL_QUESTION_ANSWERED +
                        " WHERE " + TEST_SN + " = ?", new String[]{tempDTO.test_sn});

                // Serial numbers already present are skipped, so repeated calls never add
                // duplicates.
                if (cursor.moveToFirst()) {
                    //do nothing
                } else {
                    ContentValues values = new ContentValues();
                    values.put(APIIntDB.TEST_SN, tempDTO.test_sn);
                    db.insert(APIIntDB.TABLE_TOTAL_QUESTION_ANSWERED, null, values);
                }
                cursor.close();
            } else {
                break;
            }
        }
        db.close();
    }





    /**
     * The result may hold "questionDto", "imageMap" and "userAnswer", each only when its row is
     * found; the last two are looked up only when getImageMap_param is true.
     */
    public TreeMap getQuestionAndAnswerForDisplay(int questionNum, boolean getImageMap_param){
        SQLiteDatabase db = this.getWritableDatabase();
        TreeMap resultMap = new TreeMap();
        String testSN = "";
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TEST_QUESTION +
                " WHERE " + QUESTION_NUM + " = " + questionNum, null);
        APIUtil.BTT_Dto dto = null;
        if (cursor.moveToFirst()) {
            // QUESTION_NUM is the primary key, so this loop runs at most once.
            do {
                dto = populateCursorToDTO(cursor);
                testSN = dto.test_sn;
                resultMap.put("questionDto", dto);
            } while (cursor.moveToNext());
        }
        cursor.close();

        if (getImageMap_param == true ){
            // If no question row was found, testSN is still "" and the image lookup uses that
            // value.
            Cursor cursor2 = db.rawQuery("SELECT * FROM " + TABLE_IMAGE_LIST +
                    " WHERE " + TEST_SN + " = ?", new String[]{testSN});

            if (cursor2.moveToFirst()) {
                TreeMap tempImageMap = new TreeMap();
                tempImageMap.put("test_sn", testSN);
                // Unlike getImageMap, these values are passed on untrimmed.
                tempImageMap.put("filePath", cursor2.getString(cursor2.getColumnIndex(FILEPATH)));
                tempImageMap.put("test_image_name", cursor2.getString(cursor2.getColumnIndex(TEST_IMAGE_NAME)));
                Bitmap bitmap = APIUtil.StringToBitMap(cursor2.getString(cursor2.getColumnIndex(IMAGE_STR)));
                tempImageMap.put("bitmapImage", bitmap);
                resultMap.put("imageMap", tempImageMap);
            }
            cursor2.close();

            Cursor cursor3 = db.rawQuery("SELECT * FROM " + TABLE_ANSWERED_QUESTION +
                    " WHERE " + QUESTION_NUM + " = " + questionNum, null);

            if (cursor3.moveToFirst()) {
                int userAnswerInt = cursor3.getInt(cursor3.getColumnIndex(USER_ANSWER));

                resultMap.put("userAnswer", userAnswerInt);
            }
            cursor3.close();
        }
        db.close();

        return resultMap;
    }



    /**
     * COUNT(*) always returns one row, so the result is the number of distinct serial numbers
     * recorded by insertAllUserAnswerQuestion, or 0 for an empty table.
     */
    public int getTotalQuestionAnswered() {
        SQLiteDatabase db = this.getWritableDatabase();
        int count = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_TOTAL_QUESTION_ANSWERED, null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return count;
    }
}
