/*
 * Collects the remaining sign-up details (mobile pre-filled from the launching intent, nickname,
 * and the password entered twice) plus an optional head image, then posts them to the sign-up API.
 * The head image flows from a choice dialog through a storage-and-camera permission check into
 * TakePhoto capture or gallery pick with a 1:1 crop. takeSuccess then shows the image and uploads
 * it with OkHttp, and the returned URL is stored in mHeadImgUrl. Registration reads that field at
 * click time, so an upload that has not finished yet is not included. On success the user is
 * saved, the current course removed, other activities finished and MainActivity opened.
 */
package com.cylefen.meiti.ui.signup;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cylefen.meiti.App;
import com.cylefen.meiti.AppManager;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.UploadResult;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.MainActivity;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.StringUtils;
import com.google.gson.Gson;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 完善注册信息Activity
 */
public class SignupMoreActivity extends BaseActivity implements
        EasyPermissions.PermissionCallbacks, TakePhoto.TakeResultListener {

    private static final String TAG = SignupMoreActivity.class.getSimpleName();
    /**
     * Both permissions are checked and requested together, so if either one is missing, both are
     * requested again.
     */
    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // 写入文件权限
            Manifest.permission.CAMERA // 照相权限
    };
    /**
     * Created lazily by getTakePhoto. The activity forwards onCreate, onSaveInstanceState and
     * onActivityResult to it so it can deliver takeSuccess, takeFail or takeCancel.
     */
    private TakePhoto takePhoto; // 拍照或从相册取得照片

    /**
     * Filled only by prepare from App's temp-file helpers, so it stays null until prepare has run.
     */
    private File mHeadImageFile; // 头像本地存储路径
    private Uri mHeadImageFileUri; // 头像文件URI

    private EditText mMobileEditText; // 手机号
    private EditText mNicknameEditText; // 昵称
    private EditText mPwdEditText; // 密码
    private EditText mConPwdEditText; // 确认密码
    private View mUploadHeadLayout; // 头像上传块
    private View mRegisterButton; // 注册按钮

    // 下面这个值是照相机权限验证成功后自动调用拍照(0)还是选择图片(1)
    private int mPhotoChooseType = 0;

    /**
     * Volatile because it is written on OkHttp's callback thread in upload and read on the UI
     * thread when the register button is clicked. It keeps its initial value until an upload
     * succeeds.
     */
    private volatile String mHeadImgUrl = ""; // 头像URL

    /**
     * One client is shared by every head image upload from this screen.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calling getTakePhoto here creates the TakePhotoImpl and hands it the saved bundle before
        // super.onCreate, ahead of any later callback that uses it.
        getTakePhoto().onCreate(savedInstanceState); // create(*此行代码不要移动位置*)

        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_more_activity);
        setHeadTitle(R.string.signup_more_title);

        mUploadHeadLayout = findViewById(R.id.signup_head_upload_layout);
        mMobileEditText = (EditText) findViewById(R.id.signup_mobile);
        mNicknameEditText = (EditText) findViewById(R.id.signup_nickname);
        mPwdEditText = (EditText) findViewById(R.id.signup_pwd);
        mConPwdEditText = (EditText) findViewById(R.id.signup_confirm_pwd);
        mRegisterButton = findViewById(R.id.signup_register_btn);

        // Both views route to this activity's onClick, which first passes the click to
        // BaseActivity's handler through super.onClick.
        mRegisterButton.setOnClickListener(this);
        mUploadHeadLayout.setOnClickListener(this);

        String mobile = getIntent().getStringExtra("mobile");
        mMobileEditText.setText(mobile);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v == mRegisterButton) { // 点击注册按钮
            String mobile = mMobileEditText.getText().toString().trim();
            String nickName = mNicknameEditText.getText().toString().trim();
            String pwd = mPwdEditText.getText().toString();
            String pwdConfirm = mConPwdEditText.getText().toString();

            // An empty mobile skips every check and shows no alert, so the click does nothing.
            // Mobile and nickname are trimmed, but the passwords are not, so leading or trailing
            // spaces count.
            if(!StringUtils.isEmpty(mobile)) {
                if(StringUtils.isEmpty(nickName)) {
                    // 请填写昵称
                    BaseUtils.alert(getString(R.string.signup_more_require_nickname));
                } else if(StringUtils.isEmpty(pwd)) {
                    // 请填写密码
                    BaseUtils.alert(getString(R.string.signup_more_require_pwd));
                } else if(StringUtils.isEmpty(pwdConfirm)) {
                    // 请确认密码
                    BaseUtils.alert(getString(R.string.signup_more_require_pwd_confirm));
                } else if(!pwdConfirm.equals(pwd)) {
                    // 两次填写的密码不一致
                    BaseUtils.alert(getString(R.string.signup_more_not_equal_two_pwd));
                } else {
                    // Sends whatever head URL the last finished upload stored, even if a newer
                    // upload is still running.
                    register(mobile, nickName, pwd, mHeadImgUrl);
                }
            }

        } else if(v == mUploadHeadLayout) { // 上传个人头像
            // 提示使用照相或选取照片上传
            final MaterialDialog dialog = new MaterialDialog.Builder(SignupMoreActivity.this)
                    .customView(R.layout.dialog_photo_choose, true).build();
            View customView = dialog.getCustomView();
            // The dialog is shown only when its custom view could be obtained.
            if(customView != null) {
                customView.findViewById(R.id.btn_capture).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        // Records choice 0 (capture) so onPermissionsGranted can resume capture
                        // after the system prompt; request code 1 is not checked later.
                        if(!EasyPermissions.hasPermissions(SignupMoreActivity.this, PERMISSIONS)) {
                            mPhotoChooseType = 0;
                            EasyPermissions.requestPermissions(SignupMoreActivity.this,
                                    "we need external storage and camera permission",
                                    1, PERMISSIONS);
                            return;
                        }

                        // prepare must run first because takePhoto reads mHeadImageFileUri, which
                        // prepare sets.
                        prepare();
                        takePhoto();
                    }
                });
                customView.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if(!EasyPermissions.hasPermissions(SignupMoreActivity.this, PERMISSIONS)) {
                            // Records choice 1 (gallery) for the same resume path after permission
                            // is granted.
                            mPhotoChooseType = 1;
                            EasyPermissions.requestPermissions(SignupMoreActivity.this,
                                    "we need external storage and camera permission",
                                    1, PERMISSIONS);
                            return;
                        }
                        prepare();
                        choosePhoto();
                    }
                });
                customView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets TakePhoto save its pending state so a recreated activity can still receive the
        // result.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passing the result to TakePhoto is what triggers takeSuccess, takeFail or takeCancel.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void takeSuccess(TResult result) {
        Log.i(TAG, "takeSuccess：" + result.getImage().getOriginalPath());
        prepare(); // 页面可能已被系统重建, mHeadImageFile 需重新取得
        ImageView mHeadImageView = (ImageView) findViewById(R.id.wechat_head);
        // The preview shows the cropped local file from prepare, not the original path that was
        // logged above.
        mHeadImageView.setImageURI(Uri.fromFile(mHeadImageFile));
        // The upload starts as soon as the preview is set, with no confirmation step.
        upload();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        Log.i(TAG, "takeFail:" + msg);
    }

    @Override
    public void takeCancel() {
        Log.i(TAG, getResources().getString(R.string.msg_operation_canceled));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 照相机权限验证成功后，自动调用照相或选择图片功能
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // The request code is ignored; the action comes only from the mPhotoChooseType value set
        // before the request.
        prepare();
        if(mPhotoChooseType == 0) {
            takePhoto();
        } else {
            choosePhoto();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // A denial only shows an alert, and the choice dialog must be opened again to retry.
        BaseUtils.alert("未得到授权，无法继续上传图片");// TODO 多语言
    }

    // ==========================================上传相关方法==========================================
    private TakePhoto getTakePhoto() {
        // Lazy creation means the first caller, normally onCreate, builds the instance and every
        // later caller reuses it.
        if (takePhoto == null) {
            takePhoto = new TakePhotoImpl(this, this);
        }
        return takePhoto;
    }

    /**
     * 上传前准备
     */
    private void prepare() {
        // The temp directory is set up before the head image file and its URI are fetched from
        // App.
        App.setTempFileDir();
        mHeadImageFile = App.getHeadImgTmpFile();
        mHeadImageFileUri = App.getHeadImgTmpFileUri(this);
        Log.d(TAG, mHeadImageFile.getAbsolutePath());
    }

    private void takePhoto() {
        // 使用自定义裁剪
        CropOptions cropOptions = new CropOptions.Builder()
                .setAspectX(1).setAspectY(1) // 裁切比率：1:1
                .setWithOwnCrop(true).create();
        // Capture writes into the URI from App.getHeadImgTmpFileUri.
        Uri imageUri = mHeadImageFileUri;
        TakePhoto takePhoto = getTakePhoto();
        takePhoto.onPickFromCaptureWithCrop(imageUri, cropOptions);
    }

    private void choosePhoto() {
        // 使用自定义裁剪
        CropOptions cropOptions = new CropOptions.Builder()
                .setAspectX(1).setAspectY(1) // 裁切比率：1:1
                .setWithOwnCrop(true).create();
        // The gallery pick builds a file URI directly from App.getHeadImgTmpFile instead of using
        // mHeadImageFileUri.
        Uri imageUri = Uri.fromFile(App.getHeadImgTmpFile());
        TakePhoto takePhoto = getTakePhoto();
        takePhoto.onPickFromGalleryWithCrop(imageUri, cropOptions);
    }

    private void upload() {
        // 执行上传
        String fileName = mHeadImageFile.getName();

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("title", "avatar")
                .addFormDataPart("file", fileName,
                        RequestBody.create(MediaType.parse("image/*"), mHeadImageFile))
                .build();
        Request request = new Request.Builder()
                .url(Constant.API.HEAD_UPLOAD_URL)
                .post(requestBody)
                .build();

        try {
            Call call = client.newCall(request);
            // enqueue runs the request off the UI thread, so the callbacks below only log or set
            // mHeadImgUrl and never touch views.
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "文件上传失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx response is closed without reading its body and leaves mHeadImgUrl
                    // unchanged.
                    if(!response.isSuccessful()) {
                        Log.e(TAG, "文件上传失败");
                        response.close();
                    } else {
                        ResponseBody body = response.body();
                        if(body == null) {
                            Log.e(TAG, "文件上传失败");
                        } else {
                            // Reads the whole body into a string once, so the same text can be
                            // parsed twice.
                            String json = body.string();
                            Err err = null;
                            try {
                                // If parsing throws, err stays null and the code falls through to
                                // the success branch.
                                err = gson.fromJson(json, Err.class);
                            } catch (Exception e) {
                                Log.e(TAG, "an error raised when convert json to Err object. json : " + json);
                            }
                            // An errcode of -1 is treated as success. For example, errcode 0 logs
                            // a failure, while errcode -1 or a null err parses the JSON as
                            // UploadResult and stores its URL.
                            if(err != null && err.getErrcode() != -1) {
                                Log.e(TAG, "文件上传失败");
                            } else {
                                UploadResult uploadResult = gson.fromJson(json, UploadResult.class);
                                mHeadImgUrl = uploadResult.getUrl();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "文件上传失败" + e.getMessage());
        }
    }

    // ==========================================注册相关方法==========================================

    /**
     * 注册
     */
    private void register(String mobile, String nickName, String pwd, String head) {
        // The processing indicator is cleared by BaseUtils.processed on each of the three callback
        // paths below.
        BaseUtils.processing(this, R.string.registering, true);
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {

            @Override
            protected void businessCallback(String json) {
                BaseUtils.processed();
                // The response JSON is mapped straight to User and saved as the logged-in user
                // before moving on.
                User user = gson.fromJson(json, User.class);

                App.saveLoginUser(SignupMoreActivity.this, user);
                // Clears any course stored from a previous session, so the new account starts
                // without one.
                App.removeCurrentCourse(SignupMoreActivity.this);
                goMainActivityAfterFinishOthers();
            }

            @Override
            protected void businessFailCallback(Err err) {
                Log.e(TAG, err.getErrmsg());
                BaseUtils.processed();
                // Shows the localized failure text followed by the server's errmsg for 1000.
                BaseUtils.alert(SignupMoreActivity.this.getString(R.string.signup_more_tips_signup_failed)
                        + " " + err.getErrmsg(), 1000);
            }

            @Override
            protected void failCallback() {
                // Clears the indicator only; no message is shown for this failure path.
                BaseUtils.processed();
            }
        };
        JSONObject jo = new JSONObject();
        // org.json putOpt adds a pair only when both key and value are non-null, so a null head
        // would be left out of the body.
        try {
            jo.putOpt("mobile", mobile);
            jo.putOpt("password", pwd);
            jo.putOpt("nickname", nickName);
            jo.putOpt("head", head);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posts the JSON with the stored token through the activity's aQuery; the callbacks above
        // handle every outcome.
        AQueryWrapper.post(aQuery, Constant.API.ACCOUNT_SIGN_UP_URL, jo, cb, TokenPersistent.getToken(this));
    }

    /**
     * 登录完成，跳转到主页面
     */
    private void goMainActivityAfterFinishOthers() {
        // The welcome alert is shown before the activity switch, with 1000 as its duration
        // argument.
        BaseUtils.alert(getString(R.string.login_tips_welcome), 1000);

        // All other activities are finished first, then MainActivity is started and this one
        // finishes, leaving MainActivity as the only screen.
        AppManager.getAppManager().finishOtherActivity(SignupMoreActivity.class);
        // 打开主页面
        Intent goMainActivityIntent = new Intent(SignupMoreActivity.this, MainActivity.class);
        startActivity(goMainActivityIntent);
        finish();
    }

}
