/*
 * Shows a list of questions one per ViewPager page, lets the user answer each one in place and
 * records the result. setData builds every page view up front: instantiateView fills the texts,
 * and create adds an input section for the question type. A saved answer restores the checked
 * state and the feedback panels. instantiateItem later attaches the prebuilt view and re-renders
 * title, options and analysis through loadImage, which can add pictures on a background task. Each
 * answer runs vibrate, change, submit and afterSubmit in that order. Exam mode skips vibration,
 * visual feedback, the notes link and saving, so answers are only written into the QuestionView
 * objects.
 */
package com.cylefen.meiti.ui.adapter;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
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
import com.cylefen.meiti.widget.MyImageGetter;
import com.cylefen.meiti.widget.MyMovementMethod;
import com.cylefen.meiti.widget.MyTagHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionAnswerPagerAdapter2 extends
		QuestionPagerAdapter<QuestionView> {

	private static final String TAG = QuestionAnswerPagerAdapter2.class
			.getSimpleName();

	/** 是否保存答题记录 */
	private boolean mIsSavePracticeRecord = true;

	/**
	 * Read from the app settings in setData, so it stays 0 until setData has run. Used for stems,
	 * options, buttons and the right/wrong tips.
	 */
	private float primaryTextSize;
	/**
	 * Set equal to primaryTextSize in setData. Applied to the answer, analysis and note texts.
	 */
	private float secondaryTextSize;
	/**
	 * When true, vibrate, change, every initRefLayout method, the notes click handler and the save
	 * in submit do nothing. The feedback panels then stay hidden for the whole session.
	 */
	private boolean mIsExamMode;

	/**
	 * Only obtained in setData when vibration is enabled and exam mode is off. Otherwise it stays
	 * null and is passed to App.vibrate as null.
	 */
	private Vibrator mVibrator;
	/**
	 * Indexed by pager position, in step with the inherited mViews list that setData and remove
	 * keep aligned with it.
	 */
	private List<QuestionView> mQuestions;
	/**
	 * Passed unchanged to every submit so the saved record is tied to this chapter.
	 */
	private Chapter mChapter;
	private UserDataService mUserDataService;
	/**
	 * Filled once, on the first instantiateItem, from the images folder of that page's course.
	 * Later pages reuse the cached array. If the folder is missing, listFiles returns null and the
	 * lookup is repeated on the next page.
	 */
	private File[] mCourseImageFiles;

	/**
	 * Optional. Stays null until setStatusListener is called; afterSubmit checks for null.
	 */
	private OnStatusListener listener;
	/**
	 * Used together with imgTagHandler only on the background path of loadImage, where text has
	 * image placeholders.
	 */
	private MyImageGetter imageGetter;
	private MyTagHandler imgTagHandler;

	/**
	 * Stores the list but builds no views. Views, text sizes and the vibrator come from setData.
	 * Because mQuestions is already non-null here, the first setData call also runs removeAllView.
	 */
	public QuestionAnswerPagerAdapter2(Context context,
			List<QuestionView> questions, Chapter chapter, boolean isExamMode,
			UserDataService userDataService) {
		super(context, R.layout.vm_question_answer_list_item,
				LayoutInflater.from(context));

		mQuestions = questions;
		mChapter = chapter;
		mIsExamMode = isExamMode;
		mUserDataService = userDataService;
		imageGetter = new MyImageGetter(context, null);
		imgTagHandler = new MyTagHandler(context);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d("instantiateItem", "position:" + position);
		((ViewPager) container).addView(mViews.get(position));

		QuestionView question = mQuestions.get(position);
		long questionId = question.getId();
		long course = question.getCourse();
		String title = question.getTitle();
		String options = question.getQuestion();
		String description = question.getDescription();
		// Adds the same analysis prefix and fallback text as instantiateView, so the re-render in
		// loadImage matches the first render.
		description = QuestionParser.escape(mAnalysisTemple + (TextUtils.isEmpty(description) ? "暂无解析" : description));
		// Only the first call reads the folder. Every later page uses images listed for this first
		// course.
		if (mCourseImageFiles == null) {
			File dir = new File(App.geTempFileDir().getAbsolutePath(), course
					+ "/images/");
			mCourseImageFiles = dir.listFiles();
		}
		// Replaces the title, options and analysis text set in instantiateView. The new text has
		// converted line breaks and, when placeholders exist, images.
		loadImage(position, course, questionId, title, options, description);
		return mViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view. It stays in mViews, so checked options and shown panels survive
		// paging away and back.
		Log.d("destroyItem", "position:" + position);
		((ViewPager) container).removeView((View) object);
	}

	/**
	 * With false, submit still updates the QuestionView but skips the database call.
	 */
	public void setSavePracticeRecord(boolean isSave) {
		mIsSavePracticeRecord = isSave;
	}

	public void setData(List<QuestionView> questions) {
		// Sizes are read here rather than in the constructor, so a settings change takes effect on
		// the next setData.
		primaryTextSize = App.getPrimaryTextSize(mContext);
		secondaryTextSize = primaryTextSize;
		if (App.isVibrate(mContext) && !mIsExamMode) {
			mVibrator = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
		}

		// Drops views built for the previous list before building new ones, so mViews cannot keep
		// stale pages.
		if (mQuestions != null) {
			removeAllView();
		}

		mQuestions = questions;
		if (mQuestions != null) {
			int len = mQuestions.size();
			View view = null;
			// Builds every page eagerly, so the work and memory grow with the list length. Each
			// view's index equals its question's index.
			for (int i = 0; i < len; i++) {
				view = instantiateView(mQuestions.get(i), i);
				addView(view, i);
			}
		}
	}

	public List<QuestionView> getData() {
		return mQuestions;
	}

	public QuestionView getItem(int position) {
		// An empty or null list gives null. A position outside a non-empty list still throws from
		// List.get.
		if (mQuestions == null || mQuestions.isEmpty()) {
			return null;
		}
		return mQuestions.get(position);
	}

	public void remove(int position) {
		// Removes from both lists so the question at index i keeps matching the view at index i.
		if (mQuestions != null && position < mQuestions.size()) {
			mQuestions.remove(position);
			removeView(position);
		}
	}

	public View instantiateView(final QuestionView question, int position) {

		// Inflated without a parent. The ViewPager attaches it later in instantiateItem.
		View view = mInflater.inflate(mLayout, null);

		TextView indexTextView = (TextView) view
				.findViewById(R.id.question_index);// 题材索引号
		TextView typeTextView = (TextView) view.findViewById(R.id.question_type);// 题材类型
		TextView titleTextView = (TextView) view
				.findViewById(R.id.question_title);// 题材标题
		TextView OptionsContentTextView = (TextView) view
				.findViewById(R.id.question_options);// 题材内容
		ViewGroup myAnswerLayout = (ViewGroup) view
				.findViewById(R.id.question_myanswer_layout);// 我的答案
		ViewGroup answerLayout = (ViewGroup) view
				.findViewById(R.id.question_answer_layout);// 参考答案
		ViewGroup analysisLayout = (ViewGroup) view
				.findViewById(R.id.question_analysis_layout);// 解析
		View notesView = view.findViewById(R.id.question_notes_view);

		// All four feedback parts start hidden. The initRefLayout call inside create reveals them
		// again for a question that already has an answer.
		myAnswerLayout.setVisibility(View.GONE);
		analysisLayout.setVisibility(View.GONE);
		answerLayout.setVisibility(View.GONE);
		notesView.setVisibility(View.GONE);

		TextView analysisTextView = (TextView) analysisLayout
				.findViewById(R.id.question_analysis);// 解析
		TextView answerTitleTextView = (TextView) answerLayout
				.findViewById(R.id.question_answer_title);// 参考答案标题
		TextView answerTextView = (TextView) answerLayout
				.findViewById(R.id.question_answer);// 参考答案

		TextView myAnswerTitleTextView = (TextView) myAnswerLayout
				.findViewById(R.id.question_answer_myanswer_title);// 我的答案标题
		TextView myAnswerTextView = (TextView) myAnswerLayout
				.findViewById(R.id.question_answer_myanswer);// 我的答案

		question.getCourse();
		final long id = question.getId();
		int type = question.getType();
		String myType = question.getMytype();
		String title = question.getTitle(); // 题目
		title = QuestionParser.escape(title);
		String options = question.getQuestion(); // A B C D
		options = QuestionParser.escape(options);

		String myAnswer = question.getMyanswer(); // 我的答案
		String answer = question.getAnswer(); // 参考答案

		String description = question.getDescription();
		// An empty analysis gets a placeholder text. Both cases are prefixed with the inherited
		// template, so the analysis block never shows empty.
		if (TextUtils.isEmpty(description)) {
			description = mAnalysisTemple + "暂无解析";
		} else {
			description = mAnalysisTemple + description;
		}
		description = QuestionParser.escape(description);

		// 第几题
		indexTextView.setText(MessageFormat.format(mCounterTemplate,
				position + 1));
		// The counter set just above formats position + 1, so the first page reads as question 1.
		indexTextView.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);

		// 题材类型
		if (TextUtils.isEmpty(myType)) {
			// A question-specific type label wins. Only when it is empty is a label derived from
			// the numeric type.
			myType = QuestionType.getQuestionTypeText(mContext, type);
		}
		typeTextView.setText(myType);
		typeTextView.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);

		// 题材标题
		titleTextView.setText(Html.fromHtml(title));// 题干要支持Html格式显示
		// Replaced later by loadImage, which also converts line breaks and may add images.
		titleTextView.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);

		// 题材内容
		OptionsContentTextView.setText(Html.fromHtml(options));
		OptionsContentTextView.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);

		// 题材解析
		analysisTextView.setText(Html.fromHtml(description));
		analysisTextView.setTextSize(COMPLEX_UNIT_PX, secondaryTextSize);
		// *****我的答案****
		// 我的答案
		myAnswerTextView.setText(myAnswer);
		myAnswerTextView.setTextSize(COMPLEX_UNIT_PX, secondaryTextSize);
		// 我的答案标题
		myAnswerTitleTextView.setTextSize(COMPLEX_UNIT_PX, secondaryTextSize);

		// 参考答案大体与我的答案相似
		answerTextView.setText(QuestionParser.escape(answer));
		// Unlike the stem and options, the reference answer is escaped but shown as plain text,
		// not parsed as HTML.
		answerTextView.setTextSize(COMPLEX_UNIT_PX, secondaryTextSize);
		answerTitleTextView.setTextSize(COMPLEX_UNIT_PX, secondaryTextSize);

		// Container that receives the type-specific input section built by create.
		final ViewGroup parent = (ViewGroup) view.findViewById(R.id.question_input_layout);
		create(parent, myAnswerLayout, answerLayout, analysisLayout, notesView, question);

		// 记笔记
		TextView notesTextView = (TextView) notesView;
		notesTextView.setTextSize(COMPLEX_UNIT_PX, secondaryTextSize);
		// In exam mode the notes view gets no click handler. It is also never made visible there,
		// since toggle is skipped in that mode.
		if (!mIsExamMode) {
			notesView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentMemoPractice = new Intent(mContext, QuestionNoteActivity2.class);
					intentMemoPractice.putExtra("question", id);
					mContext.startActivity(intentMemoPractice);
				}
			});
		}
		return view;
	}

	// *************************************************************************
	// ********************************加载不同界面**********************************
	// *************************************************************************
	private void create(ViewGroup parent, ViewGroup myAnswerLayout,
			ViewGroup answer, ViewGroup analysis, View notesView,
			QuestionView question) {

		// Type codes 0 to 6 select the section. Case 4 reuses the question-and-answer section and
		// case 6 reuses the multiple-choice section.
		View child = null;
		int type = question.getType();

		switch (type) {
		case 0: // 单选题
			child = getSingleChoiceSection(mContext, myAnswerLayout, answer,
					analysis, notesView, question);
			break;
		case 1: // 多选题
			child = getMultiChoiceSection(mContext, myAnswerLayout, answer,
					analysis, notesView, question);
			break;
		case 2: // 判断题
			child = getJudgementSection(mContext, myAnswerLayout, answer,
					analysis, notesView, question);
			break;
		case 3: // 问答题
			child = getQaSection(mContext, myAnswerLayout, answer, analysis,
					notesView, question);
			break;
		case 4: // 案例分析题
			child = getCaseSection(mContext, myAnswerLayout, answer, analysis,
					notesView, question);
			break;
		case 5: // 填充题
			child = getFillingSection(mContext, myAnswerLayout, answer,
					analysis, notesView, question);
			break;
		case 6: // 不定项选择题
			child = getUncertaintySection(mContext, myAnswerLayout, answer,
					analysis, notesView, question);
			break;
		}
		parent.addView(child);
	}

	// **********************单选题***********************
	private View getSingleChoiceSection(Context context,
			ViewGroup myAnswerLayout, ViewGroup answer, ViewGroup analysis,
			View notesView, QuestionView question) {
		// Inflated fresh for every question, so each page owns its own radio group.
		View view = LayoutInflater.from(context).inflate(
				R.layout.vw_question_single_choice, null);
		int answerCount = question.getAnswerCount();
		String refAnswer = question.getAnswer();
		String myAnswer = question.getMyanswer();
		int myAnswerCorrect = question.getCorrect();

		RadioGroup radioGroup = (RadioGroup) view
				.findViewById(R.id.single_choice_group);

		// 初始化选项
		initRadioButtons(radioGroup, answerCount, myAnswer); // 我的答案

		// 调整显示内容
		initRefLayout4SingleChoice(myAnswer, refAnswer, myAnswerCorrect,
				myAnswerLayout, answer, analysis, notesView);

		// The listener is attached only after initRadioButtons has restored the saved choice. This
		// way restoring a saved answer does not fire it and submit the same answer again.
		radioGroup.setOnCheckedChangeListener(getChoiceChangedListener(
				refAnswer, myAnswerLayout, answer, analysis, notesView,
				question));

		return view;
	}

	// **********************多选题***********************
	private View getMultiChoiceSection(Context context, ViewGroup myAnswerLayout,
			ViewGroup answer, ViewGroup analysis, View notesView,
			QuestionView question) {
		// Unlike single choice, changes are not submitted per tap. Only the submit button reads
		// the boxes.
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
		submitButton.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);

		initCheckBoxButtons(parent, answerCount, myAnswer);

		initRefLayout4MultiChoice(myAnswer, refAnswer, myAnswerCorrect,
				myAnswerLayout, answer, analysis, notesView);

		// Uses the LinearLayout overload of getSubmitClickListener, which joins the checked labels
		// into one answer string.
		submitButton.setOnClickListener(getSubmitClickListener(parent,
				refAnswer, myAnswerLayout, answer, analysis, notesView,
				question));

		return view;
	}

	// **********************判断题***********************
	private View getJudgementSection(Context context, ViewGroup myAnswerLayout,
			ViewGroup answer, ViewGroup analysis, View notesView,
			QuestionView question) {
		// A two-option radio group whose button texts are compared directly with the reference
		// answer by getChoiceChangedListener.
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

		// Only the exact strings 对 and 错 restore a check. Any other non-empty saved value leaves
		// both buttons as inflated.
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
		rightRadioButton.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);
		wrongRadioButton.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);

		// 调整显示内容
		initRefLayout4SingleChoice(myAnswer, refAnswer, myAnswerCorrect,
				myAnswerLayout, answer, analysis, notesView);

		// Attached after the checked state is restored, so the restore is not treated as a new
		// answer.
		radioGroup.setOnCheckedChangeListener(getChoiceChangedListener(
				refAnswer, myAnswerLayout, answer, analysis, notesView,
				question));

		return view;
	}

	// **********************问答题***********************
	private View getQaSection(Context context, ViewGroup myAnswerLayout, ViewGroup answer,
			ViewGroup analysis, View notesView, QuestionView question) {
		// Self-assessment layout: the user only marks whether they know the answer, and the
		// reference answer is not compared.
		View view = LayoutInflater.from(context).inflate(R.layout.vw_question_single_choice_understand, null);
		RadioGroup radioGroup = (RadioGroup) view
				.findViewById(R.id.single_choice_group);
		RadioButton knowRadioButton = (RadioButton) view
				.findViewById(R.id.single_choice_option_know);
		RadioButton unknowRadioButton = (RadioButton) view
				.findViewById(R.id.single_choice_option_unknow);

		String refAnswer = question.getAnswer();
		String myAnswer = question.getMyanswer();
		int myAnswerCorrect = question.getCorrect();

		// Restores the saved self-assessment. Only 会 and 不会 match; any other value leaves both
		// buttons as inflated.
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
		knowRadioButton.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);
		unknowRadioButton.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);

		// 调整显示内容
		initRefLayout4SingleChoice(myAnswer, "会", myAnswerCorrect,
				myAnswerLayout, answer, analysis, notesView);

		// Both the initial panel state above, which passes 会 as the reference, and this listener
		// treat 会 as correct. A saved 会 with a RIGHT flag therefore shows the right tip.
		radioGroup.setOnCheckedChangeListener(getQaChoiceChangedListener(
				myAnswerLayout, answer, analysis, notesView, question));

		return view;
	}

	// **********************案例分析题***********************
	private View getCaseSection(Context context, ViewGroup myAnswerLayout,
			ViewGroup answer, ViewGroup analysis, View notesView,
			QuestionView question) {
		// Case-analysis questions use exactly the same know/don't-know section as
		// question-and-answer ones.
		return getQaSection(context, myAnswerLayout, answer, analysis,
				notesView, question);
	}

	// **********************填充题***********************
	private View getFillingSection(Context context, ViewGroup myAnswerLayout, ViewGroup answer,
			ViewGroup analysis, View notesView, QuestionView question) {
		// Free-text input. Checking is done only when the submit button is pressed.
		View view = LayoutInflater.from(context).inflate(R.layout.vw_question_filling_text, null);
		EditText inputEditText = (EditText) view.findViewById(R.id.filling_text_input);
		Button submitButton = (Button) view.findViewById(R.id.filling_text_submit);

		String refAnswer = question.getAnswer();
		String myAnswer = question.getMyanswer();
		int myAnswerCorrect = question.getCorrect();

		inputEditText.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);
		submitButton.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);

		// Pre-fills the saved answer so a revisited or rebuilt page shows what was typed before.
		inputEditText.setText(myAnswer);

		// 调整显示内容
		initRefLayout4Filling(myAnswer, refAnswer, myAnswerCorrect,
				myAnswerLayout, answer, analysis, notesView);

		// Uses the EditText overload of getSubmitClickListener, which grades by keyword
		// containment.
		submitButton.setOnClickListener(getSubmitClickListener(inputEditText,
				refAnswer, myAnswerLayout, answer, analysis, notesView,
				question));

		return view;
	}

	// **********************不定项选择题***********************
	private View getUncertaintySection(Context context, ViewGroup myAnswerLayout,
			ViewGroup answer, ViewGroup analysis, View notesView,
			QuestionView question) {
		// Indefinite-choice questions share the multiple-choice section, including its grading by
		// QuestionUtils.isCorrect.
		return getMultiChoiceSection(context, myAnswerLayout, answer,
				analysis, notesView, question);
	}

	// *************************************************************************
	// ******************************组件初始化及事件*********************************
	// *************************************************************************
	/**
	 * 单项选择的选项初始化
	 * 
	 * @param radioGroup
	 *            答案选项
	 * @param answerCount
	 *            所需要的选项数量
	 * @param myAnswer
	 *            我的答案
	 */
	private void initRadioButtons(RadioGroup radioGroup, int answerCount,
			String myAnswer) {
		// Every child is cast to RadioButton, so the group layout must contain nothing else.
		int size = radioGroup.getChildCount();

		for (int i = 0; i < size; i++) {
			RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
			// With 6 buttons, answerCount 3 and saved answer B: A and C end up unchecked, B
			// checked, and D to F hidden. The match is an exact comparison with the button text.
			if (i < answerCount) { // 需要显示
				rb.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);
				rb.setVisibility(View.VISIBLE);
				String value = rb.getText().toString();
				if (TextUtils.isEmpty(myAnswer)) {
					rb.setChecked(false);
				} else if (value.equals(myAnswer)) {
					rb.setChecked(true);
				} else {
					rb.setChecked(false);
				}
			} else {
				rb.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 多选项选择的选项初始化
	 * 
	 * @param parent
	 *            答案选项
	 * @param answerCount
	 *            所需要的选项数量
	 * @param myAnswer
	 *            我的答案(只有原始答案，如:ABCDEF)
	 */
	private void initCheckBoxButtons(LinearLayout parent, int answerCount,
			String myAnswer) {
		// Every child is cast to CheckBox, so the layout must contain only check boxes.
		int size = parent.getChildCount();

		for (int i = 0; i < size; i++) {
			CheckBox checkBox = (CheckBox) parent.getChildAt(i);
			if (i < answerCount) { // 需要显示
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);
				String value = checkBox.getText().toString();
				// A box counts as chosen when its label appears anywhere in the saved string. With
				// ACD, boxes A, C and D are checked and B is not.
				if (TextUtils.isEmpty(myAnswer)) {
					checkBox.setChecked(false);
				} else if (myAnswer.indexOf(value) >= 0) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
			} else {
				checkBox.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 单项选择的参考答案展示初始化
	 * 
	 * @param myAnswer
	 *            我的答案
	 * @param refAnswer
	 *            参考答案
	 * @param myAnswerCorrect
	 *            我的答案是否正确
	 * @param myAnswerLayout
	 *            个人的答案界面
	 * @param answerLayout
	 *            参考答案界面
	 * @param analysisLayout
	 *            解析界面
	 * @param notesView
	 *            笔记界面
	 */
	private void initRefLayout4SingleChoice(String myAnswer, String refAnswer,
			int myAnswerCorrect, ViewGroup myAnswerLayout,
			ViewGroup answerLayout, ViewGroup analysisLayout, View notesView) {
		// *****我的答案****
		if (!mIsExamMode) { // 非考试模式
			// Status 1 needs both an exact text match and a stored RIGHT flag. Saved B with
			// reference B but a WRONG flag gives status 2. A non-empty answer needs a non-null
			// refAnswer here.
			if (TextUtils.isEmpty(myAnswer)) {
				// 未做
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						0);
			} else if (refAnswer.equals(myAnswer) && QuestionView.RIGHT == myAnswerCorrect) {
				// 做对
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						1);
			} else {
				// 做错
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						2);
			}
		}
	}

	/**
	 * 多项选择的参考答案展示初始化
	 * 
	 * @param myAnswer
	 *            我的答案
	 * @param refAnswer
	 *            参考答案
	 * @param myAnswerCorrect
	 *            我的答案是否正确
	 * @param myAnswerLayout
	 *            个人的答案界面
	 * @param answerLayout
	 *            参考答案界面
	 * @param analysisLayout
	 *            解析界面
	 * @param notesView
	 *            笔记界面
	 */
	private void initRefLayout4MultiChoice(String myAnswer, String refAnswer,
			int myAnswerCorrect, ViewGroup myAnswerLayout,
			ViewGroup answerLayout, ViewGroup analysisLayout, View notesView) {
		// *****我的答案****
		if (!mIsExamMode) { // 非考试模式
			// Same three-way choice as single choice, but the match is decided by
			// QuestionUtils.isCorrect and still also needs the stored RIGHT flag.
			if (TextUtils.isEmpty(myAnswer)) {
				// 未做
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						0);
			} else if (QuestionUtils.isCorrect(myAnswer, refAnswer)
					&& QuestionView.RIGHT == myAnswerCorrect) {
				// 做对
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						1);
			} else {
				// 做错
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						2);
			}
		}
	}

	/**
	 * 填空的参考答案展示初始化
	 * 
	 * @param myAnswer
	 *            我的答案
	 * @param refAnswer
	 *            参考答案
	 * @param myAnswerCorrect
	 *            我的答案是否正确
	 * @param myAnswerLayout
	 *            个人的答案界面
	 * @param answerLayout
	 *            参考答案界面
	 * @param analysisLayout
	 *            解析界面
	 * @param notesView
	 *            笔记界面
	 */
	private void initRefLayout4Filling(String myAnswer, String refAnswer,
			int myAnswerCorrect, ViewGroup myAnswerLayout,
			ViewGroup answerLayout, ViewGroup analysisLayout, View notesView) {
		// *****我的答案****
		if (!mIsExamMode) { // 非考试模式
			// Same three-way choice, with the match decided by QuestionUtils.isContainedKeyword
			// plus the stored RIGHT flag.
			if (TextUtils.isEmpty(myAnswer)) {
				// 未做
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						0);
			} else if (QuestionUtils.isContainedKeyword(myAnswer, refAnswer)
					&& QuestionView.RIGHT == myAnswerCorrect) {
				// 做对
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						1);
			} else {
				// 做错
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						2);
			}
		}
	}

	/**
	 * 单选各个选项的切换事件
	 * 
	 * @param refAnswer
	 *            正确答案
	 */
	private RadioGroup.OnCheckedChangeListener getChoiceChangedListener(
			final String refAnswer, final ViewGroup myAnswerLayout,
			final ViewGroup answerLayout, final ViewGroup analysisLayout,
			final View notesView, final QuestionView question) {
		// Fires for each newly checked button, so changing the choice submits again and overwrites
		// the previous result.
		return new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				RadioButton rb = (RadioButton) radioGroup
						.findViewById(checkedId);
				// The button text is the answer, so the texts must use the same form as the
				// reference answer. Grading is an exact equals.
				String myAnswer = rb.getText().toString();

				// 答案是否正确
				boolean correct = refAnswer.equals(myAnswer);

				// Order matters: feedback first, then submit mutates and saves the question, and
				// only then the outside listener hears about it.
				vibrate(correct);

				change(correct, myAnswer, myAnswerLayout, answerLayout,
						analysisLayout, notesView);

				submit(myAnswer, correct, question, mChapter);

				afterSubmit(correct);
			}
		};
	}

	/**
	 * 问答类各个选项的切换事件
	 */
	private RadioGroup.OnCheckedChangeListener getQaChoiceChangedListener(
			final ViewGroup myAnswerLayout, final ViewGroup answerLayout,
			final ViewGroup analysisLayout, final View notesView,
			final QuestionView question) {
		// Runs the same sequence as getChoiceChangedListener, but grading ignores the reference
		// answer: only the 会 button counts as correct.
		return new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				RadioButton rb = (RadioButton) radioGroup
						.findViewById(checkedId);
				String myAnswer = rb.getText().toString();

				// 答案是否正确
				boolean correct = "会".equals(myAnswer);

				vibrate(correct);

				change(correct, myAnswer, myAnswerLayout, answerLayout,
						analysisLayout, notesView);

				submit(myAnswer, correct, question, mChapter);

				afterSubmit(correct);
			}
		};
	}

	/**
	 * 多选各个选项的提交
	 * 
	 * @param container
	 *            多选父控件
	 */
	private View.OnClickListener getSubmitClickListener(
			final LinearLayout container, final String refAnswer,
			final ViewGroup myAnswerLayout, final ViewGroup answerLayout,
			final ViewGroup analysisLayout, final View notesView,
			final QuestionView question) {
		// Nothing happens on toggling a box. Grading waits for this click.
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Keys and values are both the label, so a label repeated in the layout counts
				// once.
				Map<String, String> myChoiceMap = new HashMap<String, String>();
				int size = container.getChildCount();
				// Hidden boxes are also read, though they cannot be checked from the UI.
				for (int i = 0; i < size; i++) {
					CheckBox checkBox = (CheckBox) container.getChildAt(i);
					String value = checkBox.getText().toString();
					if (checkBox.isChecked()) {
						myChoiceMap.put(value, value);
					}
				}

				// With no box checked the click is ignored: no grading, no save and no listener
				// call.
				if (!myChoiceMap.isEmpty()) { // 选择查看结果
					// The empty array is only a type hint. toArray allocates one of the right
					// size.
					String[] myChoices = new String[] {};
					myChoices = myChoiceMap.values().toArray(myChoices);
					// Sorting makes the answer independent of tick order. Checked C then A becomes
					// AC.
					Arrays.sort(myChoices);

					String myAnswer = TextUtils.join("", myChoices);

					// 答案是否正确
					boolean correct = QuestionUtils
							.isCorrect(myAnswer, refAnswer);

					vibrate(correct);

					change(correct, myAnswer, myAnswerLayout, answerLayout,
							analysisLayout, notesView);

					submit(myAnswer, correct, question, mChapter);

					afterSubmit(correct);
				}
			}
		};
	}

	/**
	 * 填空题的提交
	 * 
	 * @param inputEditText
	 *            填空输入框
	 */
	private View.OnClickListener getSubmitClickListener(final EditText inputEditText, 
			final String refAnswer, final ViewGroup myAnswerLayout, 
			final ViewGroup answerLayout, final ViewGroup analysisLayout, 
			final View notesView, final QuestionView question) {
		// Grades typed text against the reference with QuestionUtils.isContainedKeyword.
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String myAnswer = inputEditText.getText().toString();
				// Only a zero-length input is ignored. Whitespace is not trimmed, so a lone space
				// is graded and saved.
				if (!TextUtils.isEmpty(myAnswer)) {
					// 答案是否正确
					boolean correct = QuestionUtils.isContainedKeyword(myAnswer, refAnswer);

					vibrate(correct);

					change(correct, myAnswer, myAnswerLayout, answerLayout, analysisLayout, notesView);

					submit(myAnswer, correct, question, mChapter);

					afterSubmit(correct);
				}
			}
		};
	}

	// *************************************************************************
	// ****************************底部按钮控制相关(设置我的答案，参考答案，解析，笔记可见性)********************************
	// *************************************************************************

	/**
	 * 设置下面的按钮可见性
	 * 
	 * @param status
	 *            题目状态;0：未做；1：做对；2：做错
	 */
	private void toggle(ViewGroup ownAnserLayout, ViewGroup rightLayout,
			ViewGroup analysisLayout, View notesView, int status) {
		// The right and wrong tips are looked up inside the own-answer layout, so that layout must
		// contain both ids.
		TextView tipRight = (TextView) ownAnserLayout
				.findViewById(R.id.question_answer_right);
		TextView tipWrong = (TextView) ownAnserLayout
				.findViewById(R.id.question_answer_wrong);

		tipRight.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);
		tipWrong.setTextSize(COMPLEX_UNIT_PX, primaryTextSize);

		// 0 hides everything (unanswered). 1 and 2 show all four parts and differ only in which
		// tip shows. Any other value just sets the tip text sizes.
		switch (status) {
		case 0:
			ownAnserLayout.setVisibility(View.GONE);
			analysisLayout.setVisibility(View.GONE);
			rightLayout.setVisibility(View.GONE);
			notesView.setVisibility(View.GONE);
			tipWrong.setVisibility(View.GONE);
			tipRight.setVisibility(View.GONE);
			break;
		case 1:
			ownAnserLayout.setVisibility(View.VISIBLE);
			analysisLayout.setVisibility(View.VISIBLE);
			rightLayout.setVisibility(View.VISIBLE);
			notesView.setVisibility(View.VISIBLE);
			tipRight.setVisibility(View.VISIBLE);
			tipWrong.setVisibility(View.GONE);
			break;
		case 2:
			ownAnserLayout.setVisibility(View.VISIBLE);
			analysisLayout.setVisibility(View.VISIBLE);
			rightLayout.setVisibility(View.VISIBLE);
			notesView.setVisibility(View.VISIBLE);
			tipRight.setVisibility(View.GONE);
			tipWrong.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * *****震动*****
	 * 
	 * @param correct
	 *            是否答对
	 */
	private void vibrate(boolean correct) {
		// Exam mode never vibrates. Otherwise App.vibrate gets the possibly null mVibrator and
		// whether the answer was right.
		if (!mIsExamMode) {
			App.vibrate(mContext, mVibrator, correct);
		}
	}

	/**
	 * 显示我的答案
	 * 
	 * @param correct
	 *            是否答对
	 * @param myAnswer
	 *            我的答案
	 * @param myAnswerLayout
	 *            个人的答案界面
	 * @param answerLayout
	 *            参考答案界面
	 * @param analysisLayout
	 *            解析界面
	 * @param notesView
	 *            笔记控件
	 */
	private void change(boolean correct, String myAnswer,
			ViewGroup myAnswerLayout, ViewGroup answerLayout,
			ViewGroup analysisLayout, View notesView) {
		// In exam mode the answer text and panels are left untouched, so no result is shown while
		// answering.
		if (!mIsExamMode) { // 非考试
			// *****我的答案****
			TextView myAnswerTextView = (TextView) myAnswerLayout
					.findViewById(R.id.question_answer_myanswer);
			// Writes the new answer before toggling, so the panel never shows an older answer next
			// to the new tip.
			myAnswerTextView.setText(myAnswer);
			if (correct) {
				// 显示对钩
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						1);
			} else {
				// 显示错叉
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView,
						2);
			}
		}
	}

	/**
	 * 提交结果到数据库
	 * 
	 * @param myAnswer
	 *            我的答案
	 * @param correct
	 *            答案是否正确
	 * @param question
	 *            问题对象
	 * @param chapter
	 *            章节对象
	 */
	private void submit(String myAnswer, boolean correct,
			QuestionView question, Chapter chapter) {

		// 设置“我的提交结果”、“我所得分”
		if (correct) {
			// A right answer earns the question's full score and a wrong one 0; no partial credit
			// is given here.
			question.setCorrect(QuestionView.RIGHT);
			question.setMyscore(question.getScore());
		} else {
			question.setCorrect(QuestionView.WRONG);
			question.setMyscore(0.0);
		}

		// These mutations happen in every mode. A later setData over the same objects restores the
		// answer and the panels from them.
		question.setMyanswer(myAnswer);
		// Wall-clock milliseconds of this submission, overwritten on every resubmission.
		question.setMyanswerTime(System.currentTimeMillis()); // 将当前时间存入数据库
		// 保存答题结果
		if (!mIsExamMode && mIsSavePracticeRecord) {
			// Runs only outside exam mode and when saving is enabled. Each answer change produces
			// another track2 call.
			mUserDataService.track2(question, chapter);
		}
	}

	/**
	 * 加载图片
	 */
	private void loadImage(int position, final long course,
			final long questionId, String rawTitle, String rawOptions, String rawDescription) {
		// Reuses the view built by setData for this position. It is found by the three ids below,
		// not rebuilt.
		View view = getCurrentView(position);
		final TextView titleTextView = (TextView) view.findViewById(R.id.question_title);// 题材内
		final TextView optionsTextView = (TextView) view.findViewById(R.id.question_options);// 题材
		final TextView analysisTextView = (TextView) view.findViewById(R.id.question_analysis);// 解析

		// Line breaks are converted for all three texts before the image check, and on both paths.
		String title = QuestionParser.parse2Br(rawTitle);
		String options = QuestionParser.parse2Br(rawOptions);
		String description = QuestionParser.parse2Br(rawDescription);

		// The check runs on the joined texts. Without any placeholder all three are set directly
		// on this thread, and no movement method is attached.
		if (!QuestionParser
				.hasImagePlaceHolder(title + options + description)) {
			titleTextView.setText(Html.fromHtml(title));
			optionsTextView.setText(Html.fromHtml(options));
			analysisTextView.setText(Html.fromHtml(description));
		} else {
			// Image placeholders are resolved off the main thread. Every instantiateItem of such a
			// page starts a new task.
			new AsyncTask<String, Integer, Spanned[]>() {

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected Spanned[] doInBackground(String... params) {
					// Slots 0 to 2 hold title, options and analysis, in the same order as the
					// execute arguments.
					Spanned[] spanneds = new Spanned[3];

					String title = params[0];
					String options = params[1];
					String description = params[2];
					// 0表示题目和选项，1表示解析
					if (QuestionParser.hasImagePlaceHolder(title)) {
						// Each text is checked separately, so only texts with placeholders go
						// through the image getter and tag handler.
						title = QuestionParser.parse2Img(title, course,
								questionId, 0, mCourseImageFiles);
						spanneds[0] = Html.fromHtml(title, imageGetter,
								imgTagHandler);
					} else {
						spanneds[0] = Html.fromHtml(title);
					}

					if (QuestionParser.hasImagePlaceHolder(options)) {
						options = QuestionParser.parse2Img(options, course,
								questionId, 0, mCourseImageFiles);
						spanneds[1] = Html.fromHtml(options, imageGetter,
								imgTagHandler);
					} else {
						spanneds[1] = Html.fromHtml(options);
					}

					if (QuestionParser.hasImagePlaceHolder(description)) {
						description = QuestionParser.parse2Img(description,
								course, questionId, 1, mCourseImageFiles);
						spanneds[2] = Html.fromHtml(description, imageGetter,
								imgTagHandler);
					} else {
						spanneds[2] = Html.fromHtml(description);
					}
					// Always holds three entries, one per text, whichever branch each took.
					return spanneds;
				}

				@Override
				protected void onPostExecute(Spanned[] spanneds) {
					// Runs on the main thread. The movement method is set only on this path, so
					// only image-bearing pages get its touch handling.
					titleTextView.setText(spanneds[0]);
					titleTextView.setMovementMethod(MyMovementMethod
							.getInstance());

					optionsTextView.setText(spanneds[1]);
					optionsTextView.setMovementMethod(MyMovementMethod
							.getInstance());

					analysisTextView.setText(spanneds[2]);
					analysisTextView.setMovementMethod(MyMovementMethod
							.getInstance());
				}
			}.execute(title, options, description);
		}
	}

	// **********************************************************
	// ********************************状态监听***********************************
	// **********************************************************
	private void afterSubmit(boolean correct) {
		// Called after submit in every listener, so the status listener sees the result in exam
		// mode too.
		if (listener != null) {
			listener.onStatusChange(correct);
		}
	}

	/**
	 * Replaces any earlier listener. Passing null stops notifications.
	 */
	public void setStatusListener(OnStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * onStatusChange gets whether the just-submitted answer was graded correct, once per
	 * submission.
	 */
	public interface OnStatusListener {
		public void onStatusChange(boolean correct);
	}
}
