/*
 * Builds one page view per question, fills it with the question's number, type, title, options and
 * analysis, and attaches an answer widget picked by the numeric question type. An answer flows
 * through that widget's listener, which grades it, may vibrate, reveals the answer, analysis and
 * notes areas, and writes the result back into the QuestionView. setData must run before pages are
 * built, because it sets the text sizes and the vibrator. Exam mode turns off vibration, the
 * reveal, the notes link and saving. Practice mode saves through UserDataService unless record
 * saving is turned off.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.ui.QuestionNoteActivity2;
import com.cylefen.meiti.util.QuestionParser;
import com.cylefen.meiti.util.QuestionType;
import com.cylefen.meiti.util.QuestionUtils;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages are built all at once: setData inflates a view for every question and passes each one,
 * with its list position, to the superclass's addView.
 */
public class QuestionAnswerPagerAdapter extends QuestionPagerAdapter<QuestionView> {
    private static final String TAG = "QuestionAnswerPagerAdapter";

    /**
     * Used only by submit, which sends graded answers to track2 outside exam mode when record
     * saving is on.
     */
    private UserDataService mUserDataService;

    /**
     * Pixel size from the App preferences, assigned only in setData, so views built before the
     * first setData call get 0; secondaryTextSize is copied from it, so both areas render at the
     * same size.
     */
    private float primaryTextSize;
    private float secondaryTextSize;

    /**
     * The same list the pages were built from; getItem indexes into it, so positions match the
     * page order created in setData.
     */
    private List<QuestionView> mQuestions;
    /**
     * When true, answers are still graded and stored on the QuestionView, but vibrate, change and
     * saving are skipped and the notes view gets no click listener.
     */
    private boolean mIsExamMode;
    /**
     * Null unless setData found vibration enabled outside exam mode.
     */
    private Vibrator mVibrator;

    /**
     * Defaults to true; when false, practice answers are still graded and revealed but not passed
     * to track2.
     */
    private boolean mIsSavePracticeRecord = true;
    /**
     * Passed with every graded answer to track2 alongside the question.
     */
    private Chapter mChapter;

    /**
     * Stores the list but builds no pages; views are only created when setData is called.
     */
    public QuestionAnswerPagerAdapter(Context context, List<QuestionView> questions, Chapter chapter, boolean isExamMode, UserDataService userDataService) {
        super(context, R.layout.vm_question_answer_list_item, LayoutInflater.from(context));
        mQuestions   = questions;
        mChapter = chapter;
        mIsExamMode  = isExamMode;
        mUserDataService = userDataService;
    }

    public void setSavePracticeRecord(boolean saved){
        mIsSavePracticeRecord = saved;
    }
    /**
     * Replaces the data set and rebuilds every page. The text sizes and the vibrator are read
     * first because instantiateView and the listeners use them. A null argument removes the old
     * pages, if there were any, and adds none. Example: three questions give pages at positions 0,
     * 1 and 2 with headers numbered 1 to 3.
     */
    public void setData(List<QuestionView> questions){
        primaryTextSize = App.getPrimaryTextSize(mContext);
        secondaryTextSize = primaryTextSize;
        // The vibrator is never fetched in exam mode, which matches vibrate doing nothing there.
        if(App.isVibrate(mContext) && !mIsExamMode){
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        }

        // mQuestions may already hold the constructor's list, so even the first setData call goes
        // through removeAllView.
        if(mQuestions != null){
            removeAllView();
        }

        mQuestions = questions;
        if(mQuestions != null){
            int len = mQuestions.size();
            for(int i=0;i<len;i++){
                addView(instantiateView(mQuestions.get(i), i), i);
            }
        }
    }

    public List<QuestionView> getData(){
        return mQuestions;
    }

    /**
     * Returns null for a missing or empty list; otherwise position must be a valid index or
     * List.get throws.
     */
    @Override
    public QuestionView getItem(int position) {
        return mQuestions == null || mQuestions.isEmpty() ? null : mQuestions.get(position);
    }

