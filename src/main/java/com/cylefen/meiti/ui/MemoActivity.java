/*
 * Lists eight spaced-review windows, with the number of questions the service counts in each for
 * the current course, following the schedule in the class comment. onCreate fixes eight cut-off
 * instants relative to the moment the screen opens and builds a UserDataService over the user
 * database and the current course database. init then queries one count per window between
 * consecutive cut-offs. Tapping a row with a nonzero count opens MemoDetailActivity with the same
 * two bounds as "from" and "to" extras. The cut-offs are computed once, so the windows stay fixed
 * while the screen is open.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.model.vo.Memo;
import com.cylefen.meiti.ui.adapter.MemoAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.widget.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 艾宾浩斯记忆法：
 *  1>周期一：道题目出现后的5分钟！
 *  2>周期二：道题目出现后的30分钟！
 *  3>周期三：道题目出现后的12小时！
 *  4>周期四: 道题目出现后的1天!
 *  5>周期五：道题目出现后的2天！
 *  6>周期六：道题目出现后的4天！(推荐)
 *  7>周期七：道题目出现后的7天！
 *  8>周期八：道题目出现后的15天！
 */
public class MemoActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    /**
     * Pull-to-refresh, load-more and auto-load are all switched off below, so the list shows only
     * the eight rows built by init.
     */
    private XListView list;
    private MemoAdapter adapter;

    /**
     * Cut-off instants, each set to now minus one schedule interval: t1 5 minutes, t2 30 minutes,
     * t3 12 hours, t4 1 day, t5 2 days, t6 4 days, t7 7 days, t8 15 days back. Window n lies
     * between tn and the next older cut-off.
     */
    private Calendar t1;
    private Calendar t2;
    private Calendar t3;
    private Calendar t4;
    private Calendar t5;
    private Calendar t6;
    private Calendar t7;
    private Calendar t8;

    private UserDataService mUserDataService;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_activity);

        setHeadTitle("科学记忆");

        list = (XListView) findViewById(R.id.listview);
        list.setPullLoadEnable(false);
        list.setPullRefreshEnable(false);
        list.setAutoLoadEnable(false);
        adapter = new MemoAdapter(this);
        list.setAdapter(adapter);

        t1 = Calendar.getInstance();
        t1.add(Calendar.MINUTE, -5);

        t2 = Calendar.getInstance();
        t2.add(Calendar.MINUTE, -30);

        t3 = Calendar.getInstance();
        t3.add(Calendar.HOUR_OF_DAY, -12);

        t4 = Calendar.getInstance();
        t4.add(Calendar.DAY_OF_MONTH, -1);

        t5 = Calendar.getInstance();
        t5.add(Calendar.DAY_OF_MONTH, -2);

        t6 = Calendar.getInstance();
        t6.add(Calendar.DAY_OF_MONTH, -4);

        t7 = Calendar.getInstance();
        t7.add(Calendar.DAY_OF_MONTH, -7);

        t8 = Calendar.getInstance();
        t8.add(Calendar.DAY_OF_MONTH, -15);

        Course course = App.getCurrentCourse(this);

        // The service needs both the user database and a course database, and the course helper is
        // chosen by the current course id.
        mUserDataService = new UserDataService(App.getUserSQLiteOpenHelper(this),
                new MtService(App.getCourseSQLiteOpenHelper(this, course.getId())));

        init();

        list.setRefreshTime(getTime());

        list.setOnItemClickListener(this);
    }

    /**
     * Row n counts between tn (newer) and t(n+1) (older), passing the newer bound first; row eight
     * passes -1 in place of an older bound. Example: on a screen opened at 12:00, row one covers
     * 11:30 to 11:55 and row two covers 00:00 to 11:30.
     */
    private void init() {
        List<Memo> datas = new ArrayList<>();
        Memo memo = new Memo();
        long course = App.getCurrentCourse(this).getId();
        memo.setTitle("第一个科学记忆周期");
        memo.setCount(String.valueOf(mUserDataService.loadMomoCount(course, t1.getTimeInMillis(), t2.getTimeInMillis())));
        Memo memo2 = new Memo();
        memo2.setTitle("第二个科学记忆周期");
        memo2.setCount(String.valueOf(mUserDataService.loadMomoCount(course, t2.getTimeInMillis(), t3.getTimeInMillis())));
        Memo memo3 = new Memo();
        memo3.setTitle("第三个科学记忆周期");
        memo3.setCount(String.valueOf(mUserDataService.loadMomoCount(course, t3.getTimeInMillis(), t4.getTimeInMillis())));
        Memo memo4 = new Memo();
        memo4.setTitle("第四个科学记忆周期");
        memo4.setCount(String.valueOf(mUserDataService.loadMomoCount(course, t4.getTimeInMillis(), t5.getTimeInMillis())));
        Memo memo5 = new Memo();
        memo5.setTitle("第五个科学记忆周期");
        memo5.setCount(String.valueOf(mUserDataService.loadMomoCount(course, t5.getTimeInMillis(), t6.getTimeInMillis())));
        Memo memo6 = new Memo();
        memo6.setTitle("第六个科学记忆周期");
        memo6.setCount(String.valueOf(mUserDataService.loadMomoCount(course, t6.getTimeInMillis(), t7.getTimeInMillis())));
        Memo memo7 = new Memo();
        memo7.setTitle("第七个科学记忆周期");
        memo7.setCount(String.valueOf(mUserDataService.loadMomoCount(course, t7.getTimeInMillis(), t8.getTimeInMillis())));
        Memo memo8 = new Memo();
        memo8.setTitle("第八个科学记忆周期");
        memo8.setCount(String.valueOf(mUserDataService.loadMomoCount(course, t8.getTimeInMillis(), -1)));
        // Rows are added in schedule order, which onItemClick relies on when it maps a row index
        // back to its bounds.
        datas.add(memo);
        datas.add(memo2);
        datas.add(memo3);
        datas.add(memo4);
        datas.add(memo5);
        datas.add(memo6);
        datas.add(memo7);
        datas.add(memo8);
        adapter.setData(datas);
    }

    /**
     * The action button shows only its help text on a transparent background, and its dialog
     * restates the schedule.
     */
    @Override
    protected int getActionBtnResId() {
        return R.drawable.md_transparent;
    }

    @Override
    protected String getActionBtnText() {
        return "帮助";
    }

    @Override
    protected View.OnClickListener getActionBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(MemoActivity.this)
                        .title("帮助")
                        .content("需要记忆的试题为收藏试题;\n艾宾浩斯记忆法分为八个记忆周期;\n第一个记忆周期：5分钟后\n第二个记忆周期：30分钟后\n第三个记忆周期：12小时后\n第四个记忆周期：1天后\n第五个记忆周期：2天后\n第六个记忆周期：4天后（推荐）\n第七个记忆周期：7天后\n第八个记忆周期：15天后\n")
                        .show();
            }
        };
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions run one ahead of adapter rows here, so position - 1 is the row index.
        // Rows with an empty or "0" count only raise the no-questions alert.
        if (!TextUtils.isEmpty(adapter.getItem(position - 1).getCount()) && !"0".equals(adapter.getItem(position - 1).getCount())) {
            Intent i = new Intent(this, MemoDetailActivity.class);
            long to;
            long from;
            // Each case repeats init's bounds: "from" is the newer cut-off and "to" the older one.
            // For example, row 0 sends from = t1 and to = t2, and row 7 sends to = -1 as init did.
            switch (position - 1) {
                case 0:
                    to = t2.getTimeInMillis();
                    from = t1.getTimeInMillis();
                    break;
                case 1:
                    to = t3.getTimeInMillis();
                    from = t2.getTimeInMillis();
                    break;
                case 2:
                    to = t4.getTimeInMillis();
                    from = t3.getTimeInMillis();
                    break;
                case 3:
                    to = t5.getTimeInMillis();
                    from = t4.getTimeInMillis();
                    break;
                case 4:
                    to = t6.getTimeInMillis();
                    from = t5.getTimeInMillis();
                    break;
                case 5:
                    to = t7.getTimeInMillis();
                    from = t6.getTimeInMillis();
                    break;
                case 6:
                    to = t8.getTimeInMillis();
                    from = t7.getTimeInMillis();
                    break;
                case 7:
                    to = -1;
                    from = t8.getTimeInMillis();
                    break;
                default:
                    to = -1;
                    from = -1;
                    break;
            }
            // Only the default branch sets both bounds to -1, so this check catches an index
            // outside the eight rows.
            if (to == -1 && from == -1) {
                BaseUtils.alert("没有题目哟！");
                return;
            }
            i.putExtra("from", from);
            i.putExtra("to", to);
            startActivity(i);
        } else {
            BaseUtils.alert("没有题目哟!");
        }
    }
}
