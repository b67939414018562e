/*
 * Binds a list of practice or exam questions to ViewPager pages, one page per question, and reuses
 * detached page views through a pool of weak references. Each bind fills a ViewHolder with the
 * question's index, type, text, answer and analysis, then inflates an answer widget chosen by the
 * numeric question type. Text with image placeholders is turned into spans on a background
 * AsyncTask, and the result is applied only if the page still shows the same question. Every
 * answer listener follows one path: vibrate, show the right or wrong review panels, record the
 * answer on the QuestionView, optionally persist it through UserDataService, then notify the
 * OnStatusListener. Exam mode is fixed at construction and suppresses the review panels,
 * vibration, persistence and note navigation. Helpers also fetch a page of notes for a question
 * and render rows whose like button posts like or unlike requests.
 */
package com.cylefen.meiti.ui.adapter.question;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.Note2;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.model.base.DataPage;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.QuestionNoteActivity2;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.DateUtils;
import com.cylefen.meiti.util.QuestionParser;
import com.cylefen.meiti.util.QuestionType;
import com.cylefen.meiti.util.QuestionUtils;
import com.cylefen.meiti.widget.MyImageGetter;
import com.cylefen.meiti.widget.MyMovementMethod;
import com.cylefen.meiti.widget.MyTagHandler;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionPagerAdapter extends PagerAdapter {

	private String TAG = "QuestionPagerAdapter";

	protected ViewPager mViewPager;
	protected Context mContext;
	protected LayoutInflater mInflater = null;
	/**
	 * Pool of page views released by destroyItem and reused by instantiateItem. Weak references
	 * let unused pages be garbage-collected, so an entry's get() may return null.
	 */
	protected List<WeakReference<View>> mViewList;
	protected int mLayout = 0;
	/**
	 * Read from resources and formatted with the one-based page position, so position 0 supplies
	 * argument 1.
	 */
	protected String mCounterTemplate = null;
	/**
	 * Prefix placed before every analysis text, including the placeholder used when a question has
	 * no analysis.
	 */
	protected String mAnalysisTemple = null;

	protected AQuery aQuery;

	/**
	 * Logged-in user id captured at construction. The like handlers and the note request treat -1
	 * as not logged in.
	 */
	private long mUser;
	/**
	 * Shared with callers. submit writes answers, scores and timestamps into these QuestionView
	 * objects, so a rebound page shows the latest answer.
	 */
	private List<QuestionView> mQuestions;
	/**
	 * Fixed at construction. When true, review panels stay hidden and vibration, record saving and
	 * the notes click handler are skipped.
	 */
	private boolean mIsExamMode;

	/**
	 * Pixel sizes applied with COMPLEX_UNIT_PX. They are assigned only in setData, so they stay 0
	 * until setData runs; setData makes the secondary size equal to the primary.
	 */
	private float primaryTextSize;
	private float secondaryTextSize;

	/**
	 * Obtained only in setData when vibration is enabled and exam mode is off. Otherwise it stays
	 * null and is still passed to App.vibrate.
	 */
	private Vibrator mVibrator;

	/**
	 * Passed to UserDataService.track2 with each saved answer.
	 */
	private Chapter mChapter;
	private UserDataService mUserDataService;

	private MyImageGetter imageGetter;
	private MyTagHandler imgTagHandler;
	private OnStatusListener listener;
	/**
	 * Defaults to true. When false, answers still update the QuestionView but are not tracked
	 * through UserDataService.
	 */
	private boolean mIsSavePracticeRecord = true;

	/**
	 * Created in the constructor and used by the like button on each note row to send the like or
	 * unlike request.
	 */
	private NoteLikeChangeListener mNoteLikeChangeListener;

	/**
	 * Image files for the course, listed once and handed to QuestionParser.parse2Img for
	 * placeholder replacement.
	 */
	private File[] mCourseImageFiles;

	@SuppressWarnings("unchecked")
	public QuestionPagerAdapter(Context context, List<QuestionView> questions, Chapter chapter, boolean isExam,
			UserDataService userDataService) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mViewList = new ArrayList<WeakReference<View>>();
		mLayout = R.layout.vm_question_answer_list_item2;
		mCounterTemplate = mContext.getString(R.string.text_indicator);
		mAnalysisTemple = mContext.getString(R.string.text_description);
		aQuery = new AQuery(mContext);
		// Requires a login user object. Its id is kept in mUser for the note requests.
		mUser = App.getLoginUser(mContext).getId();

		mQuestions = questions;
		mChapter = chapter;
		mIsExamMode = isExam;
		mUserDataService = userDataService;

		// One image getter and one tag handler are reused for the image-bearing HTML on every
		// page.
		imageGetter = new MyImageGetter(context, null);
		imgTagHandler = new MyTagHandler(context);

		// Each handler first refuses when the user is not logged in, then builds a JSON body of
		// user id and note id and posts it with the stored token. Only a successful response
		// changes the icon; failures are logged, so the count and like flag the caller already
		// changed stay as they are.
		mNoteLikeChangeListener = new NoteLikeChangeListener() {

			@Override
			public void like(final ViewGroup noteContainer, final ImageView likeBtn, final Note2 note, final long questionId) {
				if (mUser == -1) {
					BaseUtils.alert("请先登录");
					return;
				}
				JSONObject params;
				try {
					params = new JSONObject();
					params.put("user", mUser);
					params.put("note", note.getId());
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				AQueryWrapper.post(aQuery, Constant.API.NOTE_LIKE, params, new BaseJsonStringAjaxCallback(mContext) {

							@Override
							protected void businessCallback(String json) {
								// The filled thumb marks the note as liked once the server
								// accepts.
								likeBtn.setImageResource(R.drawable.ic_thumb_up2);

							}

							@Override
							protected void businessFailCallback(Err error) {
								Log.e(TAG, "点赞失败" + error.getErrcode() + ", " + error.getErrmsg());
							}

							@Override
							protected void failCallback() {
								Log.e(TAG, "点赞失败");
							}

						}, TokenPersistent.getToken(mContext));

			}

			@Override
			public void unlike(final ViewGroup noteContainer, final ImageView likeBtn, final Note2 note, final long questionId) {
				if (mUser == -1) {
					BaseUtils.alert("请先登录");
					return;
				}
				JSONObject params = null;
				try {
					params = new JSONObject();
					params.put("user", mUser);
					params.put("note", note.getId());
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				AQueryWrapper.post(aQuery, Constant.API.NOTE_UNLIKE, params, new BaseJsonStringAjaxCallback(mContext) {

							@Override
							protected void businessCallback(String json) {
								// The grey thumb marks the note as not liked once the server
								// accepts.
								likeBtn.setImageResource(R.drawable.ic_thumb_up_grey2);

							}

							@Override
							protected void businessFailCallback(Err error) {
								Log.e(TAG, "取消点赞失败" + error.getErrcode() + ", " + error.getErrmsg());
							}

							@Override
							protected void failCallback() {
								Log.e(TAG, "取消点赞失败");
							}

						}, TokenPersistent.getToken(mContext));
			}

		};

	}

	@Override
	public int getCount() {
		// A null list counts as zero pages.
		return mQuestions == null ? 0 : mQuestions.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the View itself as the key object, so the key and the view are
		// the same instance.
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// The container is cached on first use, and every later page is added to this same pager.
		if (mViewPager == null) {
			mViewPager = (ViewPager) container;
		}

		View view = null;
		// The head of the pool is rebound and removed. If its weak reference was cleared, get()
		// yields null and initView inflates a fresh page.
		if (mViewList.size() > 0 && mViewList.get(0) != null) {
			view = initView(mViewList.get(0).get(), position);
			mViewList.remove(0);
		}
		// With an empty pool, view is still null here and a new page is inflated. Otherwise the
		// reused view is bound again for the same position.
		view = initView(view, position);

		// The page must be added to the pager here; destroyItem removes it again.
		mViewPager.addView(view);

		return view;
	}

	@Override
	public int getItemPosition(Object object) {
		// Every page is reported as changed, so notifyDataSetChanged makes the pager destroy and
		// re-instantiate all live pages, drawing them from the pool and rebinding them.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.i(TAG, "execute destroyItem position:" + position);
		View view = (View) object;
		// The detached view goes back to the pool, so a later instantiateItem can reuse it instead
		// of inflating a new one.
		container.removeView(view);
		mViewList.add(new WeakReference<View>(view));

		Log.i(TAG, "viewList size:" + mViewList.size());
	}

	public QuestionView getItem(int position) {
		// Returns null for a null or empty list. An out-of-range position on a non-empty list
		// still throws from List.get.
		return (mQuestions != null && !mQuestions.isEmpty()) ? mQuestions.get(position) : null;
	}

	public void setData(List<QuestionView> data) {
		// Text sizes and the vibrator are read from app settings here, not in the constructor, so
		// a settings change takes effect on the next setData.
		primaryTextSize = App.getPrimaryTextSize(mContext);
		secondaryTextSize = primaryTextSize;
		if (App.isVibrate(mContext)) {
			if (!mIsExamMode) {
				mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			}
		}
		this.mQuestions = data;
		// Because getItemPosition returns POSITION_NONE, this rebinds every page from the new
		// list.
		this.notifyDataSetChanged();
	}

	public List<QuestionView> getData() {
		return mQuestions;
	}

	public void addView(View v, int position) {
		// Inserts into the reuse pool, not into the pager. List.add throws if position is larger
		// than the pool size.
		mViewList.add(position, new WeakReference<View>(v));
		this.notifyDataSetChanged();
	}

	public void removeAllView() {
		// Empties the reuse pool, so later pages are inflated fresh.
		mViewList.clear();
	}

	public void setSavePracticeRecord(boolean isSavePracticeRecord) {
		this.mIsSavePracticeRecord = isSavePracticeRecord;
	}

	/**
	 * Cached view lookups stored in each page's tag. questionId lets the background image task
	 * detect that the page has been rebound to a different question.
	 */
	private class ViewHolder {
		ScrollView scrollView;
		ViewGroup noteHeadLayout;
		ViewGroup noteContainerLayout;

		TextView indexTextView;
		TextView typeTextView;
		TextView titleTextView;
		TextView optionsContentTextView;
		ViewGroup answerInputLayout;

		ViewGroup myAnswerLayout;
		TextView myAnswerTitleTextView;
		TextView myAnswerTextView;
		ViewGroup answerLayout;
		TextView answerTitleTextView;
		TextView answerTextView;
		ViewGroup analysisLayout;
		TextView analysisTextView;
		View notesView;
		long questionId; // 当前显示的题目
	}

	private View initView(View view, int position) {

		ViewHolder vh = null;
		// Only a new page looks up its views and starts with the review panels hidden. A reused
		// page keeps the panel state its last question left, which the section builders reset
		// outside exam mode.
		if (view == null) {
			view = mInflater.inflate(mLayout, null);
			vh = new ViewHolder();

			vh.scrollView = (ScrollView) view.findViewById(R.id.scrollview);

			vh.indexTextView = (TextView) view.findViewById(R.id.question_index);
			vh.typeTextView = (TextView) view.findViewById(R.id.question_type);
			vh.titleTextView = (TextView) view.findViewById(R.id.question_title);
			vh.optionsContentTextView = (TextView) view.findViewById(R.id.question_options);
			vh.answerInputLayout = (ViewGroup) view.findViewById(R.id.question_input_layout);

			vh.myAnswerLayout = (ViewGroup) view.findViewById(R.id.question_myanswer_layout);
			vh.myAnswerTitleTextView = (TextView) view.findViewById(R.id.question_answer_myanswer_title);
			vh.myAnswerTextView = (TextView) view.findViewById(R.id.question_answer_myanswer);
			vh.answerLayout = (ViewGroup) view.findViewById(R.id.question_answer_layout);
			vh.answerTitleTextView = (TextView) view.findViewById(R.id.question_answer_title);
			vh.answerTextView = (TextView) view.findViewById(R.id.question_answer);
			vh.analysisLayout = (ViewGroup) view.findViewById(R.id.question_analysis_layout);
			vh.analysisTextView = (TextView) view.findViewById(R.id.question_analysis);
			vh.notesView = view.findViewById(R.id.question_notes_view);

			vh.myAnswerLayout.setVisibility(View.GONE);
			vh.analysisLayout.setVisibility(View.GONE);
			vh.answerLayout.setVisibility(View.GONE);
			vh.notesView.setVisibility(View.GONE);

			vh.noteContainerLayout = (ViewGroup) view.findViewById(R.id.note_container_layout);

			view.setTag(vh);

		} else {
			vh = (ViewHolder) view.getTag();
		}
		// A position past the end of the list leaves the view unbound and returns it unchanged.
		if (mQuestions != null && position < mQuestions.size()) {

			QuestionView qv = mQuestions.get(position);

			final long id = qv.getId();
			final long course = qv.getCourse();
			// Recorded before any async work starts, so stale image results can be dropped.
			vh.questionId = id;
			int type = qv.getType();
			String myType = qv.getMytype();
			String title = QuestionParser.escape(qv.getTitle());
			String options = QuestionParser.escape(qv.getQuestion());
			String myAnswer = qv.getMyanswer();
			String answer = qv.getAnswer();
			String description = qv.getDescription();
			// An empty or null analysis gets a fixed placeholder after the prefix. Either way the
			// text then passes through QuestionParser.escape.
			if (TextUtils.isEmpty(description)) {
				description = mAnalysisTemple + "暂无解析";
			} else {
				description = mAnalysisTemple + description;
			}
			description = QuestionParser.escape(description);

			// Listed once, from the course of the first question bound. File.listFiles returns
			// null if the directory is missing or unreadable, in which case the lookup runs again
			// on the next bind.
			if (mCourseImageFiles == null) {
				File courseDir = new File(App.geTempFileDir().getAbsolutePath(), "" + course + "/images/");
				mCourseImageFiles = courseDir.listFiles();
			}

			// Position 0 is shown as 1 through the counter template.
			vh.indexTextView.setText(MessageFormat.format(mCounterTemplate, position + 1));
			vh.indexTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
			// A custom type label on the question takes precedence over the label derived from the
			// numeric type.
			vh.typeTextView.setText(TextUtils.isEmpty(myType) ? QuestionType.getQuestionTypeText(mContext, type) : myType);
			vh.typeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
			vh.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
			vh.optionsContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

			vh.analysisTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
			vh.myAnswerTextView.setText(myAnswer);
			vh.myAnswerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
			vh.myAnswerTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
			vh.answerTextView.setText(QuestionParser.escape(answer));
			vh.answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
			vh.answerTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);

			// Type codes 0 to 6 select the answer widget. Code 4 reuses the know/don't-know widget
			// and code 6 reuses the multiple-choice widget.
			View child = null;
			switch (qv.getType()) {
				case 0 :
					child = getSingleChoiceSection(mContext, vh.myAnswerLayout, vh.answerLayout, vh.analysisLayout,
							vh.notesView, vh.noteContainerLayout, qv);
					break;
				case 1 :
					child = getMultiChoiceSection(mContext, vh.myAnswerLayout, vh.answerLayout, vh.analysisLayout,
							vh.notesView, vh.noteContainerLayout, qv);
					break;
				case 2 :
					child = getJudgementSection(mContext, vh.myAnswerLayout, vh.answerLayout, vh.analysisLayout,
							vh.notesView, vh.noteContainerLayout, qv);
					break;
				case 3 :
					child = getQaSection(mContext, vh.myAnswerLayout, vh.answerLayout, vh.analysisLayout, vh.notesView,
							vh.noteContainerLayout, qv);
					break;
				case 4 :
					child = getCaseSection(mContext, vh.myAnswerLayout, vh.answerLayout, vh.analysisLayout, vh.notesView,
							vh.noteContainerLayout, qv);
					break;
				case 5 :
					child = getFillingSection(mContext, vh.myAnswerLayout, vh.answerLayout, vh.analysisLayout, vh.notesView,
							vh.noteContainerLayout, qv);
					break;
				case 6 :
					child = getUncertaintySection(mContext, vh.myAnswerLayout, vh.answerLayout, vh.analysisLayout,
							vh.notesView, vh.noteContainerLayout, qv);
					break;
				default :
					break;
			}

			// Clearing first matters because pages are reused; without it, the previous question's
			// widget would stay next to the new one.
			vh.answerInputLayout.removeAllViews();
			vh.answerInputLayout.addView(child);

			((TextView) vh.notesView).setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);

			// The listener captures this question's id. Each non-exam rebind replaces it, so the
			// notes screen opens for the question now shown.
			if (!mIsExamMode) {
				vh.notesView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intentMemoPractice = new Intent(mContext, QuestionNoteActivity2.class);
						intentMemoPractice.putExtra("question", id);
						mContext.startActivity(intentMemoPractice);
					}
				});
			}

			// parse2Br runs after escape on all three strings. Its results are what both the
			// synchronous path and the background path parse as HTML.
			title = QuestionParser.parse2Br(title);
			options = QuestionParser.parse2Br(options);
			description = QuestionParser.parse2Br(description);

			// The placeholder check runs once on the three strings joined together. Parsing
			// happens synchronously on the UI thread only if none of them contains an image.
			if (!QuestionParser.hasImagePlaceHolder(title + options + description)) {
				vh.titleTextView.setText(Html.fromHtml(title));
				vh.optionsContentTextView.setText(Html.fromHtml(options));
				vh.analysisTextView.setText(Html.fromHtml(description));

			} else {
				// 异步处理图像
				final ViewHolder holder = vh;
				// Image work runs off the UI thread. Each string is checked separately, and only
				// strings with placeholders get image paths from parse2Img plus the image getter
				// and tag handler.
				new AsyncTask<String, Integer, Spanned[]>() {

					protected Spanned[] doInBackground(String... params) {

						Spanned[] spanned = new Spanned[3];

						String title = params[0];
						String options = params[1];
						String description = params[2];

						if (QuestionParser.hasImagePlaceHolder(title)) {
							title = QuestionParser.parse2Img(title, course, id, 0, mCourseImageFiles);
							spanned[0] = Html.fromHtml(title, imageGetter, imgTagHandler);
						} else {
							spanned[0] = Html.fromHtml(title);
						}
						if (QuestionParser.hasImagePlaceHolder(options)) {
							options = QuestionParser.parse2Img(options, course, id, 0, mCourseImageFiles);
							spanned[1] = Html.fromHtml(options, imageGetter, imgTagHandler);
						} else {
							spanned[1] = Html.fromHtml(options);
						}
						if (QuestionParser.hasImagePlaceHolder(description)) {
							// The title and options pass 0 to parse2Img, while the analysis passes
							// 1.
							description = QuestionParser.parse2Img(description, course, id, 1, mCourseImageFiles);
							spanned[2] = Html.fromHtml(description, imageGetter, imgTagHandler);
						} else {
							spanned[2] = Html.fromHtml(description);
						}

						return spanned;
					}

					protected void onPreExecute() {
						// 做准备工作,在UIThread中运行
					}

					// Runs on the UI thread. The holder is shared with later rebinds, so the id
					// check stops an earlier question's spans from overwriting the current ones.
					// The custom movement method is set only on this image path.
					protected void onPostExecute(Spanned[] result) {
						// 处理结果，在UIThread中运行
						if (holder.questionId != id) {
							return; // 页面已复用于另一题
						}
						holder.titleTextView.setText(result[0]);
						holder.titleTextView.setMovementMethod(MyMovementMethod.getInstance());
						holder.optionsContentTextView.setText(result[1]);
						holder.optionsContentTextView.setMovementMethod(MyMovementMethod.getInstance());
						holder.analysisTextView.setText(result[2]);
						holder.analysisTextView.setMovementMethod(MyMovementMethod.getInstance());
					}

				}.execute(new String[]{title, options, description});

			}

		}
		return view;
	}

	/**
	 * Inflates the radio layout, restores the saved choice and the review panels, and only then
	 * attaches the listener, so restoring the checked state does not count as a new answer.
	 */
	private View getSingleChoiceSection(Context context, final ViewGroup myAnswerLayout, final ViewGroup answer,
			final ViewGroup analysis, View notesView, final ViewGroup noteContainer, final QuestionView question) {

		View view = LayoutInflater.from(context).inflate(R.layout.vw_question_single_choice, null);

		int answerCount = question.getAnswerCount();
		String refAnswer = question.getAnswer();
		String myAnswer = question.getMyanswer();
		int myAnswerCorrect = question.getCorrect();

		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.single_choice_group);

		initRadioButtons(radioGroup, answerCount, myAnswer);

		initRefLayout4SingleChoice(myAnswer, refAnswer, myAnswerCorrect, myAnswerLayout, answer, analysis, notesView,
				noteContainer, question);

		radioGroup.setOnCheckedChangeListener(getChoiceChangedListener(refAnswer, myAnswerLayout, answer, analysis,
				notesView, noteContainer, question));

		return view;
	}

	/**
	 * Answers are committed with the submit button rather than per checkbox. The saved answer is
	 * restored before the listener is attached.
	 */
	private View getMultiChoiceSection(Context context, final ViewGroup myAnswerLayout, final ViewGroup answer,
			final ViewGroup analysis, View notesView, final ViewGroup noteContainer, final QuestionView question) {

		View view = LayoutInflater.from(context).inflate(R.layout.vw_question_multiple_choice, null);

		int answerCount = question.getAnswerCount();
		final String refAnswer = question.getAnswer();
		String myAnswer = question.getMyanswer();
		int myAnswerCorrect = question.getCorrect();

		LinearLayout parent = (LinearLayout) view.findViewById(R.id.multiple_choice_group);
		Button submitButton = (Button) view.findViewById(R.id.multiple_choice_submit);
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

		initCheckBoxButtons(parent, answerCount, myAnswer);

		initRefLayout4MultiChoice(myAnswer, refAnswer, myAnswerCorrect, myAnswerLayout, answer, analysis, notesView,
				noteContainer, question);

		submitButton.setOnClickListener(getSubmitClickListener(parent, refAnswer, myAnswerLayout, answer, analysis,
				notesView, noteContainer, question));

		return view;
	}

	/**
	 * For true/false questions, a saved answer of 对 checks the right button and 错 checks the wrong
	 * one. Any other non-empty value leaves the buttons as inflated.
	 */
	private View getJudgementSection(Context context, final ViewGroup myAnswerLayout, final ViewGroup answer,
			final ViewGroup analysis, View notesView, final ViewGroup noteContainer, final QuestionView question) {

		View view = LayoutInflater.from(context).inflate(R.layout.vw_question_single_choice_judgement, null);

		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.single_choice_group);
		RadioButton rightRadioButton = (RadioButton) view.findViewById(R.id.single_choice_option_right);
		RadioButton wrongRadioButton = (RadioButton) view.findViewById(R.id.single_choice_option_wrong);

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

		rightRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
		wrongRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

		initRefLayout4SingleChoice(myAnswer, refAnswer, myAnswerCorrect, myAnswerLayout, answer, analysis, notesView,
				noteContainer, question);

		radioGroup.setOnCheckedChangeListener(getChoiceChangedListener(refAnswer, myAnswerLayout, answer, analysis,
				notesView, noteContainer, question));

		return view;
	}

	/**
	 * For the know/don't-know self-assessment, 会 counts as correct both when restoring and in the
	 * listener, whatever the question's stored reference answer is.
	 */
	private View getQaSection(Context context, final ViewGroup myAnswerLayout, final ViewGroup answer,
			final ViewGroup analysis, View notesView, final ViewGroup noteContainer, final QuestionView question) {

		View view = LayoutInflater.from(context).inflate(R.layout.vw_question_single_choice_understand, null);

		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.single_choice_group);
		RadioButton knowRadioButton = (RadioButton) view.findViewById(R.id.single_choice_option_know);
		RadioButton unknowRadioButton = (RadioButton) view.findViewById(R.id.single_choice_option_unknow);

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

		knowRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
		unknowRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

		// The reference answer here is the literal 会, not the question's answer, so review shows
		// the right state only for a saved 会 that is also marked RIGHT.
		initRefLayout4SingleChoice(myAnswer, "会", myAnswerCorrect, myAnswerLayout, answer, analysis, notesView,
				noteContainer, question);

		radioGroup.setOnCheckedChangeListener(getQaChoiceChangedListener(myAnswerLayout, answer, analysis, notesView,
				noteContainer, question));

		return view;
	}

	private View getCaseSection(Context context, final ViewGroup myAnswerLayout, final ViewGroup answer,
			final ViewGroup analysis, View notesView, final ViewGroup noteContainer, final QuestionView question) {

		// Case questions use the same self-assessment widget and the same scoring.
		return getQaSection(context, myAnswerLayout, answer, analysis, notesView, noteContainer, question);
	}

	/**
	 * Fill-in questions prefill the saved text and judge the answer on submit by keyword
	 * containment.
	 */
	private View getFillingSection(Context context, final ViewGroup myAnswerLayout, final ViewGroup answer,
			final ViewGroup analysis, View notesView, final ViewGroup noteContainer, final QuestionView question) {

		View view = LayoutInflater.from(context).inflate(R.layout.vw_question_filling_text, null);

		final EditText inputEditText = (EditText) view.findViewById(R.id.filling_text_input);
		Button submitButton = (Button) view.findViewById(R.id.filling_text_submit);

		String refAnswer = question.getAnswer();
		String myAnswer = question.getMyanswer();
		int myAnswerCorrect = question.getCorrect();

		inputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

		inputEditText.setText(myAnswer);

		initRefLayout4Filling(myAnswer, refAnswer, myAnswerCorrect, myAnswerLayout, answer, analysis, notesView,
				noteContainer, question);

		submitButton.setOnClickListener(getSubmitClickListener(inputEditText, refAnswer, myAnswerLayout, answer,
				analysis, notesView, noteContainer, question));

		return view;
	}

	/*
	 * 不定项选择使用与多项选择相同的界面
	 */

	private View getUncertaintySection(Context context, final ViewGroup myAnswerLayout, final ViewGroup answer,
			final ViewGroup analysis, View notesView, final ViewGroup noteContainer, final QuestionView question) {

		// Uses the same scoring as multiple choice, including QuestionUtils.isCorrect.
		return getMultiChoiceSection(context, myAnswerLayout, answer, analysis, notesView, noteContainer, question);
	}

	/********************************************************
	 *	通用的内容和方法
	 ********************************************************/
	private void initRadioButtons(RadioGroup radioGroup, int answerCount, String myAnswer) {

		// Shows the first answerCount radio buttons and hides the rest; for example, answerCount 4
		// with five buttons hides the fifth. A button is checked only when its label equals the
		// saved answer exactly. Every child of the group must be a RadioButton.
		RadioButton rb = null;
		int index = radioGroup.getChildCount();
		for (int i = 0; i < index; i++) {
			rb = (RadioButton) radioGroup.getChildAt(i);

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
	 * Works like initRadioButtons but matches by substring: a saved answer AC checks the A and C
	 * boxes. Every child of the parent must be a CheckBox.
	 */
	private void initCheckBoxButtons(LinearLayout parent, int answerCount, String myAnswer) {
		CheckBox checkBox;
		int index = parent.getChildCount();

		for (int i = 0; i < index; i++) {

			checkBox = (CheckBox) parent.getChildAt(i);

			if (i < answerCount) {
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

				String value = checkBox.getText().toString();
				if (TextUtils.isEmpty(myAnswer)) {
					checkBox.setChecked(false);
				} else {
					if (myAnswer.contains(value)) {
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
	 * 单项选择题回顾的时候，如果没有做过则隐藏答案区域，否则按对错显示
	 */
	private void initRefLayout4SingleChoice(String myAnswer, final String refAnswer, int myAnswerCorrect,
			final ViewGroup myAnswerLayout, final ViewGroup answerLayout, final ViewGroup analysisLayout,
			View notesView, final ViewGroup noteContainer, final QuestionView question) {

		// In exam mode, the panels keep the hidden state they had after inflation.
		if (mIsExamMode) {
			return;
		}

		if (TextUtils.isEmpty(myAnswer)) {
			toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer, question, 0);
		} else {
			// The right state needs both an exact string match and the stored RIGHT flag. A
			// matching answer stored as wrong shows the wrong state.
			if (refAnswer.equals(myAnswer) && QuestionView.RIGHT == myAnswerCorrect) {
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer, question, 1);
			} else {
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer, question, 2);
			}
		}

	}

	/**
	 * Makes the same three-way choice as the single-choice version, but matches the saved and
	 * reference answers with QuestionUtils.isCorrect.
	 */
	private void initRefLayout4MultiChoice(String myAnswer, final String refAnswer, int myAnswerCorrect,
			final ViewGroup myAnswerLayout, final ViewGroup answerLayout, final ViewGroup analysisLayout,
			View notesView, final ViewGroup noteContainer, final QuestionView question) {

		if (mIsExamMode) {
			return;
		}

		if (TextUtils.isEmpty(myAnswer)) {
			toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer, question, 0);
		} else {
			if (QuestionUtils.isCorrect(myAnswer, refAnswer) && QuestionView.RIGHT == myAnswerCorrect) {
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer, question, 1);
			} else {
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer, question, 2);
			}
		}

	}

	private void initRefLayout4Filling(String myAnswer, final String refAnswer, int myAnswerCorrect,
			ViewGroup myAnswerLayout, final ViewGroup answerLayout, final ViewGroup analysisLayout, View notesView,
			final ViewGroup noteContainer, final QuestionView question) {

		if (mIsExamMode) {
			return;
		}

		if (TextUtils.isEmpty(myAnswer)) {
			toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer, question, 0);
		} else {
			// Review uses keyword containment, the same test the fill-in submit handler uses to
			// judge.
			if (QuestionUtils.isContainedKeyword(myAnswer, refAnswer) && QuestionView.RIGHT == myAnswerCorrect) {
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer, question, 1);
			} else {
				toggle(myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer, question, 2);
			}
		}
	}

	/**
	 * The reference answer is captured when the section is built. Each check change is judged by
	 * exact label match, then four steps run in order: vibrate, update the panels, record and
	 * persist, notify the status listener.
	 */
	private RadioGroup.OnCheckedChangeListener getChoiceChangedListener(final String refAnswer,
			final ViewGroup myAnswerLayout, final ViewGroup answerLayout, final ViewGroup analysisLayout,
			final View notesView, final ViewGroup noteContainer, final QuestionView question) {

		return new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// Looks up the newly checked button inside the group to read its label.
				RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
				String myAnswer = rb.getText().toString();

				boolean isCorrect = refAnswer.equals(myAnswer);
				vibrate(isCorrect);
				change(isCorrect, myAnswer, myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer,
						question);

				submit(myAnswer, isCorrect, question, mChapter);
				afterSubmit(isCorrect);

			}
		};
	}

	/**
	 * Follows the same flow as getChoiceChangedListener, but an answer is correct when its label
	 * is 会.
	 */
	private RadioGroup.OnCheckedChangeListener getQaChoiceChangedListener(final ViewGroup myAnswerLayout,
			final ViewGroup answerLayout, final ViewGroup analysisLayout, final View notesView,
			final ViewGroup noteContainer, final QuestionView question) {

		return new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);

				String myAnswer = rb.getText().toString();
				boolean isCorrect = "会".equals(myAnswer);

				vibrate(isCorrect);
				change(isCorrect, myAnswer, myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer,
						question);
				submit(myAnswer, isCorrect, question, mChapter);
				afterSubmit(isCorrect);
			}
		};
	}

	/*
	 * 这里的逻辑和单项相同，但是因为没有RadioButton，所以需要将CheckBox的选择情况先遍历，再和正确答案进行比较
	 */
	private View.OnClickListener getSubmitClickListener(final LinearLayout parent, final String refAnswer,
			final ViewGroup myAnswerLayout, final ViewGroup answerLayout, final ViewGroup analysisLayout,
			final View notesView, final ViewGroup noteContainer, final QuestionView question) {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Labels are collected into a map keyed by label, so duplicate labels count once.
				Map<String, String> myChoiceMap = new HashMap<String, String>();

				CheckBox checkBox;
				int index = parent.getChildCount();
				for (int i = 0; i < index; i++) {
					checkBox = (CheckBox) parent.getChildAt(i);
					String value = checkBox.getText().toString();
					if (checkBox.isChecked()) {
						myChoiceMap.put(value, value);
					}
				}

				// Submitting with nothing checked does nothing: no vibration and no record.
				if (!myChoiceMap.isEmpty()) {

					// Sorted labels are joined with no separator; for example, C and A checked
					// becomes AC, which is also the form initCheckBoxButtons reads back by
					// substring.
					String[] myChoices = myChoiceMap.values().toArray(new String[0]);
					Arrays.sort(myChoices);

					String myAnswer = TextUtils.join("", myChoices);
					boolean isCorrect = QuestionUtils.isCorrect(myAnswer, refAnswer);

					vibrate(isCorrect);
					change(isCorrect, myAnswer, myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer,
							question);

					submit(myAnswer, isCorrect, question, mChapter);
					afterSubmit(isCorrect);
				}

			}
		};
	}

	// 填空题的提交
	private View.OnClickListener getSubmitClickListener(final EditText inputEditText, final String refAnswer,
			final ViewGroup myAnswerLayout, final ViewGroup answerLayout, final ViewGroup analysisLayout,
			final View notesView, final ViewGroup noteContainer, final QuestionView question) {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input is ignored. Otherwise the text is judged by keyword containment
				// against the reference answer.
				String myAnswer = inputEditText.getText().toString();
				if (!TextUtils.isEmpty(myAnswer)) {

					boolean isCorrect = QuestionUtils.isContainedKeyword(myAnswer, refAnswer);

					vibrate(isCorrect);
					change(isCorrect, myAnswer, myAnswerLayout, answerLayout, analysisLayout, notesView, noteContainer,
							question);

					submit(myAnswer, isCorrect, question, mChapter);
					afterSubmit(isCorrect);
				}
			}
		};
	}

	/**
	 * 切换视图的显示状态
	 * 
	 * @param status {0, 1, 2} 分别代表初始状态和正确或者错误状态，
	 */
	private void toggle(ViewGroup myAnswer, ViewGroup answer, ViewGroup analysis, View notesView,
			final ViewGroup noteContainer, final QuestionView question, int status) {

		// The right and wrong tips live inside the my-answer layout, so that layout must contain
		// both ids.
		TextView tipRight = (TextView) myAnswer.findViewById(R.id.question_answer_right);
		TextView tipWrong = (TextView) myAnswer.findViewById(R.id.question_answer_wrong);

		tipRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
		tipWrong.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);

		// Status 0 hides all panels and tips. Statuses 1 and 2 show my answer, the reference
		// answer, the analysis and the notes, and differ only in which tip is visible. Any other
		// value changes nothing beyond the tip text sizes.
		switch (status) {
			case 0 :
				myAnswer.setVisibility(View.GONE);
				analysis.setVisibility(View.GONE);
				answer.setVisibility(View.GONE);
				notesView.setVisibility(View.GONE);
				tipWrong.setVisibility(View.GONE);
				tipRight.setVisibility(View.GONE);
			break;

			case 1 :
				myAnswer.setVisibility(View.VISIBLE);
				analysis.setVisibility(View.VISIBLE);
				answer.setVisibility(View.VISIBLE);
				notesView.setVisibility(View.VISIBLE);
				tipRight.setVisibility(View.VISIBLE);
				tipWrong.setVisibility(View.GONE);
			break;

			case 2 :
				myAnswer.setVisibility(View.VISIBLE);
				analysis.setVisibility(View.VISIBLE);
				answer.setVisibility(View.VISIBLE);
				notesView.setVisibility(View.VISIBLE);
				tipRight.setVisibility(View.GONE);
				tipWrong.setVisibility(View.VISIBLE);
			break;

			default :
			break;
		}

	}

	/**
	 * 回答完毕后，触发震动
	 * 
	 * @param isCorrect
	 */
	private void vibrate(boolean isCorrect) {
		// Skipped in exam mode. The vibrator may be null when setData did not obtain one, and
		// App.vibrate receives it as it is.
		if (!mIsExamMode) {
			App.vibrate(mContext, mVibrator, isCorrect);
		}
	}

	/**
	 * 根据答案的正确性级别，切换层的显示
	 * 
	 * @param isCorrect
	 * @param myAnswer
	 * @param myAnswerLayout
	 * @param answer
	 * @param analysis
	 * @param notesView
	 * @param question
	 */
	private void change(boolean isCorrect, String myAnswer, ViewGroup myAnswerLayout, final ViewGroup answer,
			final ViewGroup analysis, View notesView, final ViewGroup noteContainer, final QuestionView question) {

		// Exam mode leaves the panels untouched, so no feedback is shown while answering.
		if (!mIsExamMode) {
			TextView myAnswerTextView = (TextView) myAnswerLayout.findViewById(R.id.question_answer_myanswer);
			myAnswerTextView.setText(myAnswer);
			if (isCorrect) {
				toggle(myAnswerLayout, answer, analysis, notesView, noteContainer, question, 1);
			} else {
				toggle(myAnswerLayout, answer, analysis, notesView, noteContainer, question, 2);
			}
		}
	}

	/**
	 * Mutates the shared QuestionView: a correct answer earns the full question score and a wrong
	 * one 0.0, and the answer and the time in epoch milliseconds are stored. This part runs in
	 * exam mode too; only persistence through track2 is limited to practice mode with saving
	 * enabled.
	 */
	private void submit(String myAnswer, boolean isCorrect, QuestionView question, Chapter chapter) {
		if (isCorrect) {
			question.setCorrect(QuestionView.RIGHT);
			question.setMyscore(question.getScore());
		} else {
			question.setCorrect(QuestionView.WRONG);
			question.setMyscore(0.0);
		}

		question.setMyanswer(myAnswer);
		question.setMyanswerTime(System.currentTimeMillis());

		if (!mIsExamMode && mIsSavePracticeRecord) {
			mUserDataService.track2(question, chapter);
		}
	}

	private void afterSubmit(boolean isCorrect) {
		if (listener != null) {
			listener.onStatusChange(isCorrect);
		}
	}

	/**
	 * Hides the note list and all tips, then posts a request for the notes of question id. When
	 * logged in, the URL carries the user as a u query value.
	 */
	private void loadFirstPageOfNote(final ViewGroup noteContainer, final long id) {

		final ViewGroup vg = (ViewGroup) noteContainer.findViewById(R.id.note_content_layout);
		final View moreView = noteContainer.findViewById(R.id.note_tips_more);
		final View emptyView = noteContainer.findViewById(R.id.note_tips_empty);
		final View errorView = noteContainer.findViewById(R.id.note_tips_error);
		vg.setVisibility(View.GONE);
		moreView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);

		BaseJsonStringAjaxCallback ajaxCallback = new BaseJsonStringAjaxCallback(mContext) {

			@Override
			protected void businessCallback(String json) {

				// The response is parsed as a paged note list. A non-null page clears and shows
				// the list, then renders its content.
				DataPage<Note2> dataPage = gson.fromJson(json, new TypeToken<DataPage<Note2>>() {
				}.getType());
				if (dataPage != null) {
					List<Note2> notes = dataPage.getPageContent();
					vg.removeAllViews();
					vg.setVisibility(View.VISIBLE);
					onNoteLoaded(vg, moreView, notes, id);
				} else {
					Log.w(TAG, "没有任何笔记数据");
					// A null parse result is treated as having no notes.
					emptyView.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
				}
			}

			@Override
			protected void businessFailCallback(Err error) {
				// Server-reported failures and transport failures both show the error tip instead
				// of the empty tip.
				Log.e(TAG, "获取笔记失败:" + error.getErrmsg());
				emptyView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
			}

			@Override
			protected void failCallback() {
				Log.e(TAG, "获取笔记失败");
				emptyView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
			}

		};
		JSONObject jo = null;
		try {
			jo = new JSONObject();
			// Page index 0 and page size 8 limit the request to the first eight notes.
			jo.put("pageIndex", 0);
			jo.put("pageSize", 8);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String url;
		if (mUser == -1) {
			url = Uri.withAppendedPath(App.API_URI, "note/v2/question/" + id).toString();
		} else {
			url = Uri.withAppendedPath(App.API_URI, "note/v2/question/" + id + "?u=" + mUser).toString();
		}

		AQueryWrapper.post(aQuery, url, jo, ajaxCallback, TokenPersistent.getToken(mContext));
	}

	/**
	 * Adds one row per note. With a null or empty list, nothing is added and the more link stays
	 * hidden.
	 */
	private void onNoteLoaded(final ViewGroup noteContainer, final View moreView, final List<Note2> notes,
			final long questionId) {
		if (notes != null && notes.size() > 0) {

			View convertView;

			for (final Note2 obj : notes) {
				// Inflated with the container only for layout parameters; the row is attached by
				// the addView below.
				convertView = mInflater.inflate(R.layout.item_memopractise2, noteContainer, false);
				final ImageView userHead = (ImageView) convertView.findViewById(R.id.item_practise_node_head);
				final TextView userName = (TextView) convertView.findViewById(R.id.item_practise_node_username);
				final TextView noteContent = (TextView) convertView.findViewById(R.id.item_practise_node_post_content);
				final TextView noteDate = (TextView) convertView.findViewById(R.id.item_practise_node_post_date);
				final TextView noteLikeCount = (TextView) convertView.findViewById(R.id.item_practise_node_like_count);
				final ImageView likeBtn = (ImageView) convertView.findViewById(R.id.item_practise_node_like_button);

				final boolean like = obj.isLike();

				String headImg = obj.getUserHead();
				// Avatars load asynchronously at 40 by 40 and are set when loading completes. A
				// null URL gets the default account icon.
				if (headImg != null) {
					ImageSize targetImageSize = new ImageSize(40, 40);
					ImageLoader.getInstance().loadImage(headImg, targetImageSize, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							userHead.setImageBitmap(loadedImage);
						}
					});
				} else {
					userHead.setImageResource(R.drawable.ic_account_circle2);
				}
				// A blank user name is replaced with a fixed default name.
				userName.setText(TextUtils.isEmpty(obj.getUserName()) ? "美题用户" : obj.getUserName());
				userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
				noteContent.setText(obj.getNoteText());
				noteContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize);
				// The note date is turned into epoch milliseconds with Long.valueOf and then
				// formatted as a date.
				noteDate.setText(DateUtils.showYYYYMMDD(new Date(Long.valueOf(obj.getNoteDate()))));
				noteDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
				noteLikeCount.setText(String.valueOf(obj.getLikeCount()));
				noteLikeCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
				if (like) {
					likeBtn.setImageResource(R.drawable.ic_thumb_up2);
				} else {
					likeBtn.setImageResource(R.drawable.ic_thumb_up_grey2);
				}
				likeBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Login is checked again at click time, while the like handler itself
						// checks the id captured at construction.
						User user = App.getLoginUser(mContext);
						if (user == null || user.getId() == -1) {
							BaseUtils.alert("请先登录");
							return;
						}
						// The count changes on screen right away, before the request, and the like
						// flag is flipped locally whatever the server answers. Only the icon waits
						// for a successful response.
						boolean like = obj.isLike();
						if (!like) {
							obj.setLikeCount(obj.getLikeCount() + 1);
							noteLikeCount.setText(String.valueOf(obj.getLikeCount()));
							if (mNoteLikeChangeListener != null) {
								mNoteLikeChangeListener.like(noteContainer, likeBtn, obj, questionId);
							}
						} else {
							obj.setLikeCount(obj.getLikeCount() - 1);
							noteLikeCount.setText(String.valueOf(obj.getLikeCount()));
							if (mNoteLikeChangeListener != null) {
								mNoteLikeChangeListener.unlike(noteContainer, likeBtn, obj, questionId);
							}
						}
						obj.setLike(!obj.isLike());
						// As click feedback, scales the button from 1.0 to 1.5 about its centre
						// over 300 ms.
						ScaleAnimation anim = new ScaleAnimation(1.0F, 1.5F, 1.0F, 1.5F, Animation.RELATIVE_TO_SELF, 0.5F,
								Animation.RELATIVE_TO_SELF, 0.5F);
						anim.setDuration(300L);
						likeBtn.startAnimation(anim);
					}
				});
				noteContainer.addView(convertView);
			}
			// Shown only when at least one note was rendered. It opens the full notes screen for
			// the question.
			moreView.setVisibility(View.VISIBLE);
			moreView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentMemoPractice = new Intent(mContext, QuestionNoteActivity2.class);
					intentMemoPractice.putExtra("question", questionId);
					mContext.startActivity(intentMemoPractice);
				}
			});

			TextView moreTextView = (TextView) moreView.findViewById(R.id.note_tips_more_textview);// 查看更多
			moreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
		}
	}

	/**
	 * The listener receives whether each submitted answer was correct. Passing null turns
	 * notification off.
	 */
	public void setStatusListener(OnStatusListener l) {
		listener = l;
	}

	/**
	 * Called after each answer has been judged and recorded.
	 */
	public static interface OnStatusListener {
		public void onStatusChange(boolean correct);
	}

	/**
	 * Implemented in the constructor. Each note row passes its container, like button, note and
	 * question id.
	 */
	public static interface NoteLikeChangeListener {
		void like(ViewGroup noteContainer, ImageView likeBtn, Note2 note, long questionId);

		void unlike(ViewGroup noteContainer, ImageView likeBtn, Note2 note, long questionId);
	}

}
