/*
 * Shows the current course's outline as a drill-down list: the top level loads when the screen
 * opens, a tap on a branch reloads the list with that branch's children, and a tap on a leaf opens
 * it in WebViewActivity. All entries are read through one MtService bound to the current course's
 * database.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.model.CourseOutline;
import com.cylefen.meiti.ui.adapter.TipsAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.widget.XListView;

public class TipsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private TipsAdapter adapter;
    private XListView list;
    private MtService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.list_activity);

        this.setHeadTitle("考试指南");

        SQLiteOpenHelper helper = App.getCourseSQLiteOpenHelper(this, App.getCurrentCourse(this).getId());
        this.service = new MtService(helper);
        list = (XListView) this.findViewById(R.id.listview);
        // Pull-to-refresh, load-more and auto-load are all switched off, so the list shows only
        // what setData gives it.
        list.setPullLoadEnable(false);
        list.setPullRefreshEnable(false);
        list.setAutoLoadEnable(false);
        adapter = new TipsAdapter(this);
        list.setAdapter(adapter);
        adapter.setData(service.getCourseOutlineList(App.getCurrentCourse(this).getId()));
        list.setOnItemClickListener(this);
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The clicked position is shifted down by one before indexing the adapter, so a tap at
        // position 1 reads item 0.
        CourseOutline obj = adapter.getItem(position - 1);
        if (obj.isLeaf()) {
            Intent i = new Intent(this, WebViewActivity.class);
            i.putExtra("obj", obj);
            this.startActivity(i);
        } else {
            // Children are looked up by the branch's code and the next level, so a level 1 entry
            // loads level 2 rows, which replace the rows shown now.
            adapter.setData(service.getCourseOutlineList(App
                    .getCurrentCourse(this).getId(), obj.getCode(), obj
                    .getLevel() + 1));
        }
    }

}
