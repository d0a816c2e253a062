/*
 * Result screen after a test. On each resume it scores the stored answers against the stored
 * questions from APIIntDB, shows "correct / total" and lists one green or red row per answer. It
 * also starts a background thread that saves the answered questions. Tapping a row writes that
 * question number and the total to shared preferences and opens FragmentTestDisplay on that
 * question. The button calls APIUtil.GetBasicTheoryTestQuestion and then pops the back stack. The
 * total comes from the fragment arguments set in newInstance, not from the number of answers.
 */
package com.jalvalia.traffictheorytest;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentResult#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentResult extends Fragment
{

    // the fragment initialization parameters
    private static final String TOTAL_QUESTIONS_COUNT = "TOTAL_QUESTIONS_COUNT";
    private int totalQuestionCount;
    private static final String ARG_PARAM2 = "param2";

    private String mParam2;

    public FragmentResult() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param total Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentResult.
     */
    public static FragmentResult newInstance(int total, String param2)
    {
        FragmentResult fragment = new FragmentResult();
        Bundle args = new Bundle();
        args.putInt(TOTAL_QUESTIONS_COUNT, total);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // Bundle.getInt returns 0 when the key is absent, so a fragment built without that
            // argument would show "x / 0".
            totalQuestionCount = getArguments().getInt(TOTAL_QUESTIONS_COUNT);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        final APIIntDB usersDB = new APIIntDB(getActivity());
        getActivity().setTitle("Result Score");

        final View view = getView();
        final Button button = view.findViewById(R.id.result_btn_go_to_main);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                APIUtil.GetBasicTheoryTestQuestion(getContext());
                // Pops only the most recent back stack entry.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        final TreeMap<Integer, APIUtil.BTT_Dto> BTT_QuestionMap = usersDB.getQuestionMap();
        TreeMap answerMap = usersDB.getAnswerMap();

        int correctAnswer = 0;
        ArrayList<Boolean> resultList = new ArrayList<>();
        // The TreeMap yields answers in ascending question-number order, so index i in resultList
        // lines up with the i-th lowest answered question number.
        Iterator it = answerMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Integer, Integer> pair = (Map.Entry)it.next();
            Integer questionNumber = pair.getKey();
            int selectedAnswer = pair.getValue();
            // Selected answers are 1-based while answerList is 0-based, so a selected answer of 2
            // reads answerList index 1.
            TreeMap<String, Boolean> answerList = (TreeMap<String, Boolean>) BTT_QuestionMap.get(questionNumber).answerList.get(selectedAnswer-1);
            // Each answer adds exactly one true or false entry to resultList, so the list length
            // equals the number of stored answers.
            if (answerList.get(APIUtil.IS_CORRECT_ANSWER))
            {
                correctAnswer++;
                resultList.add(true);
            }
            else
            {
                resultList.add(false);
            }
        }

        TextView result_score = view.findViewById(R.id.result_text_result);
        // Questions with no entry in the answer map add nothing to the count, while the
        // denominator stays the argument total. For example, 7 correct answers out of a total of
        // 10 shows "7 / 10".
        result_score.setText(correctAnswer + " / " + totalQuestionCount);

        ResultAdapter adapter = new ResultAdapter(resultList);
        ListView result_list_result_list = view.findViewById(R.id.result_list_result_list);
        result_list_result_list.setAdapter(adapter);
        result_list_result_list.setOnItemClickListener(new FragmentResult.MyOnItemClickListener());

        final Runnable sqlAtRunTime = new Runnable() {
            @Override
            public void run() {
                usersDB.insertAllUserAnswerQuestion(BTT_QuestionMap, totalQuestionCount);
            }
        };

        // The insert runs on a new thread so the database write does not block the UI. It uses the
        // question map read above.
        new Thread(sqlAtRunTime).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_result, container, false);
    }

    /**
     * Backs the result list with one Boolean per answer. Position i is labelled as question i + 1.
     */
    public class ResultAdapter extends BaseAdapter
    {
        private ArrayList resultList = new ArrayList();

        public ResultAdapter (ArrayList al)
        {
            resultList = al;
        }

        @Override
        public int getCount()
        {
            return resultList.size();
        }

        @Override
        public Boolean getItem(int i)
        {
            return (Boolean) resultList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            View view = convertView;
            // A recycled row is reused when one is passed in, so only new rows are inflated.
            if (view == null)
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.list_view_result, null);
            }
            Boolean correctAnswered = (Boolean) resultList.get(i);
            TextView tv = view.findViewById(R.id.list_view_text_result);
            // Both branches set the background, the text colour and the text, so a recycled row
            // never keeps the colours of its previous position.
            if (correctAnswered)
            {
                view.setBackgroundColor(Color.GREEN);
                tv.setTextColor(Color.BLACK);
                tv.setText("Qn " + (i + 1) + ") Correct Answer");
            }
            else
            {
                view.setBackgroundColor(Color.RED);
                tv.setTextColor(Color.WHITE);
                tv.setText("Qn " + (i + 1) + ") Wrong Answer");
            }
            return view;
        }

    }

    /**
     * Opens the tapped result's question, turning position 0 into question 1.
     */
    private class MyOnItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long row_id)
        {
            SharedPreferences.Editor editor = APISharedPref.getEditor(getContext());
            int questionNumber = position + 1;
            editor.putInt(FragmentTestDisplay.QUESTION_NUM, questionNumber);
            editor.putInt(FragmentTestDisplay.TOTAL_QUESTIONS_COUNT, totalQuestionCount);
            // commit() writes synchronously, so both values are stored before FragmentTestDisplay
            // is created.
            editor.commit();

            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentTestDisplay.newInstance(questionNumber, totalQuestionCount)).addToBackStack("DisplayPage").commit();
        }
    }
}
