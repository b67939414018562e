/*
 * Shows a list of Question objects as pages in a ViewPager, with one view built ahead of time for
 * each question. init, add and remove keep mItems and the base class's views aligned by index.
 * instantiateView fills a page with text only. When the pager asks for a page, instantiateItem
 * attaches the existing view, lists the course's image files once and redraws the title, options
 * and analysis. Any text with image placeholders is turned into image HTML on a background
 * AsyncTask and then set on the UI thread.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.model.Question;
import com.cylefen.meiti.util.QuestionParser;
import com.cylefen.meiti.util.QuestionType;
import com.cylefen.meiti.widget.MyImageGetter;
import com.cylefen.meiti.widget.MyMovementMethod;
import com.cylefen.meiti.widget.MyTagHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages are built up front, so a page must already exist through init or add before the pager asks
 * for its position.
 */
public class QuestionViewPagerAdapter extends QuestionPagerAdapter<Question> {
    private static final String TAG = QuestionViewPagerAdapter.class.getSimpleName();

    /**
     * Holds the same list object that was passed to init, not a copy; each position matches a view
     * index.
     */
    private List<Question> mItems;
    /**
     * Filled from the course of the first question instantiated, then shared by every page when
     * placeholders are resolved.
     */
    private File[] mCourseImageFiles;

    private MyImageGetter imageGetter;
    private MyTagHandler imgTagHandler;

    public QuestionViewPagerAdapter(Context context) {
        super(context, 0, LayoutInflater.from(context));
        imageGetter = new MyImageGetter(context, null);
        imgTagHandler = new MyTagHandler(context);
    }

    /**
     * Reuses the view built earlier for this position instead of inflating a new one, and renders
     * its text again every time it is attached.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ((ViewPager) container).addView(mViews.get(position));

        Question questionView = mItems.get(position);

        long question = questionView.getId();
        long course = questionView.getCourse();
        String aTitle = questionView.getTitle();
        String anOptions = questionView.getQuestion();
        String aDescription = questionView.getDescription();
        // Only the analysis is prefixed and escaped here; the title and options reach loadImage
        // unescaped.
        aDescription = QuestionParser.escape(mAnalysisTemple + (TextUtils.isEmpty(aDescription) ? "暂无解析" : aDescription));

        // 获取课程的所有图片文件
        if (mCourseImageFiles == null) {
            File dir = new File(App.geTempFileDir().getAbsolutePath(), course + "/images/");
            // listFiles returns null when the directory is missing or cannot be read, so the null
            // check above retries the listing on the next call.
            mCourseImageFiles = dir.listFiles();
        }

        loadImage(position, course, question, aTitle, anOptions, aDescription);

        return mViews.get(position);
    }

    /**
     * Only detaches the view from the pager; mViews still holds it, so instantiateItem can attach
     * it again later.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Builds every page at once, in list order, inserting the view for item i at index i.
     */
    public void init(List<Question> items) {
        mItems = items;
        final int len = items.size();
        for (int i = 0; i < len; i++) {
            addView(instantiateView(items.get(i), i), i);
        }
    }

    public Question getItem(int position) {
        return (mItems != null && mItems.size() > 0) ? mItems.get(position) : null;
    }

    public void add(Question question) {
        // The new question goes at the end: with three items it gets index 3, and on the first
        // call the list is created and the index stays 0.
        int index = 0;
        if (mItems != null) {
            index = mItems.size();
        } else {
            mItems = new ArrayList<Question>();
        }

        mItems.add(question);
        addView(instantiateView(question, index), index);
    }

    public void remove(int position) {
        // Removes the item and its view at the same index so the two stay aligned; a position at
        // or beyond the size is ignored.
        if (mItems != null && position < mItems.size()) {
            mItems.remove(position);
            removeView(position);
        }
    }

