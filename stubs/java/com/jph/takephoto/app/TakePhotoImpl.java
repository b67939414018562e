/*
 * Stand-in for TakePhoto's TakePhotoImpl (com.jph.takephoto, not served).
 * Here: onPickFromCaptureWithCrop starts the system camera (MediaStore.ACTION_IMAGE_CAPTURE) with
 * EXTRA_OUTPUT = the Uri the app asked for; onPickFromGalleryWithCrop starts the system picker
 * (Intent.ACTION_PICK, type image/*). onActivityResult (the Activity forwards its results) copies
 * the picked image into the asked-for Uri (file://, or content:// read and written as the file
 * whose path its provider gives in the "_data" column, else through the ContentResolver, as the
 * library resolves its own provider's Uris to files); after a capture, when the camera
 * left that Uri empty but returned a thumbnail ("data" extra), it writes the thumbnail there as JPEG.
 * Then it calls takeSuccess with a TResult whose image path is the asked-for file's path, takeFail
 * when nothing could be read or written, takeCancel when the user cancelled.
 * Crop: the image is kept as it is (not cropped); the CropOptions are accepted and ignored.
 * onCreate / onSaveInstanceState keep the asked-for Uri across a re-created Activity.
 */
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhotoImpl implements TakePhoto {

    private static final int RC_PICK_PICTURE_FROM_CAPTURE_CROP = 1002;
    private static final int RC_PICK_PICTURE_FROM_GALLERY_CROP = 1007;
    private static final String KEY_OUT_PUT_URI = "takephoto.outPutUri";

    private final Activity activity;
    private final TakeResultListener listener;
    private Uri outPutUri;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outPutUri = savedInstanceState.getParcelable(KEY_OUT_PUT_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_OUT_PUT_URI, outPutUri);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(intent, RC_PICK_PICTURE_FROM_CAPTURE_CROP);
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        start(intent, RC_PICK_PICTURE_FROM_GALLERY_CROP);
    }

    private void start(Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.takeFail(TResult.of(TImage.of(pathOf(outPutUri))), "没有找到可用的应用");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_PICK_PICTURE_FROM_CAPTURE_CROP && requestCode != RC_PICK_PICTURE_FROM_GALLERY_CROP) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        TResult result = TResult.of(TImage.of(pathOf(outPutUri)));
        try {
            if (requestCode == RC_PICK_PICTURE_FROM_GALLERY_CROP) {
                Uri picked = data == null ? null : data.getData();
                if (picked == null) {
                    listener.takeFail(result, "没有获取到照片");
                    return;
                }
                copy(picked, outPutUri);
            } else if (!hasData(outPutUri)) {
                Bitmap thumbnail = data == null ? null : data.getParcelableExtra("data");
                if (thumbnail == null) {
                    listener.takeFail(result, "没有获取到照片");
                    return;
                }
                OutputStream out = openOutput(outPutUri);
                try {
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } finally {
                    out.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            listener.takeFail(result, "保存照片失败: " + e.getMessage());
            return;
        }
        listener.takeSuccess(result);
    }

    private boolean hasData(Uri uri) {
        try {
            InputStream in = openInput(uri);
            try {
                return in.read() != -1;
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private void copy(Uri from, Uri to) throws IOException {
        InputStream in = openInput(from);
        try {
            OutputStream out = openOutput(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private InputStream openInput(Uri uri) throws IOException {
        File file = fileOf(uri);
        if (file != null && (file.canRead() || "file".equals(uri.getScheme()))) {
            return new FileInputStream(file);
        }
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        File file = fileOf(uri);
        if (file != null) {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            return new FileOutputStream(file);
        }
        OutputStream out = activity.getContentResolver().openOutputStream(uri, "w");
        if (out == null) {
            throw new IOException("cannot open " + uri);
        }
        return out;
    }

    /** The file behind a file:// Uri, or behind a content:// Uri whose provider gives its path; else null. */
    private File fileOf(Uri uri) {
        String path = pathOf(uri);
        return path != null && path.startsWith("/") ? new File(path) : null;
    }

    private String pathOf(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            Cursor cursor = activity.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null) {
                        return cursor.getString(column);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (RuntimeException e) {
            // no path column: fall back to the Uri's text
        }
        return uri.toString();
    }
}
