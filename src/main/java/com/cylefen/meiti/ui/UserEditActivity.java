/*
 * Lets the signed-in user view and edit their profile: avatar, nickname, mobile binding and
 * password, plus logout. The avatar path runs from a chooser dialog through a permission check
 * into TakePhoto, which captures or picks an image and crops it 1:1 into a temp file. takeSuccess
 * shows that file, OkHttp uploads it as multipart on a background thread, and afterUploadSuccess
 * hops back to the UI thread to post the returned URL to the account-update API and save it on the
 * stored user. Nickname and mobile edits happen in child activities started for result, after
 * which the fields are re-read from the stored login user. prepare() must set the temp file fields
 * before any pick, and mPhotoChooseType carries the chosen picker across a permission request.
 */
package com.cylefen.meiti.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cylefen.meiti.App;
import com.cylefen.meiti.AppManager;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.SimpleResponse;
import com.cylefen.meiti.model.UploadResult;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.ui.listener.NoDoubleClickListener;
import com.cylefen.meiti.ui.login.LoginActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.google.gson.Gson;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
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
 * Acts as its own EasyPermissions callback and TakePhoto result listener, so permission results
 * and picked images both come back to methods of this class.
 */
public class UserEditActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, TakePhoto.TakeResultListener {

    private final static String TAG = UserEditActivity.class.getSimpleName();

    /**
     * Request codes that tell the child activities apart in onActivityResult; any other code is
     * handed to TakePhoto.
     */
    private static final int REQUEST_NICKNAME = 0;
    private static final int REQUEST_MOBILE = 1;

    private ImageView mUserHead;
    private TextView mUserNickName, mMobile;
    private View mMobileArrow;

    /**
     * Set by prepare(); takeSuccess displays this file and uploadHeadImg sends it, so a pick must
     * never start before prepare() runs.
     */
    private File mHeadImageFile;
    private Uri mHeadImageFileUri;
    /**
     * Written on the OkHttp worker thread in onResponse and read later on the UI thread in
     * afterUploadSuccess.
     */
    private String mHeadImgUrl = "";

    /**
     * Created lazily by getTakePhoto(); use that method rather than this field directly.
     */
    private TakePhoto takePhoto;

    private final static String[] PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * 0 opens the camera and 1 opens the gallery. It is set only just before a permission request
     * and read only in onPermissionsGranted.
     */
    private int mPhotoChooseType = 0;

    /**
     * One client is shared by every avatar upload from this screen.
     */
    private final OkHttpClient client = new OkHttpClient();

