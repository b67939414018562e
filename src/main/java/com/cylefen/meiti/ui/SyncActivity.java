/*
 * Syncs the logged-in user's practice data for the current course with a server, in either
 * direction. onCreate builds the data services and caches the user and course ids, and both
 * transfers later read those ids. The two buttons reach download or upload through onClick.
 * Download posts the ids and hands the returned PracticeData list to UserDataService.merge. Upload
 * turns the local practice records into a JSON array and posts it with an overwrite flag taken
 * from the checkbox. Each transfer opens a progress indicator, and each response callback closes
 * it before showing an alert.
 */
package com.cylefen.meiti.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.vo.PracticeData;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = SyncActivity.class.getSimpleName();

    private Button mSyncDown;
    private Button mSyncUp;
    private CheckBox mClearBeforeUpload;

    private MtService mMtService;

    private UserDataService mUserDataService;

    private long user;
    private long course;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_activity);
        setHeadTitle("数据同步");

        mSyncUp = (Button) findViewById(R.id.sync_up);
        mSyncUp.setOnClickListener(this);

        mSyncDown = (Button) findViewById(R.id.sync_down);
        mSyncDown.setOnClickListener(this);

        mClearBeforeUpload = (CheckBox) findViewById(R.id.sync_up_clear);

        // MtService is opened on the database of the course selected right now, and
        // UserDataService is given the user database together with that MtService.
        mMtService = new MtService(App.getCourseSQLiteOpenHelper(this, App.getCurrentCourse(this).getId()));
        mUserDataService = new UserDataService(App.getUserSQLiteOpenHelper(this), mMtService);

        // The ids are read only once, so a transfer started from this screen keeps using these
        // values even if the current course changes while the screen is open.
        user = App.getLoginUser(this).getId();
        course = App.getCurrentCourse(this).getId();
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
    public void onClick(View v) {

        // Only the two sync buttons register this listener; any other view id falls through the
        // switch and nothing happens.
        switch (v.getId()) {
            case R.id.sync_down: {
                download();
                break;
            }
            case R.id.sync_up: {
                upload();
                break;
            }
        }

    }

    private void download() {
        BaseUtils.processing(this, "数据下载中...", false);
        BaseJsonStringAjaxCallback acb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                BaseUtils.processed();
                // The body is parsed as a JSON array. The TypeToken keeps the generic element
                // type, so Gson builds PracticeData objects instead of generic maps.
                List<PracticeData> practiceDatas = gson.fromJson(json, new TypeToken<ArrayList<PracticeData>>() {
                }.getType());
                // The parsed list is passed to the service with the course id cached in onCreate.
                mUserDataService.merge(course, practiceDatas);
                BaseUtils.alert("数据下载完成");
            }

            @Override
            protected void businessFailCallback(Err error) {
                BaseUtils.processed();
                Log.e(TAG, error.getErrcode() + ":" + error.getErrmsg());
                BaseUtils.alert(error.getErrmsg());
            }

            @Override
            protected void failCallback() {
                BaseUtils.processed();
                Log.e(TAG, "服务器错误");
                BaseUtils.alert(getString(R.string.error_system));
            }
        };
        try {
            JSONObject params = new JSONObject();
            params.put("user", user);
            params.put("course", course);
            // The stored token is sent with the request. The result arrives later in one of the
            // callbacks of acb.
            AQueryWrapper.post(aQuery, Constant.API.SYNC_DOWNLOAD, params, acb, TokenPersistent.getToken(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void upload() {
        BaseUtils.processing(this, "数据上传中...", false);
        BaseJsonStringAjaxCallback acb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                BaseUtils.processed();
                // The reply is a JSON object, and its keys decide which alert appears. The checks
                // run in order: errcode, then save_record_error, then result. So a reply like
                // {"result":1,"save_record_error":"x"} still reports failure. A reply with none of
                // these keys also reports failure.
                HashMap<String, Object> result = gson.fromJson(json, HashMap.class);
                if (result.containsKey("errcode")) {
                    BaseUtils.alert("数据上传失败");
                    Log.e(TAG, "" + result.get("errmsg"));
                } else if (result.containsKey("save_record_error")) {
                    BaseUtils.alert("数据上传失败");
                } else if (result.containsKey("result")) {
                    BaseUtils.alert("数据上传完成");
                } else {
                    BaseUtils.alert("数据上传失败");
                }
            }

            @Override
            protected void businessFailCallback(Err error) {
                BaseUtils.processed();
                Log.e(TAG, error.getErrcode() + ":" + error.getErrmsg());
                BaseUtils.alert(error.getErrmsg());
            }

            @Override
            protected void failCallback() {
                BaseUtils.processed();
                Log.e(TAG, "服务器错误");
                BaseUtils.alert(getString(R.string.error_system));
            }
        };
        try {
            Collection<PracticeData> practiceDatas = mUserDataService.getPracticeData(course);
            // With a null or empty collection no request is sent. No callback will run in that
            // case, so the progress indicator has to be closed here.
            if (practiceDatas != null && practiceDatas.size() != 0) {
                JSONArray array = new JSONArray();
                for (PracticeData data : practiceDatas) {
                    JSONObject one = new JSONObject();
                    // Each record becomes an object with seven keys. The server reads these key
                    // names, so renaming any of them changes the uploaded payload.
                    one.put("question", data.getQuestion());
                    one.put("favorite", data.getFavorite());
                    one.put("correct", data.getCorrect());
                    one.put("wrongTimes", data.getWrongTimes());
                    one.put("myAnswers", data.getMyAnswers());
                    one.put("myScore", data.getMyScore());
                    one.put("myAnswerTime", data.getMyAnswerTime());
                    array.put(one);
                }
                JSONObject params = new JSONObject();
                params.put("user", user);
                params.put("course", course);
                // A checked box is sent as 1 and an unchecked box as 0.
                params.put("overwrite", mClearBeforeUpload.isChecked() ? 1 : 0);
                params.put("data", array);
                AQueryWrapper.post(aQuery, Constant.API.SYNC_UPLOAD, params, acb, TokenPersistent.getToken(this));
            } else {
                BaseUtils.processed();
                BaseUtils.alert("没有可上传的数据");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