    /**
     * Builds a page with text only; loadImage adds the images later, when the page is attached.
     */
    public View instantiateView(Question question, int position) {
        View view = mInflater.inflate(R.layout.vm_question_view_list_item, null);

        TextView questionIndex = (TextView) view.findViewById(R.id.question_index);
        TextView questionType = (TextView) view.findViewById(R.id.question_type);
        TextView questionTitle = (TextView) view.findViewById(R.id.question_title);
        TextView questionOptions = (TextView) view.findViewById(R.id.question_options);
        TextView questionAnswer = (TextView) view.findViewById(R.id.question_answer);
        TextView questionAnalysis = (TextView) view.findViewById(R.id.question_analysis);

        long course = question.getCourse();
        long id = question.getId();

        int type = question.getType();
        String myType = question.getMytype();
        String title = question.getTitle();
        title = QuestionParser.escape(title);
        String options = question.getQuestion();
        options = QuestionParser.escape(options);
        String answer = question.getAnswer();
        String description = question.getDescription();
        if (TextUtils.isEmpty(description)) {
            description = mAnalysisTemple + "暂无解析";
        } else {
            description = mAnalysisTemple + description;
        }
        description = QuestionParser.escape(description);

        // The counter is one-based: position 0 is formatted into the template as 1.
        questionIndex.setText(MessageFormat.format(mCounterTemplate, position + 1));
        // A custom type label takes priority; otherwise the label is looked up from the numeric
        // type.
        if (TextUtils.isEmpty(myType)) {
            myType = QuestionType.getQuestionTypeText(mContext, type);
        }
        questionType.setText(myType);
        questionTitle.setText(Html.fromHtml(title));
        questionOptions.setText(Html.fromHtml(options));
        questionAnalysis.setText(Html.fromHtml(description));
        // The answer is escaped but set as plain text, not parsed as HTML.
        questionAnswer.setText(QuestionParser.escape(answer));

        return view;
    }

    /**
     * Converts line breaks first. If no part contains an image placeholder, the text is rendered
     * right away; otherwise all three strings go to a background task.
     */
    private void loadImage(int position, final long course, final long question, String aTitle, String anOptions, String aDescription) {
        View view = getCurrentView(position);

        final TextView titleTextView = (TextView) view.findViewById(R.id.question_title);
        final TextView optionsTextView = (TextView) view.findViewById(R.id.question_options);
        final TextView analysisTextView = (TextView) view.findViewById(R.id.question_analysis);

        String title = QuestionParser.parse2Br(aTitle);
        String options = QuestionParser.parse2Br(anOptions);
        String description = QuestionParser.parse2Br(aDescription);

        // Checking the joined string takes one call to decide whether a task is needed at all; the
        // task then checks each part separately.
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
                    // Index 0 holds the title, 1 the options and 2 the analysis, and onPostExecute
                    // reads them in that order.
                    Spanned[] spanneds = new Spanned[3];

                    String title = params[0];
                    String options = params[1];
                    String description = params[2];

                    if (QuestionParser.hasImagePlaceHolder(title)) {
                        title = QuestionParser.parse2Img(title, course, question, 0, mCourseImageFiles);
                        spanneds[0] = Html.fromHtml(title, imageGetter, imgTagHandler);
                    } else {
                        spanneds[0] = Html.fromHtml(title);
                    }

                    if (QuestionParser.hasImagePlaceHolder(options)) {
                        options = QuestionParser.parse2Img(options, course, question, 0, mCourseImageFiles);
                        spanneds[1] = Html.fromHtml(options, imageGetter, imgTagHandler);
                    } else {
                        spanneds[1] = Html.fromHtml(options);
                    }

                    if (QuestionParser.hasImagePlaceHolder(description)) {
                        // The analysis passes 1 to parse2Img, where the title and options pass 0.
                        description = QuestionParser.parse2Img(description, course, question, 1, mCourseImageFiles);
                        spanneds[2] = Html.fromHtml(description, imageGetter, imgTagHandler);
                    } else {
                        spanneds[2] = Html.fromHtml(description);
                    }

                    return spanneds;
                }

                @Override
                protected void onPostExecute(Spanned[] spanneds) {
                    titleTextView.setText(spanneds[0]);
                    // The custom movement method is set only on this background path; the
                    // synchronous path leaves the views' defaults in place.
                    titleTextView.setMovementMethod(MyMovementMethod.getInstance());
                    optionsTextView.setText(spanneds[1]);
                    optionsTextView.setMovementMethod(MyMovementMethod.getInstance());
                    analysisTextView.setText(spanneds[2]);
                    analysisTextView.setMovementMethod(MyMovementMethod.getInstance());
                }
            }.execute(title, options, description);
        }
    }
}
