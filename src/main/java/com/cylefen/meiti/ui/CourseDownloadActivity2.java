/*
 * Downloads one course's content package, unpacks it and loads it into that course's SQLite
 * database, while showing step and percent progress. The stages are chained through MyHandler on
 * the main thread. Once write permission is held, prepare builds the paths and URLs. Then the old
 * tables and files are cleared, the latest update time is fetched and recorded, and the zip is
 * downloaded. The zip is extracted on a worker thread, and the outline, chapter and question files
 * are imported through MtService on another. Each stage ends by posting the next message code, or
 * the fail code. Shared state includes the course id, the file paths, and the progress bar maximum
 * set by a start step and read by its progress step.
 */
package com.cylefen.meiti.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.db.DbManager;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.FileUtils;
import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.coolerfall.download.Priority;
import com.coolerfall.download.URLDownloader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The MESSAGE_WHAT_* codes act as the states of a one-way pipeline, and only MyHandler moves
 * between them, so each handler method runs on the main thread even when a worker thread triggered
 * it.
 */
public class CourseDownloadActivity2 extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = CourseDownloadActivity2.class.getSimpleName();

    /**
     * Taken from the "courseId" extra, or -1 when it is absent. It names the zip, the extraction
     * folder, both URLs and the course database.
     */
    private long course;
    private String name;

    private final static int THREAD_NUMBER = 3;
    private TextView mCurrentStepView;
    private TextView mMessageView;
    private ProgressBar mProgressbar;
    private TextView mCourseName;

    /**
     * Created in onCreate before any stage runs; the worker threads and callbacks post to it to
     * reach the UI thread.
     */
    private MyHandler mMessageHandler;
    private DownloadManager mDownloadManager;
    /**
     * Id returned by DownloadManager.add; release uses it to check for and cancel an unfinished
     * download.
     */
    private int mDownloadId;
    private String urlFileDownload;
    private String urlApiGetLastUpdatetime;

    /**
     * Set by prepare: the app temp dir, "<course>.zip" inside it, and the "<course>/" folder the
     * zip is extracted into.
     */
    private File mSdCacheDir;
    private File mZipFile;
    private File mDecompressionDir;
    /**
     * The codes must stay distinct and match the switch in MyHandler.handleMessage; a code missing
     * from the switch is silently ignored.
     */
    private static final int MESSAGE_WHAT_PREPARE = 1;
    private static final int MESSAGE_WHAT_GET_UPDATE_TIME = 2;
    private static final int MESSAGE_WHAT_DOWNLOAD = 3;
    private static final int MESSAGE_WHAT_UNZIP = 4;
    private static final int MESSAGE_WHAT_UNZIP_PROGRESS = 5;
    private static final int MESSAGE_WHAT_UNZIP_COMPLETE = 6;
    private static final int MESSAGE_WHAT_IMPORT = 7;
    private static final int MESSAGE_WHAT_IMPORT_PROGRESS = 8;
    private static final int MESSAGE_WHAT_IMPORT_COMPLETE = 9;
    private static final int MESSAGE_WHAT_COMPLETE = 10;
    private static final int MESSAGE_WHAT_FAIL = 11;

    private int step;

    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_download_activity);
        setHeadTitle(R.string.course_download_title);
        mCurrentStepView = (TextView) findViewById(R.id.current_step);
        mMessageView = (TextView) findViewById(R.id.download_message);
        mProgressbar = (ProgressBar) findViewById(R.id.download_progressbar);
        mCourseName = (TextView) findViewById(R.id.course_name);

        course = getIntent().getLongExtra("courseId", -1);
        name = getIntent().getStringExtra("courseName");

        mProgressbar.setProgress(0);
        mCourseName.setText(name);
        mMessageView.setText(MessageFormat.format(
                getString(R.string.course_download_progress), 0));
        mMessageHandler = new MyHandler(this);

        // Check external write permission
        if (!EasyPermissions.hasPermissions(this, PERMISSIONS)) {
            // Request code 1; the outcome comes back through onRequestPermissionsResult and then
            // onPermissionsGranted or onPermissionsDenied.
            EasyPermissions.requestPermissions(this, "Download need external permission",
                    1, PERMISSIONS);
        } else {
            // prepare must run before PREPARE is posted, because onPrepare's background task uses
            // mZipFile, mDecompressionDir and course.
            prepare();
            // next step
            mMessageHandler.send(MESSAGE_WHAT_PREPARE, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the raw result to EasyPermissions, which calls this activity's PermissionCallbacks
        // methods.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Same order as in onCreate: fields first, then start the pipeline.
        prepare();
        mMessageHandler.send(MESSAGE_WHAT_PREPARE, null);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Without write permission nothing is downloaded and no result is set.
        this.finish();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Stops an in-flight download so it does not keep writing after the screen is gone.
        release();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected int getActionBtnResId() {
        return R.drawable.free;
    }

    @Override
    protected View.OnClickListener getBackBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CourseDownloadActivity2.this.finish();
            }
        };
    }



    /**
     * Example for course 42: zip at <temp>/42.zip, folder <temp>/42/, file URL FILE_URI/42.zip,
     * update-time URL API_URI/zip/42/updatetime. The temp dir is set through App before it is
     * read.
     */
    private void prepare() {
        App.setTempFileDir();
        mSdCacheDir = App.geTempFileDir();
        mDecompressionDir = new File(mSdCacheDir, course + "/");
        mZipFile = new File(mSdCacheDir, course + ".zip");
        urlFileDownload = Uri.withAppendedPath(App.FILE_URI, course + ".zip").toString();
        urlApiGetLastUpdatetime = Uri.withAppendedPath(App.API_URI, "zip" + "/" + course + "/updatetime").toString();
        Log.d(TAG, urlFileDownload);
        Log.d(TAG, urlApiGetLastUpdatetime);
    }

    public void onPrepare(Message msg) {
        mCurrentStepView.setText("初始化...");
        // Progress widgets stay hidden until a later stage reports progress.
        mProgressbar.setVisibility(View.INVISIBLE);
        mMessageView.setVisibility(View.INVISIBLE);

        // Clearing runs off the main thread behind a non-cancelable processing dialog;
        // onPostExecute picks the next stage from the result.
        new AsyncTask<Void, Integer, Boolean>() {

            protected void onPreExecute() {
                BaseUtils.processing(CourseDownloadActivity2.this,
                        "数据删除中...", false);
            };

            @Override
            protected Boolean doInBackground(Void... params) {
                // The three tables are emptied inside one transaction. Any exception returns
                // false, and the transaction is then ended without being marked successful, so
                // none of the deletes is kept.
                SQLiteOpenHelper helper = App.getCourseSQLiteOpenHelper(CourseDownloadActivity2.this, course);
                Boolean result = true;
                SQLiteDatabase db = null;
                try {
                    db = helper.getWritableDatabase();
                    // Paired with releaseReference in the finally block.
                    db.acquireReference();
                    db.beginTransaction();
                    db.execSQL("delete from course_data_chapter");
                    Log.w(TAG, "clear table course_data_chapter of course_data_" + course + ".db success.");
                    db.execSQL("delete from course_data_outline");
                    Log.w(TAG, "clear table course_data_outline of course_data_" + course + ".db success.");
                    db.execSQL("delete from course_data_question");
                    Log.w(TAG, "clear table course_data_question of course_data_" + course + ".db success.");
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (db != null) {
                        db.endTransaction();
                        db.releaseReference();
                    }
                }

                // 删除旧zip文件
                FileUtils.deleteFile(mZipFile);
                Log.w(TAG, "deleted file " + mZipFile.getAbsolutePath());
                // 删除旧解压文件
                FileUtils.deleteFile(mDecompressionDir);
                Log.w(TAG, "deleted dir " + mDecompressionDir.getAbsolutePath());

                // Old files are removed only after the tables were cleared, so the download and
                // unzip start from an empty location.
                return result;
            };

            @Override
            protected void onPostExecute(Boolean result) {
                BaseUtils.processed();
                // true moves on to the update-time request; false goes to onFail.
                mMessageHandler.send(result ? MESSAGE_WHAT_GET_UPDATE_TIME : MESSAGE_WHAT_FAIL, null);
            };
        }.execute();

    }

    /**
     * Expects JSON with a numeric "lastUpdatetime". The course's download record is removed and
     * re-added with that value before the download starts. onFail and release remove it again if
     * the pipeline does not finish.
     */
    public void onStartGetUpdateTime(Message msg) {
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                try {
                    JSONObject result = new JSONObject(json);
                    final long updatetime = result.getLong("lastUpdatetime");
                    Log.w(TAG, "get last updatetime:" + updatetime);
                    App.removeDownloadCourse(CourseDownloadActivity2.this, course);
                    App.appendDownloadCourse(CourseDownloadActivity2.this, course, updatetime);
                    mMessageHandler.send(MESSAGE_WHAT_DOWNLOAD, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mMessageHandler.send(MESSAGE_WHAT_FAIL, null);
                }
            }

            @Override
            protected void businessFailCallback(Err error) {
                Log.e(TAG, "error:" + error.getErrmsg());
                Toast.makeText(CourseDownloadActivity2.this, "下载失败, 无法从服务器找到文件信息", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void failCallback() {
                Toast.makeText(CourseDownloadActivity2.this, "下载失败, 无法从服务器找到文件信息", Toast.LENGTH_SHORT).show();
            }
        };

        // The request carries the stored token.
        AQueryWrapper.get(aQuery, urlApiGetLastUpdatetime, cb,
                TokenPersistent.getToken(this));
    }

    /**
     * Builds a fresh DownloadManager with two worker threads; the request writes to mZipFile and
     * is retried up to three times.
     */
    public void onStartDownload(Message msg) {
        mDownloadManager = new DownloadManager.Builder().context(this)
                .downloader(URLDownloader.create())
                .threadPoolSize(2)
                .build();

        String destPath = mZipFile.getAbsolutePath();
        DownloadRequest request = new DownloadRequest.Builder()
                .url(urlFileDownload)
                .destinationFilePath(destPath)
                .retryTime(3)
                .priority(Priority.HIGH)
                .downloadCallback(new DownloadCallback() {
                    @Override
                    public void onStart(int id, long totalBytes) {
                    }

                    @Override
                    public void onRetry(int id) {
                    }

                    @Override
                    public void onProgress(int id, long bytesWritten, long totalBytes) {
                        mCurrentStepView.setText("正在下载...");
                        mProgressbar.setVisibility(View.VISIBLE);
                        mMessageView.setVisibility(View.VISIBLE);

                        // Byte counts are cast to int for the bar. The percent comes from
                        // setProgress, e.g. 512000 of 1024000 bytes gives 50.
                        mProgressbar.setMax((int) totalBytes);
                        int percent = setProgress((int) bytesWritten, (int) totalBytes);
                        setMessage(getString(R.string.course_download_progress), percent);
                    }

                    @Override
                    public void onSuccess(int id, String filePath) {
                        // Only a finished download moves on to extraction; onFailure ends the
                        // pipeline.
                        mMessageHandler.send(MESSAGE_WHAT_UNZIP, null);
                    }

                    @Override
                    public void onFailure(int id, int statusCode, String errMsg) {
                        mMessageHandler.send(MESSAGE_WHAT_FAIL, null);
                    }
                }).build();

        // Kept so release can tell whether this request is still running.
        mDownloadId = mDownloadManager.add(request);
    }


    /**
     * The bar maximum is the zip's entry count, folders included, because UnZipThread reports one
     * step per entry of either kind.
     */
    public void onStartUnZip(Message msg) {
        try {
            if (!mDecompressionDir.exists()) {
                mDecompressionDir.mkdirs();
            }
            ZipFile zf = new ZipFile(mZipFile);
            mProgressbar.setMax(zf.size());
            mProgressbar.setProgress(0);
            // Extraction runs on its own thread, which also closes the ZipFile; an open or format
            // error here goes straight to onFail.
            new UnZipThread(zf, mDecompressionDir.getAbsolutePath()).start();
        } catch (ZipException e2) {
            e2.printStackTrace();
            mMessageHandler.send(MESSAGE_WHAT_FAIL, null);
        } catch (IOException e2) {
            e2.printStackTrace();
            mMessageHandler.send(MESSAGE_WHAT_FAIL, null);
        }
    }

    public void onProgressUnZip(Message msg) {
        mCurrentStepView.setText("正在解压...");
        mProgressbar.setVisibility(View.VISIBLE);
        mMessageView.setVisibility(View.VISIBLE);

        // "size" is the number of entries handled so far; the maximum was set in onStartUnZip.
        int progress = msg.getData().getInt("size");
        int max = mProgressbar.getMax();
        progress = setProgress(progress, max);
        setMessage(getString(R.string.course_decompress_progress), progress);
    }

    /**
     * The zip is deleted only after every entry was extracted.
     */
    public void onCompleteUnZip(Message msg) {
        // 删除zip文件
        FileUtils.deleteFile(mZipFile);
        Log.w(TAG, "deleted file " + mZipFile.getAbsolutePath());
        mMessageHandler.send(MESSAGE_WHAT_IMPORT, null);
    }

    /**
     * Collects plain files only, not subfolders, from outlines/, chapters/, chapters/exam/,
     * questions/ and questions/exam/. listFiles returns null for a missing folder, which then adds
     * nothing. total counts every file handed to the thread, so the last progress message reaches
     * the maximum. Example: 3 outlines, 5+2 chapters and 4+0 questions give total 14.
     */
    public void onStartImporting(Message msg) {
        // 配置文件清单
        // 大纲
        List<File> outlines = new ArrayList<>();
        File[] fileArray = new File(mDecompressionDir, "outlines" + "/").listFiles();
        int total = 0;
        if (fileArray != null && fileArray.length > 0) {
            for (File file : fileArray) {
                if (file.isFile()) {
                    outlines.add(file);
                    total++;
                }
            }
        }
        // 章节
        List<File> chapters = new ArrayList<>();
        fileArray = new File(mDecompressionDir, "chapters" + "/").listFiles();
        if (fileArray != null && fileArray.length > 0) {
            for (File file : fileArray) {
                if (file.isFile()) {
                    chapters.add(file);
                    total++;
                }
            }
        }
        // Exam chapter files are appended after the top-level ones, so they are imported later.
        fileArray = new File(mDecompressionDir, "chapters" + "/exam/").listFiles();
        if (fileArray != null && fileArray.length > 0) {
            for (File file : fileArray) {
                if (file.isFile()) {
                    chapters.add(file);
                    total++;
                }
            }
        }
        // 问题
        List<File> questions = new ArrayList<>();
        fileArray = new File(mDecompressionDir, "questions" + "/").listFiles();
        if (fileArray != null && fileArray.length > 0) {
            for (File file : fileArray) {
                if (file.isFile()) {
                    questions.add(file);
                    total++;
                }
            }
        }
        fileArray = new File(mDecompressionDir, "questions" + "/exam/").listFiles();
        if (fileArray != null && fileArray.length > 0) {
            for (File file : fileArray) {
                if (file.isFile()) {
                    questions.add(file);
                    total++;
                }
            }
        }
        // With no files at all, total is 0, and setProgress(0, 0) reports 100 without dividing.
        mProgressbar.setMax(total);
        mProgressbar.setProgress(0);
        // The lists are passed over to the thread and are not touched again on this side.
        new ImportingThread(outlines, chapters, questions).start();
    }



    public void onProgressImporting(Message msg) {
        mCurrentStepView.setText("数据写入...");
        mProgressbar.setVisibility(View.VISIBLE);
        mMessageView.setVisibility(View.VISIBLE);

        // Same scheme as unzip progress: the count of imported files against the maximum set in
        // onStartImporting.
        int progress = msg.getData().getInt("size");
        int max = mProgressbar.getMax();
        progress = setProgress(progress, max);
        setMessage(getString(R.string.course_importing_progress), progress);
    }

    /**
     * Only the three data folders are deleted; the course folder itself is left in place.
     */
    public void onCompleteImporting(Message msg) {
        // 配置文件清单
        // 大纲
        File outlines = new File(mDecompressionDir, "outlines" + "/");
        FileUtils.deleteFile(outlines);
        // 章节
        File chapters = new File(mDecompressionDir, "chapters" + "/");
        FileUtils.deleteFile(chapters);
        // 问题
        File questions = new File(mDecompressionDir, "questions" + "/");
        FileUtils.deleteFile(questions);
        mMessageHandler.send(MESSAGE_WHAT_COMPLETE, null);
    }

    /**
     * Returns the course id and name to the caller with RESULT_OK and closes the screen.
     */
    public void onComplete(Message msg) {
        Intent data = new Intent();
        data.putExtra("courseId", course);
        data.putExtra("courseName", name);
        setResult(RESULT_OK, data);
        finish();
    }

    public void onFail(Message msg) {
        // 题库未下载完成: 不再记为已下载, 以便重新下载
        App.removeDownloadCourse(this, course);
        Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Called from onDestroy. The download record is removed and the request cancelled only while
     * the download is still running; the manager is released whenever one was created.
     */
    private void release() {
        if (mDownloadManager != null) {
            if (mDownloadManager.isDownloading(mDownloadId)) {
                App.removeDownloadCourse(this, course);
                mDownloadManager.cancel(mDownloadId);
            }
            mDownloadManager.release();
        }
    }

    /**
     * Sets the bar and returns a 0–100 percent. Progress at or above max clamps the bar to max and
     * returns 100. Otherwise the percent is truncated, e.g. 3 of 12 gives 25.
     */
    private int setProgress(int progress, int max) {
        mProgressbar.setProgress(progress);
        int result = 0;
        if (progress >= max) {
            mProgressbar.setProgress(max);
            result = 100;
        } else {
            result = (int) (((float) progress / max) * 100);
        }
        return result;
    }

    /**
     * The string resource is a MessageFormat pattern filled with the percent as argument 0.
     */
    private void setMessage(String message, int progress) {
        mMessageView.setText(MessageFormat.format(message, progress));
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive;
     * once it is collected, later messages are dropped.
     */
    static class MyHandler extends Handler {
        private WeakReference<Activity> mActivityReference;

        public MyHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        /**
         * data may be null for stages that carry no payload.
         */
        public void send(int what, Bundle data) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.setData(data);
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler is used only by CourseDownloadActivity2, so the cast holds.
            final CourseDownloadActivity2 activity = (CourseDownloadActivity2) mActivityReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_WHAT_PREPARE:
                    activity.onPrepare(msg);
                    break;
                case MESSAGE_WHAT_GET_UPDATE_TIME:
                    activity.onStartGetUpdateTime(msg);
                    break;
                case MESSAGE_WHAT_DOWNLOAD:
                    activity.onStartDownload(msg);
                    break;
                case MESSAGE_WHAT_UNZIP:
                    activity.onStartUnZip(msg);
                    break;
                case MESSAGE_WHAT_UNZIP_PROGRESS:
                    activity.onProgressUnZip(msg);
                    break;
                case MESSAGE_WHAT_UNZIP_COMPLETE:
                    activity.onCompleteUnZip(msg);
                    break;
                case MESSAGE_WHAT_IMPORT:
                    activity.onStartImporting(msg);
                    break;
                case MESSAGE_WHAT_IMPORT_PROGRESS:
                    activity.onProgressImporting(msg);
                    break;
                case MESSAGE_WHAT_IMPORT_COMPLETE:
                    activity.onCompleteImporting(msg);
                    break;
                case MESSAGE_WHAT_COMPLETE:
                    activity.onComplete(msg);
                    break;
                case MESSAGE_WHAT_FAIL:
                    activity.onFail(msg);
                    break;
            }
        }
    }

    /**
     * Writes each zip entry under outputDir and reports per-entry progress through the handler.
     */
    private class UnZipThread extends Thread {
        private ZipFile zipFile;
        private String outputDir;

        public UnZipThread(ZipFile zf, String outputDir) {
            zipFile = zf;
            this.outputDir = outputDir;
        }

        public void run() {
            try {
                int pCount = 0;
                ZipEntry entry = null;
                @SuppressWarnings("rawtypes")
                Enumeration entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    entry = ((ZipEntry) entries.nextElement());
                    // Progress is posted before the folder check, so folders count too and the
                    // last count equals zipFile.size().
                    pCount++;
                    Bundle data = new Bundle();
                    data.putInt("size", pCount);
                    mMessageHandler.send(MESSAGE_WHAT_UNZIP_PROGRESS, data);

                    if (entry.isDirectory())
                        continue;
                    InputStream in = zipFile.getInputStream(entry);
                    String entryPath = outputDir + File.separator + entry.getName();
                    String utf8Path = new String(entryPath.getBytes(), "utf-8");
                    File desFile = new File(utf8Path);
                    // skip entries that would be written outside the output directory
                    if (!desFile.getCanonicalPath().startsWith(new File(outputDir).getCanonicalPath() + File.separator)) {
                        in.close();
                        continue;
                    }
                    if (!desFile.exists()) {
                        // Parent folders are created on demand, since entries may come before
                        // their folder entries or have none.
                        File fileParentDir = desFile.getParentFile();
                        if (!fileParentDir.exists()) {
                            fileParentDir.mkdirs();
                        }
                        desFile.createNewFile();
                    }
                    OutputStream out = new FileOutputStream(desFile);
                    // 1 MiB copy buffer, allocated per entry. FileOutputStream truncates any
                    // existing file, so an entry always replaces old content.
                    byte buffer[] = new byte[1048576];
                    int realLength;
                    while ((realLength = in.read(buffer)) > 0) {
                        out.write(buffer, 0, realLength);
                    }
                    in.close();
                    out.close();
                }
                // Sent only after every entry was processed; an IOException sends the fail code
                // instead.
                mMessageHandler.send(MESSAGE_WHAT_UNZIP_COMPLETE, null);
            } catch (IOException e) {
                e.printStackTrace();
                mMessageHandler.send(MESSAGE_WHAT_FAIL, null);
            } finally {
                try {
                    // The zip is closed on both success and failure; a close error is ignored.
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Imports the collected files in list order and posts a running count after each file.
     */
    private class ImportingThread extends Thread {
        private List<File> outlines;
        private List<File> chapters;
        private List<File> questions;
        private SQLiteOpenHelper openHelper;
        private Gson gson;

        public ImportingThread(List<File> outlines, List<File> chapters, List<File> questions) {
            this.outlines = outlines;
            this.chapters = chapters;
            this.questions = questions;
            gson = new GsonBuilder().create();
            // Built in the constructor, so the course database helper is obtained on the main
            // thread before the thread starts.
            openHelper = DbManager.getInstance(CourseDownloadActivity2.this).useCourseDatabase(course).getCourseSQLiteOpenHelper();
        }

        public void run() {
            int pCount = 0;
            MtService service = new MtService(openHelper);
            for (File file : outlines) {
                // Outline files are passed 0, chapter files 1 and question files 2 as import2db's
                // third argument.
                service.import2db(file, gson, 0);
                pCount++;
                Bundle data = new Bundle();
                data.putInt("size", pCount);
                mMessageHandler.send(MESSAGE_WHAT_IMPORT_PROGRESS, data);
            }
            for (File file : chapters) {
                service.import2db(file, gson, 1);
                pCount++;
                Bundle data = new Bundle();
                data.putInt("size", pCount);
                mMessageHandler.send(MESSAGE_WHAT_IMPORT_PROGRESS, data);
            }
            for (File file : questions) {
                service.import2db(file, gson, 2);
                pCount++;
                Bundle data = new Bundle();
                data.putInt("size", pCount);
                mMessageHandler.send(MESSAGE_WHAT_IMPORT_PROGRESS, data);
            }
            // Completion is posted after all three lists, when pCount equals the total set as the
            // bar maximum.
            mMessageHandler.send(MESSAGE_WHAT_IMPORT_COMPLETE, null);
        }
    }
}
