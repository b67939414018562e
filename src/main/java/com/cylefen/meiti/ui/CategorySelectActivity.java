/*
 * Loads the category list from the server and shows it in a list, then opens the sub-category
 * screen for whichever row is tapped. onCreate attaches the adapter before the request starts, so
 * the list is empty until the response fills it. A progress indicator is shown before the GET
 * request, and each of the three callbacks dismisses it: success parses the JSON array into
 * Category objects for the adapter, a business error also shows the server message, and a plain
 * failure only dismisses it. A tap passes the chosen category's id to CategorySubSelectActivity
 * under the extra key "category".
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Category;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.adapter.CategorySelectAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CategorySelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = CategorySelectActivity.class.getSimpleName();

    private ListView mCategoryListView;
    private CategorySelectAdapter mCategoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_select_category_activity);
        setHeadTitle(R.string.category_select_title );

        mCategoryListView = (ListView) findViewById(R.id.list);
        mCategoryAdapter = new CategorySelectAdapter(this);
        mCategoryListView.setAdapter(mCategoryAdapter);
        mCategoryListView.setOnItemClickListener(this);

        // Shown before the request goes out; every callback below calls processed(), so the
        // indicator is dismissed on every outcome.
        BaseUtils.processing(this, R.string.loading, false);
        AQueryWrapper.get(aQuery, Constant.API.CATEGORY, new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                BaseUtils.processed();

                // A TypeToken keeps the generic element type at runtime, so Gson builds Category
                // objects rather than untyped maps.
                List<Category> categories = gson.fromJson(json, new TypeToken<ArrayList<Category>>(){}.getType());
                mCategoryAdapter.setData(categories);
            }

            @Override
            protected void businessFailCallback(Err err) {
                BaseUtils.processed();
                BaseUtils.alert(err.getErrmsg());
            }

            @Override
            protected void failCallback() {
                BaseUtils.processed();
            }
        }, TokenPersistent.getToken(this));
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected int getActionBtnResId() {
        return R.drawable.md_transparent;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(this, CategorySubSelectActivity.class);
        // The row's item comes from the adapter and is cast to Category; only its id is passed on,
        // under the "category" key.
        intent.putExtra("category", ((Category)adapterView.getAdapter().getItem(position)).getId());

        startActivity(intent);
    }

}
