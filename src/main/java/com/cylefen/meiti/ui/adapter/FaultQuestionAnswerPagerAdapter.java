/*
 * Builds and drives the pages of a question pager that replays previously answered questions.
 * setData creates one page view per QuestionView up front, and instantiateItem attaches the
 * prebuilt page to the ViewPager and then re-renders its title, options and analysis, resolving
 * image placeholders on a background AsyncTask when any are present. Each page gets an answer
 * widget chosen by numeric question type and restored from the saved answer, and the reference,
 * analysis and notes areas are revealed according to the stored result. A new answer always runs
 * one sequence: vibrate, reveal the result, write answer, correctness, score and time onto the
 * QuestionView, record it through UserDataService, then notify the OnStatusListener. Exam mode
 * suppresses vibration, the reveal, the notes link and recording, but the QuestionView is still
 * updated.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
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
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.ui.QuestionNoteActivity2;
import com.cylefen.meiti.util.QuestionParser;
import com.cylefen.meiti.util.QuestionType;
import com.cylefen.meiti.util.QuestionUtils;
import com.cylefen.meiti.widget.MyImageGetter;
import com.cylefen.meiti.widget.MyMovementMethod;
import com.cylefen.meiti.widget.MyTagHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaultQuestionAnswerPagerAdapter extends QuestionPagerAdapter<QuestionView> {

	private static final String TAG="FaultQuestionAnswerPagerAdapter";
	/**
	 * Assigned only in setData, and only when the vibration setting is on and exam mode is off; it
	 * is never reset, so it stays null if that condition never held.
	 */
	private Vibrator mVibrator;

	/**
	 * Holds the same QuestionView objects the page listeners mutate on submission, so getData
	 * returns the answers given on the pages.
	 */
	private List<QuestionView> mQuestions;
	/**
	 * Fixed at construction; each reveal, vibration, notes-link and recording step checks it
	 * separately.
	 */
	private boolean mIsExamMode;
	private UserDataService mUserDataService;
	/**
	 * Pixel sizes read only in setData, before any page is built, so every widget on every page
	 * uses the current setting; the secondary size is always equal to the primary one.
	 */
	private float primaryTextSize;
	private float secondaryTextSize;
	/**
	 * Defaults to true; when false, answers still update the QuestionView but are not passed to
	 * UserDataService.track.
	 */
	private boolean mIsSavePracticeRecord=true;
	/**
	 * Stores the list but builds no pages; views are created only by setData. Because mQuestions
	 * is non-null afterwards, the first setData call also runs removeAllView before building.
	 */
	public FaultQuestionAnswerPagerAdapter(Context context,	List<QuestionView> questions, boolean isExamMode, UserDataService userDataService) {
		super(context, R.layout.vm_question_answer_list_item,LayoutInflater.from(context));
		mQuestions = questions;
		mIsExamMode = isExamMode;
		mUserDataService = userDataService;

		// One image getter and one tag handler are shared by the background rendering of every
		// page in loadImage.
		imageGetter = new MyImageGetter(context, null);
		imgTagHandler = new MyTagHandler(context);
	}

	private MyImageGetter imageGetter;
	private MyTagHandler  imgTagHandler;
	/**
	 * Image files of the first course seen by instantiateItem, listed once and reused for every
	 * later page; listFiles returns null when the directory does not exist, and then the listing
	 * is retried on the next instantiateItem.
	 */
	private File[] mCourseImageFiles;
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d("instantiateItem", "position:"+position);
		((ViewPager) container).addView(mViews.get(position));
		// 加载图片
		QuestionView questionView = mQuestions.get(position);
		// Raw strings are read again so loadImage can resolve image placeholders in them; the
		// analysis gets the same template prefix and empty-text fallback as in instantiateView,
		// and is the only one of the three escaped here.
		long question = questionView.getId();
		long course=questionView.getCourse();
		String rawTitle = questionView.getTitle();
		String rawOptions = questionView.getQuestion();
		String rawDescription = questionView.getDescription();
		rawDescription = QuestionParser.escape(mAnalysisTemple + (TextUtils.isEmpty(rawDescription) ? "暂无解析" : rawDescription));

		if (mCourseImageFiles == null) {
			File dir = new File(App.geTempFileDir().getAbsolutePath(),course+"/images/");
			mCourseImageFiles = dir.listFiles();
		}
		// Runs each time the pager instantiates this position, after the page is attached, and
		// overwrites the text instantiateView already set on the title, options and analysis
		// views.
		loadImage(position, course, question, rawTitle, rawOptions, rawDescription);

		// The page view itself is the key object, which destroyItem casts back to a View to detach
		// it.
		return mViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.d("destroyItem", "position:"+position);
		((ViewPager) container).removeView((View) object);
	}
	public void setSavePracticeRecord(boolean save){
		this.mIsSavePracticeRecord = save;
	}
	/**
	 * Text sizes and the vibrator are read first because instantiateView and the section builders
	 * apply them to every widget they create.
	 */
	public void setData(List<QuestionView> questions) {
		primaryTextSize = App.getPrimaryTextSize(mContext);
		secondaryTextSize = primaryTextSize;

		if (App.isVibrate(mContext)
				&& !mIsExamMode) {
			mVibrator = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
		}

		// Old pages are cleared before the list is replaced so page indexes stay aligned with
		// question indexes.
		if (mQuestions != null) {
			removeAllView();
		}

		mQuestions = questions;

		// One page per question is built in list order at the matching index; a null list leaves
		// the adapter with no pages.
		if (mQuestions != null) {
			int len = mQuestions.size();
			for (int i = 0; i < len; i++) {
				addView(instantiateView(mQuestions.get(i), i), i);
			}
		}
	}

	public List<QuestionView> getData() {
		return mQuestions;
	}

	/**
	 * Returns null for a null or empty list; any other position goes straight to List.get, which
	 * throws IndexOutOfBoundsException when out of range.
	 */
	public QuestionView getItem(int position) {
		return mQuestions != null && !mQuestions.isEmpty() ? mQuestions.get(position)
				: null;
	}

	/**
	 * Removes the question and its page at the same index so both stay aligned; positions at or
	 * past the end are ignored.
	 */
	public void remove(int position) {
		if (mQuestions != null && position < mQuestions.size()) {
			mQuestions.remove(position);
			removeView(position);
		}
	}

	/**
	 * Builds one unattached page. The answer, reference, analysis and notes areas start hidden and
	 * are shown only through toggle, either from the saved result or from a later answer.
	 */
	public View instantiateView(final QuestionView question, int index) {
		View view = mInflater.inflate(mLayout, null);

		TextView indexTextView = (TextView) view
				.findViewById(R.id.question_index);
		TextView typeTextView = (TextView) view
				.findViewById(R.id.question_type);
		TextView titleTextView = (TextView) view
				.findViewById(R.id.question_title);
		TextView OptionsContentTextView = (TextView) view
				.findViewById(R.id.question_options);

		ViewGroup myAnswerLayout = (ViewGroup) view
				.findViewById(R.id.question_myanswer_layout);
		ViewGroup answerLayout = (ViewGroup) view
				.findViewById(R.id.question_answer_layout);
		ViewGroup analysisLayout = (ViewGroup) view
				.findViewById(R.id.question_analysis_layout);

		// 笔记&提问
		final View notesView = view
				.findViewById(R.id.question_notes_view);

		// 组件初始化
		myAnswerLayout.setVisibility(View.GONE);
		analysisLayout.setVisibility(View.GONE);
		answerLayout.setVisibility(View.GONE);
		notesView.setVisibility(View.GONE);

		// 1、答案
		TextView analysisTextView = (TextView) analysisLayout
				.findViewById(R.id.question_analysis);

		TextView answerTitleTextView = (TextView) answerLayout
				.findViewById(R.id.question_answer_title);
		TextView answerTextView = (TextView) answerLayout
				.findViewById(R.id.question_answer);

		// 2、用户答案
		TextView myAnswerTitleTextView = (TextView) myAnswerLayout
				.findViewById(R.id.question_answer_myanswer_title);
		TextView myAnswerTextView = (TextView) myAnswerLayout
				.findViewById(R.id.question_answer_myanswer);

		// 数据加载
		question.getCourse();
		final long id = question.getId();
		int type = question.getType();
		String myType=question.getMytype();
		String title = question.getTitle();
		// Title and options are escaped and rendered as HTML without image handling; loadImage
		// replaces this rendering once the page is instantiated.
		title = QuestionParser.escape(title);

		String options = question.getQuestion();
		options = QuestionParser.escape(options);
		String myAnswer = question.getMyanswer();
		String answer = question.getAnswer();
		
		String description = question.getDescription();
		// A null or empty analysis falls back to placeholder text, and the analysis template is
		// prepended in both cases.
		if (TextUtils.isEmpty(description)) {
			description = mAnalysisTemple + "暂无解析";
		} else {
			description = mAnalysisTemple + description;
		}

		description = QuestionParser.escape(description);

		// UI赋值
		indexTextView.setText(MessageFormat.format(mCounterTemplate, index + 1));
		indexTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,primaryTextSize);
		
		// The question's own type label wins; only an empty one is replaced by a label derived
		// from the numeric type.
		if (TextUtils.isEmpty(myType)) {
			myType=QuestionType.getQuestionTypeText(mContext, type);
		}
		typeTextView.setText(myType);
		typeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,primaryTextSize);
		titleTextView.setText(Html.fromHtml(title));
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,primaryTextSize);

		OptionsContentTextView.setText(Html.fromHtml(options));
		OptionsContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,primaryTextSize);

		analysisTextView.setText(Html.fromHtml(description));
		analysisTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,secondaryTextSize);

		// The saved answer is shown as plain text, while the reference answer below is escaped but
		// not HTML-rendered.
		myAnswerTextView.setText(myAnswer);
		myAnswerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,secondaryTextSize);
		myAnswerTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,secondaryTextSize);

		answerTextView.setText(QuestionParser.escape(answer));
		answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,secondaryTextSize);
		answerTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,secondaryTextSize);
		
		ViewGroup parent = (ViewGroup) view
				.findViewById(R.id.question_input_layout);
		// Runs after the answer, analysis and notes views are looked up, because the chosen
		// section both sets their visibility from the saved result and hands them to its listener.
		create(parent, myAnswerLayout, answerLayout, analysisLayout,
				notesView, question);

		((TextView) notesView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
				secondaryTextSize);

		// In exam mode the notes view gets no click handler, and it also stays hidden, because
		// every call to toggle is guarded by an exam-mode check.
		if (!mIsExamMode) {
			notesView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the note screen for this question, passing its id under the extra key
					// question.
					Intent intentMemoPractice = new Intent(mContext, QuestionNoteActivity2.class);
					intentMemoPractice.putExtra("question", id);
					mContext.startActivity(intentMemoPractice);
				}
			});
		}
		return view;
	}

	/**
	 * Dispatches on the numeric type: 0 single choice, 1 multiple choice, 2 true/false, 3 and 4
	 * know/don't-know, 5 fill-in text, 6 handled like multiple choice; the built widget is
	 * appended to the page's input area.
	 */
	private void create(ViewGroup parent, ViewGroup myAnswerLayout,
			ViewGroup answer, ViewGroup analysis, View notesView,
			QuestionView question) {

		View child = null;
		switch (question.getType()) {

		case 0:
			child = getSingleChoiceSection(mContext, myAnswerLayout, answer,
					analysis, notesView, question);
			break;
		case 1:
			child = getMultiChoiceSection(mContext, myAnswerLayout, answer,
					analysis, notesView, question);
			break;
		case 2:
			child = getJudgementSection(mContext, myAnswerLayout, answer,
					analysis, notesView, question);
			break;
		case 3:
			child = getQaSection(mContext, myAnswerLayout, answer, analysis,
					notesView, question);
			break;
		case 4:
			child = getCaseSection(mContext, myAnswerLayout, answer, analysis,
					notesView, question);
			break;
			
		case 5:
			child = getFillingSection(mContext, myAnswerLayout, answer,
					analysis, notesView, question);
			break;
		case 6:
			child = getUncertaintySection(mContext, myAnswerLayout, answer,
					analysis, notesView, question);
			break;
		}

		parent.addView(child);

	}

	/**
	 * Shows as many radio options as the question has answers and pre-checks the saved one.
	 */
	private View getSingleChoiceSection(Context context,
			ViewGroup myAnswerLayout, ViewGroup answer, ViewGroup analysis,
			View notesView, QuestionView question) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.vw_question_single_choice, null);
		int answerCount = question.getAnswerCount();
		String refAnswer = question.getAnswer();
		String myAnswer = question.getMyanswer();
		int myAnswerCorrect = question.getCorrect();
		RadioGroup radioGroup = (RadioGroup) view
				.findViewById(R.id.single_choice_group);
		initRadioButtons(radioGroup, answerCount, myAnswer);
		initRefLayout4SingleChoice(myAnswer, refAnswer,myAnswerCorrect, myAnswerLayout, answer,
				analysis, notesView);
		// Attached only after the saved answer is restored, so restoring the check does not fire a
		// new submission.
		radioGroup.setOnCheckedChangeListener(getChoiceChangedListener(
				refAnswer, myAnswerLayout, answer, analysis, notesView,
				question));

		return view;
	}

	/**
	 * Check boxes are restored from the saved answer; grading is triggered only by the submit
	 * button, so toggling boxes alone records nothing.
	 */
	private View getMultiChoiceSection(Context context,
			ViewGroup myAnswerLayout, ViewGroup answer, ViewGroup analysis,
			View notesView, QuestionView question) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.vw_question_multiple_choice, null);
		int answerCount = question.getAnswerCount();
		String refAnswer = question.getAnswer();
		String myAnswer = question.getMyanswer();
		int myAnswerCorrect = question.getCorrect();
		LinearLayout parent = (LinearLayout) view
				.findViewById(R.id.multiple_choice_group);
		Button submitButton = (Button) view
				.findViewById(R.id.multiple_choice_submit);

		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				primaryTextSize);

		initCheckBoxButtons(parent, answerCount, myAnswer);
		initRefLayout4MultiChoice(myAnswer, refAnswer,myAnswerCorrect, myAnswerLayout, answer,
				analysis, notesView);
		submitButton.setOnClickListener(getSubmitClickListener(parent,
				refAnswer, myAnswerLayout, answer, analysis, notesView,
				question));
		return view;
	}

	/**
	 * The fixed radio pair maps to the saved answers 对 and 错; a saved answer that is neither
	 * leaves both buttons as the layout defines them. Grading compares the tapped button's label
	 * with the reference answer.
	 */
	private View getJudgementSection(Context context,
			ViewGroup myAnswerLayout, ViewGroup answer, ViewGroup analysis,
			View notesView, QuestionView question) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.vw_question_single_choice_judgement, null);
		RadioGroup radioGroup = (RadioGroup) view
				.findViewById(R.id.single_choice_group);
		RadioButton rightRadioButton = (RadioButton) view
				.findViewById(R.id.single_choice_option_right);
		RadioButton wrongRadioButton = (RadioButton) view
				.findViewById(R.id.single_choice_option_wrong);
		String refAnswer = question.getAnswer();
		String myAnswer = question.getMyanswer();
		int myAnswerCorrect = question.getCorrect();
		if (TextUtils.isEmpty(myAnswer)) {
			rightRadioButton.setChecked(false);
			wrongRadioButton.setChecked(false);
		} else if ("对".equals(myAnswer)) {
			rightRadioButton.setChecked(true);
			wrongRadioButton.setChecked(false);
		} else if ("错".equals(myAnswer)) {
			rightRadioButton.setChecked(false);
			wrongRadioButton.setChecked(true);
		}
		rightRadioButton
				.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
		wrongRadioButton
				.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
		initRefLayout4SingleChoice(myAnswer, refAnswer,myAnswerCorrect, myAnswerLayout, answer,
				analysis, notesView);
		radioGroup.setOnCheckedChangeListener(getChoiceChangedListener(
				refAnswer, myAnswerLayout, answer, analysis, notesView,
				question));
		return view;
	}

	/**
	 * Self-assessment section: restoring and grading are judged against the literal 会 rather than
	 * the question's reference answer, so choosing the know option always counts as correct.
	 */
	private View getQaSection(Context context, ViewGroup myAnswerLayout,
			ViewGroup answer, ViewGroup analysis, View notesView,
			QuestionView question) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.vw_question_single_choice_understand, null);
		RadioGroup radioGroup = (RadioGroup) view
				.findViewById(R.id.single_choice_group);
		RadioButton knowRadioButton = (RadioButton) view
				.findViewById(R.id.single_choice_option_know);
		RadioButton unknowRadioButton = (RadioButton) view
				.findViewById(R.id.single_choice_option_unknow);
		String refAnswer = question.getAnswer();
		String myAnswer = question.getMyanswer();
		int myAnswerCorrect = question.getCorrect();
		if (TextUtils.isEmpty(myAnswer)) {
			knowRadioButton.setChecked(false);
			unknowRadioButton.setChecked(false);
		} else if ("会".equals(myAnswer)) {
			knowRadioButton.setChecked(true);
			unknowRadioButton.setChecked(false);
		} else if ("不会".equals(myAnswer)) {
			knowRadioButton.setChecked(false);
			unknowRadioButton.setChecked(true);
		}
		knowRadioButton
				.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
		unknowRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				primaryTextSize);

		initRefLayout4SingleChoice(myAnswer, "会",myAnswerCorrect, myAnswerLayout, answer,
				analysis, notesView);
		radioGroup
				.setOnCheckedChangeListener(getQaChoiceChangedListener(
						myAnswerLayout, answer, analysis, notesView, question));
		return view;
	}

	/**
	 * Case questions reuse the know/don't-know section unchanged.
	 */
	private View getCaseSection(Context context, ViewGroup myAnswerLayout,
			ViewGroup answer, ViewGroup analysis, View notesView,
			QuestionView question) {
		return getQaSection(context, myAnswerLayout, answer, analysis,
				notesView, question);
	}

	/**
	 * The input is pre-filled with the saved answer; grading happens only on the submit button.
	 */
	private View getFillingSection(Context context, ViewGroup myAnswerLayout,
			ViewGroup answer, ViewGroup analysis, View notesView,
			QuestionView question) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.vw_question_filling_text, null);
		EditText inputEditText = (EditText) view
				.findViewById(R.id.filling_text_input);
		Button submitButton = (Button) view
				.findViewById(R.id.filling_text_submit);
		String refAnswer = question.getAnswer();
		String myAnswer = question.getMyanswer();
		int myAnswerCorrect = question.getCorrect();
		inputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				primaryTextSize);
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				primaryTextSize);
		inputEditText.setText(myAnswer);
		initRefLayout4Filling(myAnswer, refAnswer, myAnswerCorrect, myAnswerLayout, answer, analysis, notesView);
		// Uses the EditText overload of getSubmitClickListener, which grades with
		// QuestionUtils.isContainedKeyword instead of the exact equality used for single choice.
		submitButton.setOnClickListener(getSubmitClickListener(inputEditText,
				refAnswer, myAnswerLayout, answer, analysis, notesView,
				question));
		return view;
	}

	/**
	 * Type 6 questions reuse the multiple-choice section, with check boxes and a submit button.
	 */
	private View getUncertaintySection(Context context,
			ViewGroup myAnswerLayout, ViewGroup answer, ViewGroup analysis,
			View notesView, QuestionView question) {
		return getMultiChoiceSection(context, myAnswerLayout, answer, analysis,
				notesView, question);
	}

	/**
	 * Assumes every child of the group is a RadioButton. Children below answerCount are shown and
	 * checked only when their label equals the saved answer exactly; the rest are hidden. Example:
	 * buttons labelled A to E, answerCount 4, saved answer B gives A to D visible, only B checked,
	 * E gone.
	 */
	private void initRadioButtons(RadioGroup radioGroup, int answerCount,
			String myAnswer) {
		int size = radioGroup.getChildCount();
		for (int i = 0; i < size; i++) {
			RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
			if (i < answerCount) {
				rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
				rb.setVisibility(View.VISIBLE);
				String value = rb.getText().toString();
				if (TextUtils.isEmpty(myAnswer)) {
					rb.setChecked(false);
				} else {
					if (value.equals(myAnswer)) {
						rb.setChecked(true);
					} else {
						rb.setChecked(false);
					}
				}
			} else {
				rb.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A box is checked when its label occurs anywhere in the saved answer, so labels A to D with
	 * saved answer AC check A and C. Boxes at or past answerCount are hidden with their checked
	 * state left unchanged.
	 */
	private void initCheckBoxButtons(LinearLayout parent, int answerCount,
			String myAnswer) {
		int size = parent.getChildCount();
		for (int i = 0; i < size; i++) {
			CheckBox checkBox = (CheckBox) parent.getChildAt(i);
			if (i < answerCount) {
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						primaryTextSize);
				String value = checkBox.getText().toString();
				if (TextUtils.isEmpty(myAnswer)) {
					checkBox.setChecked(false);
				} else {
					if (myAnswer.indexOf(value) >= 0) {
						checkBox.setChecked(true);
					} else {
						checkBox.setChecked(false);
					}
				}
			} else {
				checkBox.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Status 0 when there is no saved answer, 1 only when the saved answer equals the reference
	 * and the stored flag is RIGHT, otherwise 2; for example saved B, reference B, flag WRONG
	 * gives 2. In exam mode nothing changes and the areas stay hidden.
	 */
	private void initRefLayout4SingleChoice(String myAnswer, String refAnswer, int myAnswerCorrect,
			ViewGroup myAnswerLayout, ViewGroup answerLayout,
			ViewGroup analysisLayout, View notesView) {
		if (!mIsExamMode) {
			if (TextUtils.isEmpty(myAnswer)) {
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						0);
			} else {
				if (refAnswer.equals(myAnswer) && QuestionView.RIGHT==myAnswerCorrect) {
					toggle(myAnswerLayout, answerLayout, analysisLayout,
							notesView, 1);
				} else {
					toggle(myAnswerLayout, answerLayout, analysisLayout,
							notesView, 2);
				}
			}
		}

	}

	/**
	 * Same status rule as the single-choice version, but matching goes through
	 * QuestionUtils.isCorrect, the same check the multiple-choice submit listener uses.
	 */
	private void initRefLayout4MultiChoice(String myAnswer, String refAnswer, int myAnswerCorrect,
			ViewGroup myAnswerLayout, ViewGroup answerLayout,
			ViewGroup analysisLayout, View notesView) {
		if (!mIsExamMode) {
			if (TextUtils.isEmpty(myAnswer)) {
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						0);
			} else {
				if (QuestionUtils.isCorrect(myAnswer, refAnswer) && QuestionView.RIGHT==myAnswerCorrect) {
					toggle(myAnswerLayout, answerLayout, analysisLayout,
							notesView, 1);
				} else {
					toggle(myAnswerLayout, answerLayout, analysisLayout,
							notesView, 2);
				}
			}
		}

	}

	/**
	 * Same status rule, with matching by QuestionUtils.isContainedKeyword, consistent with the
	 * fill-in submit listener.
	 */
	private void initRefLayout4Filling(String myAnswer, String refAnswer, int myAnswerCorrect,
			ViewGroup myAnswerLayout, ViewGroup answerLayout,
			ViewGroup analysisLayout, View notesView) {
		if (!mIsExamMode) {
			if (TextUtils.isEmpty(myAnswer)) {
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						0);
			} else {
				if (QuestionUtils.isContainedKeyword(myAnswer, refAnswer) && QuestionView.RIGHT==myAnswerCorrect) {
					toggle(myAnswerLayout, answerLayout, analysisLayout,
							notesView, 1);
				} else {
					toggle(myAnswerLayout, answerLayout, analysisLayout,
							notesView, 2);
				}
			}
		}

	}

	/**
	 * Every check change is a new submission, so switching the choice overwrites the previous
	 * answer, score and result on the QuestionView.
	 */
	private RadioGroup.OnCheckedChangeListener getChoiceChangedListener(
			final String refAnswer, final ViewGroup myAnswerLayout,
			final ViewGroup answerLayout, final ViewGroup analysisLayout,
			final View notesView, final QuestionView question) {
		return new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				RadioButton rb = (RadioButton) radioGroup
						.findViewById(checkedId);
				String myAnswer = rb.getText().toString();

				// 判断对错
				boolean correct = refAnswer.equals(myAnswer);
				vibrate(correct);
				change(correct, myAnswer, myAnswerLayout, answerLayout,
						analysisLayout, notesView);
				submit(myAnswer, correct, question);
				afterSubmit(correct);
			}
		};
	}

	/**
	 * Correct only when the tapped label is 会; any other label counts as wrong.
	 */
	private RadioGroup.OnCheckedChangeListener getQaChoiceChangedListener(
			final ViewGroup myAnswerLayout, final ViewGroup answerLayout,
			final ViewGroup analysisLayout, final View notesView
			, final QuestionView question) {
		return new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				RadioButton rb = (RadioButton) radioGroup
						.findViewById(checkedId);
				String myAnswer = rb.getText().toString();

				// 判断对错
				boolean correct = "会".equals(myAnswer);
				vibrate(correct);

				change(correct, myAnswer, myAnswerLayout, answerLayout,
						analysisLayout, notesView);
				submit(myAnswer, correct, question);
				afterSubmit(correct);
			}
		};
	}

	/**
	 * Checked labels are collected into a map keyed by label, sorted and joined with no separator,
	 * so checking C and then A yields AC. With nothing checked the click does nothing.
	 */
	private View.OnClickListener getSubmitClickListener(
			final LinearLayout container, final String refAnswer,
			final ViewGroup myAnswerLayout, final ViewGroup answerLayout,
			final ViewGroup analysisLayout, final View notesView,
			final QuestionView question) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 从用户选择项生成用户答案
				Map<String, String> myChoiceMap = new HashMap<String, String>();
				int size = container.getChildCount();
				for (int i = 0; i < size; i++) {
					CheckBox checkBox = (CheckBox) container.getChildAt(i);
					String value = checkBox.getText().toString();
					if (checkBox.isChecked()) {
						myChoiceMap.put(value, value);
					}
				}

				if (!myChoiceMap.isEmpty()) {
					// 转化为字符串
					String[] myChoices = myChoiceMap.values()
							.toArray(new String[0]);
					// Sorting makes the answer independent of the order of the boxes or of the
					// clicks.
					Arrays.sort(myChoices);
					String myAnswer = TextUtils.join("", myChoices);
					boolean correct = QuestionUtils.isCorrect(myAnswer,
							refAnswer);
					vibrate(correct);
					change(correct, myAnswer, myAnswerLayout, answerLayout,
							analysisLayout, notesView);
					submit(myAnswer, correct, question);
					afterSubmit(correct);
				}
			}

		};
	}

	/**
	 * The input text is used as typed; an empty field is ignored, so no submission happens.
	 */
	private View.OnClickListener getSubmitClickListener(
			final EditText inputEditText, final String refAnswer,
			final ViewGroup myAnswerLayout, final ViewGroup answerLayout,
			final ViewGroup analysisLayout, final View notesView,
			final QuestionView question) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 从用户输入生成用户答案
				String myAnswer = inputEditText.getText().toString();

				if (!TextUtils.isEmpty(myAnswer)) {

					boolean correct = QuestionUtils.isContainedKeyword(
							myAnswer, refAnswer);
					vibrate(correct);
					change(correct, myAnswer, myAnswerLayout, answerLayout,
							analysisLayout, notesView);
					submit(myAnswer, correct, question);
					afterSubmit(correct);
				}
			}

		};
	}

	/**
	 * Works on the right and wrong tips inside the my-answer layout: 0 hides every area and both
	 * tips, 1 shows the areas with the right tip, 2 shows them with the wrong tip. Any other
	 * status only resets the tip text sizes.
	 */
	private void toggle(ViewGroup myAnswer, ViewGroup answer,
			ViewGroup analysis, View notesView, int status) {
		TextView tipRight = (TextView) myAnswer
				.findViewById(R.id.question_answer_right);
		TextView tipWrong = (TextView) myAnswer
				.findViewById(R.id.question_answer_wrong);

		tipRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
		tipWrong.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

		switch (status) {
		// 未作答，隐藏答案区域
		case 0:
			myAnswer.setVisibility(View.GONE);
			analysis.setVisibility(View.GONE);
			answer.setVisibility(View.GONE);
			notesView.setVisibility(View.GONE);
			tipWrong.setVisibility(View.GONE);
			tipRight.setVisibility(View.GONE);
			break;

		// 答对，隐藏错误提示
		case 1:
			myAnswer.setVisibility(View.VISIBLE);
			analysis.setVisibility(View.VISIBLE);
			answer.setVisibility(View.VISIBLE);
			notesView.setVisibility(View.VISIBLE);

			tipRight.setVisibility(View.VISIBLE);
			tipWrong.setVisibility(View.GONE);

			break;
		// 答错，隐藏正确提示
		case 2:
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
	 * App.vibrate receives mVibrator, which is still null whenever setData did not obtain it.
	 */
	private void vibrate(boolean correct) {
		if (!mIsExamMode) {
			App.vibrate(mContext, mVibrator, correct);
		}

	}

	/**
	 * Writes the new answer into the my-answer text and reveals the areas with the matching tip;
	 * in exam mode the page is left untouched, so no result is shown.
	 */
	private void change(boolean correct, String myAnswer,
			ViewGroup myAnswerLayout, ViewGroup answer, ViewGroup analysis,
			View notesView) {
		if (!mIsExamMode) {
			TextView myAnswerTextView = (TextView) myAnswerLayout
					.findViewById(R.id.question_answer_myanswer);
			myAnswerTextView.setText(myAnswer);

			if (correct) {
				toggle(myAnswerLayout, answer, analysis, notesView,
						1);
			} else {
				toggle(myAnswerLayout, answer, analysis, notesView,
						2);
			}

		}
	}

	/**
	 * Correct answers get RIGHT and the question's full score, wrong ones WRONG and 0.0; the
	 * answer and the current time in milliseconds are stored in both cases, exam mode included.
	 */
	private void submit(String myAnswer, boolean correct,
			QuestionView question) {
		if (correct) {
			question.setCorrect(QuestionView.RIGHT);
			question.setMyscore(question.getScore());
		} else {
			question.setCorrect(QuestionView.WRONG);
			question.setMyscore(0.0);
		}

		question.setMyanswer(myAnswer);
		question.setMyanswerTime(System.currentTimeMillis());

		// Recording, with the question's chapter, is the only step here that depends on exam mode
		// and setSavePracticeRecord.
		if (!mIsExamMode && mIsSavePracticeRecord) {
			mUserDataService.track(question, question.getChapter());
		}
	}

	/**
	 * The three strings pass through parse2Br first, then their concatenation is checked once for
	 * image placeholders. Without any, all three are rendered synchronously as plain HTML;
	 * otherwise HTML parsing and image lookup run on a background thread.
	 */
	private void loadImage(int position, long course, long question,
			String rawTitle, String rawOptions, String rawDescription) {
		
		View view=getCurrentView(position);
		
		// Looked up before the task starts and captured as finals, so the background result is
		// written to this position's views.
		final TextView titleTextView=(TextView) view.findViewById(R.id.question_title);
		final TextView optionsTextView=(TextView) view.findViewById(R.id.question_options);
		final TextView analysisTextView=(TextView) view.findViewById(R.id.question_analysis);
		

		String title = QuestionParser.parse2Br(rawTitle);
		String options = QuestionParser.parse2Br(rawOptions);
		String description = QuestionParser.parse2Br(rawDescription);

		if (!QuestionParser.hasImagePlaceHolder(title + options + description)) {
			titleTextView.setText(Html.fromHtml(title));
			optionsTextView.setText(Html.fromHtml(options));
			analysisTextView.setText(Html.fromHtml(description));
		} else {

			new AsyncTask<String, Integer, Spanned[]>() {

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected Spanned[] doInBackground(String... params) {
					Spanned[] spanneds = new Spanned[3];
					String title = params[0];
					String options = params[1];
					String description = params[2];

					// Each string is rechecked on its own, so only those with placeholders go
					// through parse2Img and the shared image getter and tag handler.
					if (QuestionParser.hasImagePlaceHolder(title)) {
						title = QuestionParser.parse2Img(title, course,
								question,0, mCourseImageFiles);// 第二个0代表选项中的第1个（下标从0开始）
						spanneds[0] = Html.fromHtml(title, imageGetter,
								imgTagHandler);
					} else {
						spanneds[0] = Html.fromHtml(title);
					}

					if (QuestionParser.hasImagePlaceHolder(options)) {
						options = QuestionParser.parse2Img(options, course,
								question,0, mCourseImageFiles);// 第二个0代表选项中的第1个（下标从0开始）
						spanneds[1] = Html.fromHtml(options, imageGetter,
								imgTagHandler);
					} else {
						spanneds[1] = Html.fromHtml(options);
					}

					if (QuestionParser.hasImagePlaceHolder(description)) {
						description = QuestionParser.parse2Img(description,
								course, question, 1, mCourseImageFiles);// 第二个1代表解析
						spanneds[2] = Html.fromHtml(description, imageGetter,
								imgTagHandler);
					} else {
						spanneds[2] = Html.fromHtml(description);
					}

					return spanneds;
				}

				@Override
				protected void onPostExecute(Spanned[] spanneds) {
					
					// Runs on the main thread; only this branch installs MyMovementMethod on the
					// three views.
					titleTextView.setText(spanneds[0]);
					titleTextView.setMovementMethod(MyMovementMethod.getInstance());

					optionsTextView.setText(spanneds[1]);
					optionsTextView.setMovementMethod(MyMovementMethod.getInstance());

					analysisTextView.setText(spanneds[2]);
					analysisTextView.setMovementMethod(MyMovementMethod.getInstance());

				}

			}.execute(title, options, description);
		}
	}
	
	
	/**
	 * Notified after every graded answer with its result, in exam mode as well, since afterSubmit
	 * has no mode check.
	 */
	public interface OnStatusListener {
		void onStatusChange(boolean correct);
	}
	private OnStatusListener listener;


	/**
	 * Called last in each answer sequence, after the QuestionView is updated; skipped when no
	 * listener is set.
	 */
	private void afterSubmit(boolean correct) {
		if (listener != null) {
			listener.onStatusChange(correct);
		}
	}

	/**
	 * Replaces any previous listener; passing null turns notifications off.
	 */
	public void setStatusListener(OnStatusListener listener) {
		this.listener = listener;
	}
}