    /**
     * Inflates the page layout, hides the reveal areas, fills in the fixed text, then hands off to
     * create for the type-specific input. That input decides from the stored answer whether the
     * reveal areas become visible again.
     */
    @Override
    public View instantiateView(QuestionView question, int position) {
        View view = mInflater.inflate(mLayout, null);
        final TextView indexTextView = (TextView) view.findViewById(R.id.question_index);
        TextView typeTextView = (TextView) view.findViewById(R.id.question_type);
        TextView titleTextView = (TextView) view.findViewById(R.id.question_title);
        TextView OptionsContentTextView = (TextView) view.findViewById(R.id.question_options);

        ViewGroup  myAnswerLayout = (ViewGroup) view.findViewById(R.id.question_myanswer_layout);
        ViewGroup  answerLayout = (ViewGroup) view.findViewById(R.id.question_answer_layout);
        ViewGroup analysisLayout = (ViewGroup) view.findViewById(R.id.question_analysis_layout);
        View  notesView = view.findViewById(R.id.question_notes_view);

        // Hidden is the default for an unanswered question; create later calls toggle, which shows
        // these areas again when the question already has a stored answer.
        myAnswerLayout.setVisibility(View.GONE);
        analysisLayout.setVisibility(View.GONE);
        answerLayout.setVisibility(View.GONE);
        notesView.setVisibility(View.GONE);


        TextView analysisTextView = (TextView) analysisLayout.findViewById(R.id.question_analysis);
        TextView answerTitleTextView = (TextView) answerLayout.findViewById(R.id.question_answer_title);
        TextView answerTextView = (TextView) answerLayout.findViewById(R.id.question_answer);
        TextView myAnswerTitleTextView = (TextView) myAnswerLayout.findViewById(R.id.question_answer_myanswer_title);
        TextView myAnswerTextView = (TextView) myAnswerLayout.findViewById(R.id.question_answer_myanswer);

        /*设置题目内容*/
        question.getCourse();
        // Kept final so the notes click listener can send it after the page is built.
        final long id = question.getId();
        int type = question.getType();
        String myType = question.getMytype();
        String title = question.getTitle();
        title = QuestionParser.escape(title);

        String options = question.getQuestion();
        options = QuestionParser.escape(options);

        String myAnswer = question.getMyanswer();

        String answer = question.getAnswer();
        String description = question.getDescription();

        /*显示解析*/
        if( TextUtils.isEmpty(description)){
            // An empty or null description gets a fixed placeholder after the analysis prefix, so
            // the analysis area never shows only the prefix.
            description = mAnalysisTemple + "暂无解析";
        }else {
            description = mAnalysisTemple + description;
        }
        // Escaping happens after the prefix is added, so the prefix also goes through
        // QuestionParser.escape before Html.fromHtml renders it.
        description = QuestionParser.escape(description);

        /* 题号 */
        indexTextView.setText(MessageFormat.format(mCounterTemplate, position + 1));
        // The counter template's first argument is filled with position + 1, so position 0 shows
        // as question 1.
        indexTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

        /*设置题型*/
        if(TextUtils.isEmpty(myType)){
            // A custom type label takes priority; only when it is empty is the label worked out
            // from the numeric type.
            myType = QuestionType.getQuestionTypeText(mContext, type);
        }
        typeTextView.setText(myType);
        typeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

        // Title, options and analysis are rendered as HTML, while the reference answer and the
        // user's answer are set as plain text.
        titleTextView.setText(Html.fromHtml(title));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

        OptionsContentTextView.setText(Html.fromHtml(options));
        OptionsContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

        analysisTextView.setText(Html.fromHtml(description));
        analysisTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);

