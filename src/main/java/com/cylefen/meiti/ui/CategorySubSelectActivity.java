/*
 * Shows the subcategories of the category whose id arrives in the "category" intent extra, loaded
 * by a GET to the API and handed to the list adapter. Tapping a row opens CourseSelectActivity
 * with both the parent category id and the tapped subcategory id. onCreate builds the list, shows
 * a loading indicator and then issues the request, and each of the three callback branches
 * dismisses that indicator.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Category;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.adapter.CategorySubSelectAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CategorySubSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = CategorySubSelectActivity.class.getSimpleName();
    private ListView mCategoryListView;
    private CategorySubSelectAdapter mCategoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_select_category_sub_activity);
        setHeadTitle(R.string.category_sub_select_title);
        mCategoryListView = (ListView) findViewById(R.id.list);
        mCategoryAdapter = new CategorySubSelectAdapter(this);
        mCategoryListView.setAdapter(mCategoryAdapter);
        mCategoryListView.setOnItemClickListener(this);

        // A missing extra yields -1, which is still placed in the path, giving a URL ending in
        // "category/-1".
        long category = getIntent().getLongExtra("category", -1);
        String url = Uri.withAppendedPath(App.API_URI,"category/" + String.valueOf(category)).toString();
        // The indicator is closed by processed() in the success, business-error and
        // transport-failure callbacks alike, so no outcome leaves it on screen.
        BaseUtils.processing(this, R.string.loading, false);
        AQueryWrapper.get(aQuery, url, new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String jsonResponse) {
                BaseUtils.processed();
                // The TypeToken keeps the generic element type, so Gson builds Category objects
                // instead of untyped maps.
                Type type = new TypeToken<ArrayList<Category>>(){}.getType();
                List<Category>categories = gson.fromJson(jsonResponse, type);
                mCategoryAdapter.setData(categories);

            }

            @Override
            protected void businessFailCallback(Err error) {
                BaseUtils.processed();
                BaseUtils.alert(error.getErrmsg());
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent id is read again from the launching intent rather than kept in a field, with
        // the same -1 default.
        long category = getIntent().getLongExtra("category", -1);
        Intent intent = new Intent(this, CourseSelectActivity.class);
        // The position indexes the adapter's data, so the row's Category comes from what setData
        // received.
        Category subCategory = (Category) parent.getAdapter().getItem(position);
        intent.putExtra("category", category);
        intent.putExtra("subcategory", subCategory.getId());
        startActivity(intent);
    }
}