    private final Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_edit_activity);
        setHeadTitle(R.string.user_edit_title);

        // The avatar row opens the capture/gallery chooser.
        findViewById(R.id.user_edit_head_layout).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                showUploadDialog();
            }
        });

        findViewById(R.id.user_edit_nickname_layout).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                startActivityForResult(new Intent(UserEditActivity.this, UserEditNickNameActivity.class), REQUEST_NICKNAME);
            }
        });

        findViewById(R.id.user_edit_pwd_layout).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                startActivity(new Intent(UserEditActivity.this, UserEditPwdActivity.class));
            }
        });

        findViewById(R.id.user_edit_logout_button).setOnClickListener(new NoDoubleClickListener() {

            @Override
            protected void onNoDoubleClick(View v) {
                logout();
            }
        });

        mUserHead = (ImageView) findViewById(R.id.user_edit_head);
        mUserNickName = (TextView) findViewById(R.id.user_edit_nickname);
        mMobile = (TextView) findViewById(R.id.user_edit_mobile);
        mMobileArrow = findViewById(R.id.mobile_arrow_right);
        // init() writes into the views, so it has to run after they are looked up above.
        init();
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // TakePhoto stores its pending pick state in the bundle before super runs, so a capture
        // can finish after the activity is recreated.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reloads a field. A cancelled nickname or mobile result, for example
        // REQUEST_NICKNAME with RESULT_CANCELED, falls to the else branch and goes to TakePhoto.
        if (requestCode == REQUEST_NICKNAME && Activity.RESULT_OK == resultCode) {
            User user = App.getLoginUser(UserEditActivity.this);
            mUserNickName.setText(user.getNickName());
        } else if (REQUEST_MOBILE == requestCode && Activity.RESULT_OK == resultCode) {
            User user = App.getLoginUser(UserEditActivity.this);
            mMobile.setText(user.getMobile());
        } else {
            getTakePhoto().onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void takeSuccess(TResult result) {
        Log.i(TAG, "takeSuccess：" + result.getImage().getOriginalPath());
        // The local cropped file is shown at once, before the upload finishes; the path TakePhoto
        // reports is only logged.
        mUserHead.setImageURI(Uri.fromFile(mHeadImageFile));
        uploadHeadImg();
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
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions inspects the grant results and then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // After a grant, the temp file is prepared first, then the picker remembered in
        // mPhotoChooseType is opened.
        prepare();
        if (mPhotoChooseType == 0) {
            takePhoto();
        } else {
            choosePhoto();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Any denial only shows an alert; no picker opens and the flag stays as it was.
        BaseUtils.alert("未得到授权，无法继续上传图片");
    }

    private void init() {
        // Fills the screen from the locally stored login user, not from the server.
        User user = App.getLoginUser(UserEditActivity.this);
        String headImg = user.getHeadImg();
        String nickName = user.getNickName();
        String mobile = user.getMobile();
        if (!TextUtils.isEmpty(headImg)) {
            // Decodes the remote avatar at a 40x40 target size.
            ImageSize targetSize = new ImageSize(40, 40); // 目标图片大小
            // Loading is asynchronous. The view changes only in onLoadingComplete, so if the load
            // fails the avatar keeps whatever the layout shows.
            ImageLoader.getInstance().loadImage(headImg, targetSize, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mUserHead.setVisibility(View.VISIBLE);
                    mUserHead.setImageBitmap(loadedImage);
                }
            });
        } else {
            // With no stored head image the avatar view is hidden completely.
            mUserHead.setVisibility(View.GONE);
        }
        mUserNickName.setText(TextUtils.isEmpty(nickName) ? "" : nickName);

        // The mobile row is clickable only while no number is stored; that opens
        // UserEditMobileActivity for result.
        if (TextUtils.isEmpty(mobile)) {
            // no mobile yet: let the user bind one
            mMobileArrow.setVisibility(View.VISIBLE);
            mMobile.setTextColor(Color.parseColor("#b0b0b0"));
            mMobile.setText(R.string.user_edit_item_title_no_mobile);
            findViewById(R.id.user_edit_mobile_layout).setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    startActivityForResult(new Intent(UserEditActivity.this, UserEditMobileActivity.class), REQUEST_MOBILE);
                }
            });
        } else {
            // mobile already bound: not editable
            mMobileArrow.setVisibility(View.GONE);
            mMobile.setTextColor(getResources().getColor(R.color.tv_lable2));
            mMobile.setText(mobile);
            // A null listener removes the row's click handling, so a bound number cannot be opened
            // for editing.
            findViewById(R.id.user_edit_mobile_layout).setOnClickListener(null);
        }
    }

    private void showUploadDialog() {
        // The chooser is a custom layout wrapped in a scroll view; its three buttons are wired
        // below.
        final MaterialDialog dialog = new MaterialDialog.Builder(this).customView(R.layout.dialog_photo_choose, true).build();
        View view = dialog.getCustomView();
        // If the custom view is missing, no listeners are set and the dialog is never shown.
        if (null != view) {
            view.findViewById(R.id.btn_capture).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before any permission prompt or picker appears.
                    dialog.dismiss();
                    if (EasyPermissions.hasPermissions(UserEditActivity.this, PERMISSIONS)) {
                        prepare();
                        takePhoto();
                    } else {
                        // Remembered so onPermissionsGranted opens the camera once the user grants
                        // access.
                        mPhotoChooseType = 0;
                        // Both buttons request storage and camera together under request code 1,
                        // even for the gallery.
                        EasyPermissions.requestPermissions(UserEditActivity.this, "we need external storage and camera permission", 1, PERMISSIONS);
                    }
                }
            });
            view.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (EasyPermissions.hasPermissions(UserEditActivity.this, PERMISSIONS)) {
                        prepare();
                        choosePhoto();
                    } else {
                        mPhotoChooseType = 1;
                        EasyPermissions.requestPermissions(UserEditActivity.this, "we need external storage and camera permission", 1, PERMISSIONS);
                    }
                }
            });
            view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    private void prepare() {
        // Makes sure the temp directory exists, then takes the temp file and its Uri from App for
        // the next pick and upload.
        App.setTempFileDir();
        mHeadImageFile = App.getHeadImgTmpFile();
        mHeadImageFileUri = App.getHeadImgTmpFileUri(UserEditActivity.this);
        Log.d(TAG, mHeadImageFile.getAbsolutePath());
    }

    private void takePhoto() {
        // Capture is cropped to a 1:1 square with TakePhoto's own cropper, writing to the Uri set
        // by prepare().
        CropOptions cropOptions = new CropOptions.Builder().setAspectX(1).setAspectY(1).setWithOwnCrop(true).create();
        Uri imageUri = mHeadImageFileUri;
        TakePhoto takePhoto = getTakePhoto();
        takePhoto.onPickFromCaptureWithCrop(imageUri, cropOptions); //按上面指定的原图片路径以及剪裁比例拍照并裁剪
    }

    private void choosePhoto() {
        CropOptions cropOptions = new CropOptions.Builder().setAspectX(1).setAspectY(1).setWithOwnCrop(true).create();
        // The gallery target Uri is built from App's temp file here rather than from
        // mHeadImageFileUri.
        Uri imageUri = Uri.fromFile(App.getHeadImgTmpFile());
        TakePhoto takePhoto = getTakePhoto();
        takePhoto.onPickFromGalleryWithCrop(imageUri, cropOptions);
    }

    private TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // This activity serves as both the host and the result listener, so results reach
            // takeSuccess, takeFail and takeCancel.
            takePhoto = new TakePhotoImpl(this, this);
        }
        return takePhoto;
    }

    private void uploadHeadImg() {
        // The progress indicator is closed by afterUploadFailed, by afterUploadSuccess, or by the
        // catch block below.
        BaseUtils.processing(this, R.string.uploading, true);
        String fileName = mHeadImageFile.getName();

        RequestBody mRequestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("title", "avatar")
                .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("image/*"), mHeadImageFile)).build();


        Request mRequest = new Request.Builder().url(Constant.API.HEAD_UPLOAD_URL).post(mRequestBody).build();

        try {
            Call call = client.newCall(mRequest);
            // enqueue returns at once, and these callbacks run on an OkHttp worker thread, which
            // is why UI work goes through the runOnUiThread helpers.
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "图片上传失败" + e.getMessage());
                    afterUploadFailed();

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status closes the response and counts as a failed upload.
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "图片上传失败");
                        response.close();
                        afterUploadFailed();
                    } else {
                        ResponseBody body = response.body();
                        if (body == null) {
                            Log.e(TAG, "图片上传失败");
                            afterUploadFailed();
                        } else {
                            // Reads the whole body into a string; the same text is parsed twice
                            // below.
                            String json = body.string();
                            Err err = null;
                            try {
                                // A parse failure leaves err null and is only logged, which lets
                                // the code go on to read an UploadResult.
                                err = gson.fromJson(json, Err.class);
                            } catch (Exception e) {
                                Log.e(TAG, "an error raised when convert json to Err object. json : " + json);
                            }
                            // The upload counts as failed only when an Err parses with errcode
                            // other than -1. For example, errcode 5 fails, while errcode -1 or an
                            // unparseable Err moves on to reading the URL.
                            if (null != err && err.getErrcode() != -1) {
                                Log.e(TAG, "图片上传失败");
                                afterUploadFailed();
                            } else {
                                try {
                                    UploadResult uploadResult = gson.fromJson(json, UploadResult.class);
                                    mHeadImgUrl = uploadResult.getUrl();
                                } catch (Exception e) {
                                    Log.e(TAG, "图片上传失败 json : " + json);
                                    afterUploadFailed();
                                    // Returning here keeps afterUploadSuccess from running after
                                    // the failure alert.
                                    return;
                                }
                                Log.w(TAG, "url=" + mHeadImgUrl);
                                afterUploadSuccess();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtils.processed();
            Log.e(TAG, "图片上传失败" + e.getMessage());
        }
    }

    /**
     * Runs on the UI thread via afterUploadSuccess, with the URL the upload returned.
     */
    private void updateHeadImgUrl(String hedImgUrl) {
        BaseUtils.processing(this, R.string.updating, true);

        //使用内部类，定义一个final对象
        final User user = App.getLoginUser(UserEditActivity.this);

        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                BaseUtils.processed();
                // Only a true result changes the stored user; a false result just closes the
                // progress indicator.
                SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
                if (response.getResult()) {
                    Log.w(TAG, "头像地址更新成功");
                    user.setHeadImg(hedImgUrl);
                    // Saving the updated user lets init() show the new head URL the next time the
                    // screen opens.
                    App.saveLoginUser(UserEditActivity.this, user);
                }
            }

            @Override
            protected void businessFailCallback(Err err) {
                BaseUtils.processed();
                Log.e(TAG, "头像地址更新失败" + err.getErrmsg());
            }

            @Override
            protected void failCallback() {
                BaseUtils.processed();
                Log.e(TAG, "头像地址更新失败");
            }
        };

        try {
            long userId = user.getId();
            JSONObject params = new JSONObject();
            // Sends the user id as "user" and the new URL as "head", together with the stored
            // token.
            params.putOpt("user", userId);
            params.putOpt("head", hedImgUrl);
            AQueryWrapper.post(aQuery, Constant.API.ACCOUNT_UPDATE_URL, params, cb, TokenPersistent.getToken(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void logout() {

        // Stored user and course data are cleared first, then every tracked activity is finished,
        // then the login screen starts from this context.
        App.removeLoginUser(UserEditActivity.this);
        App.removeCurrentCourse(UserEditActivity.this);
        // 关闭所有Activity
        AppManager.getAppManager().finishAllActivity();

        Intent intent = new Intent(UserEditActivity.this, LoginActivity.class);
        intent.putExtra("boot_mode", "normal_mode");
        startActivity(intent);
    }

    private void afterUploadFailed() {
        // Called from the OkHttp thread, so the progress indicator and the alert are switched to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseUtils.processed();
                BaseUtils.alert("图片上传失败");
            }
        });
    }

    private void afterUploadSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The upload progress is closed before updateHeadImgUrl opens its own "updating"
                // progress.
                BaseUtils.processed();
                updateHeadImgUrl(mHeadImgUrl);
            }
        });
    }

}