        myAnswerTextView.setText(myAnswer);
        myAnswerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
        myAnswerTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);

        answerTextView.setText(QuestionParser.escape(answer));
        answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
        answerTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);

        // create adds the type-specific input widgets to this container.
        ViewGroup container = (ViewGroup) view.findViewById(R.id.question_input_layout);

        //创建输入区域
        create(container, myAnswerLayout, answerLayout, analysisLayout, notesView, question);

        ((TextView) notesView).setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
        // In exam mode the notes view gets no click handler, so tapping it does nothing.
        if(!mIsExamMode){
            notesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentMemoPractice = new Intent(mContext, QuestionNoteActivity2.class);
                    // The question id is sent as a long under the extra key "question"; the note
                    // screen must read it with that key.
                    intentMemoPractice.putExtra("question", id);
                    mContext.startActivity(intentMemoPractice);
                }
            });
        }
        return view;
    }

    /**
     * Picks the section builder by numeric type: 0 single choice, 1 multiple choice, 2 true/false,
     * 3 know/don't-know, 4 case (same widget as 3), 5 fill-in text, 6 uncertain (same widget as
     * 1). The resulting view is added to the input container.
     */
    private void create(ViewGroup parent, ViewGroup myAnswerLayout, ViewGroup answer, ViewGroup analysis, View notesView, QuestionView question){
        View child = null;
        switch (question.getType()){
            case 0:
                child = getSingleChoiceSection(mContext, myAnswerLayout, answer, analysis, notesView, question);
                break;
            case 1:
                child = getMultiChoiceSection(mContext, myAnswerLayout, answer, analysis, notesView, question);
                break;
            case 2:
                child = getJudgementSection(mContext, myAnswerLayout, answer, analysis, notesView, question);
                break;
            case 3:
                child = getQaSection(mContext, myAnswerLayout, answer, analysis, notesView, question);
                break;
            case 4:
                child = getCaseSection(mContext, myAnswerLayout, answer, analysis, notesView, question);
                break;
            case 5:
                child = getFillingSection(mContext, myAnswerLayout, answer, analysis, notesView, question);
                break;
            case 6:
                child = getUncertaintySection(mContext, myAnswerLayout, answer, analysis, notesView, question);
                break;
        }

        parent.addView(child);

    }

    /**
     * Restores the checked option from the stored answer before the listener is registered.
     * Otherwise restoring would fire onCheckedChanged and submit the old answer again. It then
     * sets the reveal areas from the stored answer and the stored correct flag.
     */
    private View getSingleChoiceSection(final Context context, final ViewGroup myAnswerLayout, final ViewGroup answer, final ViewGroup analysis,
                                        View notesView,  final QuestionView question){

        View view = LayoutInflater.from(context).inflate(R.layout.vw_question_single_choice, null);
        int answerCount = question.getAnswerCount();
        String refAnswer = question.getAnswer();
        String myAnswer = question.getMyanswer();
        int myAnswerCorrect = question.getCorrect();

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.single_choice_group);
        initRadioButtons(radioGroup, answerCount, myAnswer);
        initRefLayout4SingleChoice(myAnswer, refAnswer, myAnswerCorrect, myAnswerLayout, answer, analysis, notesView);
        radioGroup.setOnCheckedChangeListener(getChoiceChangedListener(refAnswer, myAnswerLayout, answer, analysis, notesView,question));
        return view;
    }

    /**
     * Same pattern as single choice, but grading waits for the submit button instead of each check
     * change, so several boxes can be ticked first.
     */
    private View getMultiChoiceSection(final Context context, final ViewGroup myAnswerLayout, final ViewGroup answer, final ViewGroup analysis,
                                       View notesView, final QuestionView question){
        View view = LayoutInflater.from(context).inflate(R.layout.vw_question_multiple_choice, null);
        int answerCount = question.getAnswerCount();
        String refAnswer  = question.getAnswer();
        String myAnswer = question.getMyanswer();
        int myAnswerCorrect = question.getCorrect();

        LinearLayout parent = (LinearLayout) view.findViewById(R.id.multiple_choice_group);
        Button submitButton = (Button) view.findViewById(R.id.multiple_choice_submit);

        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
        initCheckBoxButtons(parent, answerCount, myAnswer);
        initRefLayout4MultiChoice(myAnswer, refAnswer, myAnswerCorrect, myAnswerLayout, answer, analysis, notesView);
        submitButton.setOnClickListener(getSubmitClickListener(parent, refAnswer, myAnswerLayout, answer, analysis, notesView, question));
        return view;
    }

    /**
     * True/false section. A stored "对" or "错" selects the right or wrong button, and any other
     * non-empty value leaves both buttons as inflated. Grading compares the chosen button's text
     * with the reference answer, as in single choice.
     */
    private View getJudgementSection(final Context context, ViewGroup myAnswerLayout, ViewGroup answer, ViewGroup analysis, View notesView, final QuestionView question){
        View view = LayoutInflater.from(context).inflate(R.layout.vw_question_single_choice_judgement, null);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.single_choice_group);
        RadioButton rightRadioButton = (RadioButton) view.findViewById(R.id.single_choice_option_right);
        RadioButton wrongRadioButton = (RadioButton) view.findViewById(R.id.single_choice_option_wrong);

        String refAnswer = question.getAnswer();
        String myAnswer = question.getMyanswer();
        int myAnswerCorrect = question.getCorrect();

        if( TextUtils.isEmpty(myAnswer) ){
            rightRadioButton.setChecked(false);
            wrongRadioButton.setChecked(false);
        }else if( "对".equals(myAnswer) ){
            rightRadioButton.setChecked(true);
            wrongRadioButton.setChecked(false);
        }else if( "错".equals(myAnswer) ){
            rightRadioButton.setChecked(false);
            wrongRadioButton.setChecked(true);
        }

        rightRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
        wrongRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

        initRefLayout4SingleChoice(myAnswer, refAnswer, myAnswerCorrect, myAnswerLayout, answer, analysis, notesView);
        radioGroup.setOnCheckedChangeListener(getChoiceChangedListener(refAnswer, myAnswerLayout, answer, analysis, notesView, question));
        return view;
    }

    /**
     * Self-rating section shared by Q&A and case questions. The question's reference answer is
     * ignored and "会" is treated as the correct choice, so choosing it always grades as correct
     * and "不会" as wrong.
     */
    private View getQaSection(final Context context, final ViewGroup myAnswerLayout, final ViewGroup answer, final ViewGroup analysis, View notesView, final QuestionView question){
        View view = LayoutInflater.from(context).inflate(R.layout.vw_question_single_choice_understand, null);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.single_choice_group);
        RadioButton knowRadioButton = (RadioButton) view.findViewById(R.id.single_choice_option_know);
        RadioButton unknowRadioButton = (RadioButton) view.findViewById(R.id.single_choice_option_unknow);

        String refAnswer = question.getAnswer();
        String myAnswer = question.getMyanswer();
        int myAnswerCorrect = question.getCorrect();

        if( TextUtils.isEmpty(myAnswer) ){
            knowRadioButton.setChecked(false);
            unknowRadioButton.setChecked(false);
        }else if( "会".equals(myAnswer) ){
            knowRadioButton.setChecked(true);
            unknowRadioButton.setChecked(false);
        }else if( "不会".equals(myAnswer) ){
            knowRadioButton.setChecked(false);
            unknowRadioButton.setChecked(true);
        }

        knowRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
        unknowRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
        // For the starting reveal, "会" is passed in place of the question's reference answer, so a
        // stored "会" with the RIGHT flag shows the right tip.
        initRefLayout4SingleChoice(myAnswer, "会", myAnswerCorrect, myAnswerLayout, answer, analysis, notesView);
        radioGroup.setOnCheckedChangeListener(getQaChoiceChangedListener(myAnswerLayout, answer, analysis, notesView, question));
        return view;
    }

    private View getCaseSection(final Context context, final ViewGroup myAnswerLayout, final ViewGroup answer, final ViewGroup analysis, View notesView, final QuestionView question){
        return getQaSection(context, myAnswerLayout, answer, analysis, notesView, question);
    }

    /**
     * Fill-in section: fills the field with the stored answer and grades on submit by keyword
     * matching instead of exact equality.
     */
    private View getFillingSection(final Context context, final ViewGroup myAnswerLayout, final ViewGroup answer, final ViewGroup analysis, final View notesView, final QuestionView question){
        View view = LayoutInflater.from(context).inflate(R.layout.vw_question_filling_text, null);
        final EditText inputEditText = (EditText) view.findViewById(R.id.filling_text_input);
        Button submitButton = (Button) view.findViewById(R.id.filling_text_submit);

        final String refAnswer = question.getAnswer();
        String myAnswer = question.getMyanswer();
        int myAnswerCorrect = question.getCorrect();

        inputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
        inputEditText.setText(myAnswer);
        initRefLayout4Filling(myAnswer, refAnswer, myAnswerCorrect, myAnswerLayout, answer, analysis, notesView);
        submitButton.setOnClickListener(getSubmitClickListener(inputEditText, refAnswer, myAnswerLayout, answer, analysis, notesView, question));
        return view;
    }

    /**
     * Uncertain-count questions reuse the checkbox section and the same sorted-join grading as
     * multiple choice.
     */
    private View getUncertaintySection(final Context context, final ViewGroup myAnswerLayout, final ViewGroup answer, final ViewGroup analysis, View notesView, final QuestionView question){
        return getMultiChoiceSection(context, myAnswerLayout, answer, analysis, notesView, question);
    }

    /**
     * Shows the first answerCount radio buttons and hides the rest. For example, answerCount 3
     * with five buttons shows indexes 0 to 2 and hides 3 and 4. A visible button is checked only
     * when its text equals the stored answer exactly.
     */
    private void initRadioButtons(RadioGroup radioGroup, int answerCount, String myAnswer){
        RadioButton rb;
        int size = radioGroup.getChildCount();
        for(int i=0;i<size;i++){
            rb = (RadioButton) radioGroup.getChildAt(i);
            if(i < answerCount){

                rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
                rb.setVisibility(View.VISIBLE);
                String value = rb.getText().toString();
                if( TextUtils.isEmpty(myAnswer) ){
                    rb.setChecked(false);
                }else if(value.equals(myAnswer)){
                    rb.setChecked(true);
                }else{
                    rb.setChecked(false);
                }
            }else{
                rb.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the first answerCount boxes and hides the rest. A visible box is checked when its text
     * appears anywhere in the stored answer, so a stored "AC" checks the boxes labelled A and C.
     */
    private void initCheckBoxButtons(LinearLayout parent, int answerCount, String myAnswer){
        CheckBox checkBox;
        int size = parent.getChildCount();
        for(int i=0;i<size;i++){
            checkBox = (CheckBox) parent.getChildAt(i);
            if(i < answerCount){
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

                String value = checkBox.getText().toString();
                if( TextUtils.isEmpty(myAnswer) ){
                    checkBox.setChecked(false);
                }else if( myAnswer.indexOf(value) >= 0 ){
                    checkBox.setChecked(true);
                }else{
                    checkBox.setChecked(false);
                }
            }else{
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Status for toggle: 0 when nothing was answered, 1 only when the stored answer equals the
     * reference and the stored flag is RIGHT, otherwise 2. Example: stored "B", reference "B",
     * flag WRONG gives 2.
     */
    private void initRefLayout4SingleChoice(String myAnswer, String refAnswer, int myAnswerCorrect, ViewGroup myAnswerLayout, ViewGroup answerLayout, ViewGroup analysisLayout, View notesView){
        if( TextUtils.isEmpty(myAnswer) ){
            toggle(myAnswerLayout, answerLayout, analysisLayout,  notesView, 0);
        }else if( refAnswer.equals(myAnswer) && QuestionView.RIGHT == myAnswerCorrect ){
            toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,  1);
        }else{
            toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, 2);
        }
    }

    /**
     * Same three-way choice as single choice, but compared with QuestionUtils.isCorrect, the same
     * check the checkbox submit listener uses.
     */
    private void initRefLayout4MultiChoice(String myAnswer, String refAnswer, int myAnswerCorrect, ViewGroup myAnswerLayout, ViewGroup answerLayout, ViewGroup analysisLayout, View notesView){
        if( TextUtils.isEmpty(myAnswer) ){
            toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, 0);
        }else if( QuestionUtils.isCorrect(myAnswer, refAnswer) && QuestionView.RIGHT == myAnswerCorrect ){
            toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, 1);
        }else{
            toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, 2);
        }
    }

    /**
     * Same three-way choice, compared with QuestionUtils.isContainedKeyword to match the fill-in
     * submit listener.
     */
    private void initRefLayout4Filling(String myAnswer, String refAnswer, int myAnswerCorrect, ViewGroup myAnswerLayout, ViewGroup answerLayout, ViewGroup analysisLayout, View notesView){
        if( TextUtils.isEmpty(myAnswer) ){
            toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, 0);
        }else if( QuestionUtils.isContainedKeyword(myAnswer, refAnswer) && QuestionView.RIGHT == myAnswerCorrect ){
            toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, 1);
        }else{
            toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, 2);
        }
    }

    /**
     * Grades each selection change by exact text match against the reference, then vibrates,
     * reveals and saves, in that order. Example: with reference "C", tapping C gives correct true
     * and toggle status 1.
     */
    private RadioGroup.OnCheckedChangeListener getChoiceChangedListener(final String refAnswer, final ViewGroup myAnswerLayout, final ViewGroup answerLayout, final ViewGroup analysisLayout, final View notesView, final QuestionView question){
        return new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
                String myAnswer = rb.getText().toString();
                boolean correct = refAnswer.equals(myAnswer);
                vibrate(correct);
                change(correct, myAnswer, myAnswerLayout, answerLayout, analysisLayout,  notesView);
                submit(myAnswer, correct, question, mChapter);
            }
        };
    }

    /**
     * Like getChoiceChangedListener, but correct simply means the chosen text is "会".
     */
    private RadioGroup.OnCheckedChangeListener getQaChoiceChangedListener(final ViewGroup myAnswerLayout, final ViewGroup answerLayout, final ViewGroup analysisLayout, final View  notesView, final QuestionView question){
        return new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
                String myAnswer = rb.getText().toString();
                boolean correct = "会".equals(myAnswer);
                vibrate(correct);
                change( correct, myAnswer, myAnswerLayout, answerLayout, analysisLayout,  notesView);
                submit(myAnswer, correct, question, mChapter);
            }
        };
    }

    private View.OnClickListener getSubmitClickListener(final LinearLayout container, final String refAnswer, final ViewGroup myAnswerLayout, final ViewGroup answerLayout, final ViewGroup analysisLayout, final View notesView, final QuestionView question){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keyed by the box text, so a label can appear only once in the answer.
                Map<String, String> myChoiceMap = new HashMap();
                int size = container.getChildCount();
                CheckBox checkBox;
                for(int i=0;i<size;i++){
                    checkBox = (CheckBox) container.getChildAt(i);
                    String value = checkBox.getText().toString();
                    if(checkBox.isChecked()){
                        myChoiceMap.put( value, value );
                    }
                }

                // With nothing ticked the click is ignored: nothing is graded, revealed or saved.
                if( !myChoiceMap.isEmpty() ){
                    String[] myChoices = myChoiceMap.values().toArray(new String[0]);
                    // Sorting makes the answer independent of tick order: ticking C and then A,
                    // joined with no separator, gives "AC".
                    Arrays.sort( myChoices );
                    String myAnswer = TextUtils.join("", myChoices);

                    boolean correct = QuestionUtils.isCorrect(myAnswer, refAnswer);
                    vibrate(correct);
                    change(correct, myAnswer, myAnswerLayout, answerLayout, analysisLayout,  notesView);
                    submit(myAnswer, correct, question, mChapter);
                }
            }
        };
    }

    /**
     * Fill-in submit: an empty field is ignored; otherwise the text is graded by keyword
     * containment against the reference.
     */
    private View.OnClickListener getSubmitClickListener(final EditText inputEditText, final String refAnswer, final ViewGroup myAnswerLayout, final ViewGroup answerLayout, final ViewGroup analysisLayout, final View notesView, final QuestionView question){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String myAnswer = inputEditText.getText().toString();
                if( !TextUtils.isEmpty(myAnswer) ){

                    boolean correct = QuestionUtils.isContainedKeyword(myAnswer, refAnswer);
                    vibrate(correct);
                    change(correct, myAnswer, myAnswerLayout, answerLayout, analysisLayout,  notesView);
                    submit(myAnswer, correct, question, mChapter);
                }
            }
        };
    }

    /**
     * Sets visibility by status: 0 hides every reveal area and both tips, 1 shows all areas plus
     * the right tip, and 2 shows all areas plus the wrong tip. The tip text sizes are set again on
     * every call, and any other status changes only those sizes.
     */
    private void toggle(ViewGroup myAnswer, ViewGroup answer, ViewGroup analysis, View notesView,  int status){
        TextView tipRight = (TextView) myAnswer.findViewById(R.id.question_answer_right);
        TextView tipWrong = (TextView) myAnswer.findViewById(R.id.question_answer_wrong);
        tipRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
        tipWrong.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
        switch(status){
            case 0: //正常（隐藏）
                myAnswer.setVisibility(View.GONE);
                analysis.setVisibility(View.GONE);
                answer.setVisibility(View.GONE);
                notesView.setVisibility(View.GONE);
                tipWrong.setVisibility(View.GONE);
                tipRight.setVisibility(View.GONE);
                break;
            case 1: //答对
                myAnswer.setVisibility(View.VISIBLE);
                analysis.setVisibility(View.VISIBLE);
                answer.setVisibility(View.VISIBLE);
                notesView.setVisibility(View.VISIBLE);
                tipRight.setVisibility(View.VISIBLE);
                tipWrong.setVisibility(View.GONE);
                break;
            case 2: //答错
                myAnswer.setVisibility(View.VISIBLE);
                analysis.setVisibility(View.VISIBLE);
                answer.setVisibility(View.VISIBLE);
                notesView.setVisibility(View.VISIBLE);
                tipRight.setVisibility(View.GONE);
                tipWrong.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Does nothing in exam mode; otherwise App.vibrate gets the vibrator fetched in setData and
     * the grading result.
     */
    private void vibrate(boolean correct){
        if(!mIsExamMode) {
            App.vibrate(mContext, mVibrator, correct);
        }
    }

    /**
     * Outside exam mode, writes the new answer into the my-answer text and reveals the page with
     * the right or wrong tip; in exam mode the page stays unchanged, so results are not shown.
     */
    private void change(boolean correct, String myAnswer, ViewGroup myAnswerLayout, ViewGroup answer, ViewGroup analysis, View notesView){
        if(!mIsExamMode) {
            TextView myAnswerTextView = (TextView) myAnswerLayout.findViewById(R.id.question_answer_myanswer);
            myAnswerTextView.setText(myAnswer);
            if (correct) {
                toggle(myAnswerLayout, answer, analysis,  notesView,  1);
            } else {
                toggle(myAnswerLayout, answer, analysis,  notesView,  2);
            }
        }
    }

    /**
     * Writes the result onto the QuestionView in every mode: RIGHT with the question's full score,
     * or WRONG with 0.0, followed by the answer and the current time in milliseconds. track2 is
     * called only outside exam mode and only when record saving is on.
     */
    private void submit(String myAnswer, boolean correct, QuestionView question, Chapter chapter){
        if (correct) {
            question.setCorrect(QuestionView.RIGHT);
            question.setMyscore(question.getScore());
        } else {
            question.setCorrect(QuestionView.WRONG);
            question.setMyscore(0.0);
        }
        question.setMyanswer(myAnswer);
        question.setMyanswerTime(System.currentTimeMillis());
        if( !mIsExamMode ){
            if(mIsSavePracticeRecord){
                mUserDataService.track2(question, chapter);
            }
        }
    }
}
