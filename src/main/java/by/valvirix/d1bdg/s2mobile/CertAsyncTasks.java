/*
 * Downloads a URL into the app's private tmp directory on a background thread, while a horizontal
 * progress dialog shows progress and lets the user cancel. onPreExecute builds the dialog on the
 * UI thread. doInBackground streams the response and reports progress as (title, percent string)
 * pairs, which onProgressUpdate applies. onPostExecute dismisses the dialog, toasts any non-null
 * result as an error message and calls onEndTask. The listener gets the saved file's absolute
 * path, not its bytes, and Canceled is the flag shared between the dialog listeners and the
 * download loop.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CertAsyncTasks extends AsyncTask<String, String, String> {
    /**
     * Task-type code: doInBackground does its work only when TaskType equals this value, and
     * otherwise returns null after the first progress update.
     */
    static int CERT_TASK_DOWNLOAD_FILE = 1;

    int TaskType;

    EventListener eventListener;

    Activity context;

    /**
     * onFileDownloaded is called from doInBackground, so on the worker thread, with null data and
     * the absolute path as FileName; onEndTask is called from onPostExecute on the UI thread.
     */
    interface EventListener {
        void onEndTask();
        void onError(String message);
        String onGetString(int id);
        void onFileDownloaded(byte[] data, String FileName, String ContentType);
    }

    /* This is the progress bar you will display while you're loading data in the background */
    private ProgressDialog progressDialog;

    /**
     * Written by the dialog listeners on the UI thread and polled by the download loop on the
     * worker thread; volatile makes that write visible to the loop.
     */
    volatile boolean Canceled = false;
    public CertAsyncTasks(Activity context, int Tasktype, EventListener NewEventListener) {
        this.context = context;
        this.eventListener = NewEventListener;
        this.TaskType = Tasktype;
    }

    /**
     * Returns null on success or cancellation, otherwise a message that onPostExecute toasts.
     * args[0] is the URL and args[1] an optional file name; a one-element args makes args[1]
     * throw, and the catch turns that into the returned message.
     */
    @Override
    protected String doInBackground(String... args) {

        // The second value must be a numeric string because onProgressUpdate passes it to
        // Integer.parseInt.
        publishProgress("Инициализация", "0");

        if (TaskType == CERT_TASK_DOWNLOAD_FILE) {
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(args[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The "\\" literal is a single backslash, so a 404 yields e.g. "404\Not
                    // Found".
                    return connection.getResponseCode()
                            + "\\" + connection.getResponseMessage();
                }

                input = connection.getInputStream();

                File file;
                File tmpDir = new File(AppInfo.getContext().getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsoluteFile()+AppInfo.S2_APP_PATH_TMP);
                // file name: explicit argument, then Content-Disposition, then the last URL segment
                if (args[1]!=null && !args[1].isEmpty())
                {
                    file = new File(tmpDir, args[1]);
                } else {
                    String sFile = connection.getHeaderField("Content-Disposition");
                    if ((sFile!=null)&&(sFile.indexOf( "=")!=-1)) {
                        // For attachment; filename="a.cer" the split on '=' gives "a.cer" in
                        // quotes, and removing the quotes leaves a.cer; anything after a second
                        // '=' is dropped.
                        file = new File(tmpDir, sFile.split("=")[1].replace("\"", ""));
                    } else {
                        sFile = args[0];
                        file = new File(tmpDir, sFile.substring(sFile.lastIndexOf('/') + 1));
                    }
                }

                // Whichever of the three sources supplied the name, a value such as "../x" that
                // resolves outside tmpDir is refused here, before anything is written.
                if (!isInsideDir(tmpDir, file)) {
                    return "Недопустимое имя файла";
                }

                // An earlier file with the same name is removed, so the download starts from an
                // empty file.
                if (file.exists()) {
                    file.delete();
                }

                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                byte data[] = new byte[4096];
                // A long, so total * 100 cannot overflow for large files; e.g. 2048 of 4096 bytes
                // gives 50.
                long total = 0;
                int count;

                output = new FileOutputStream(file.getAbsolutePath());
                while ((count = input.read(data)) != -1) {
                    // Checked once per 4096-byte read. When only Canceled is set, the task still
                    // ends normally, so onPostExecute receives null and shows no toast.
                    if (isCancelled() || Canceled) {
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength>0) {
                        publishProgress("Загрузка файла", Long.toString((total * 100) / fileLength));
                    } else {
                        // An unknown (-1) or zero length gets a fixed 50 percent.
                        publishProgress("Загрузка файла", "50");
                    }
                    output.write(data, 0, count);
                }

                publishProgress("Загруженo "+Long.toString(total)+" байтов", "100");

                // Checked again because a cancel can arrive after the last read; with no listener
                // the file has no consumer and is deleted.
                if (!isCancelled() && !Canceled) {
                    if (this.eventListener != null) {
                        this.eventListener.onFileDownloaded(null, file.getAbsolutePath(), connection.getContentType());
                    } else {
                        file.delete();
                    }
                } else {
                    file.delete();
                }

            } catch (Exception e) {
                // getMessage may be null, and in that case onPostExecute shows nothing.
                return e.getMessage();
            } finally {
                // Runs on every return path inside the try, including the early error return and
                // the cancel return.
                if (connection != null)
                    connection.disconnect();
                try {
                    if (input!=null) {
                        input.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (output!=null) {
                        output.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. The separator is appended
     * so that a sibling shares no prefix: with base /a/tmp, the path /a/tmp2/x fails the "/a/tmp/"
     * test.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground and needs the Activity as its context.
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setTitle("Загрузка Файла");
        // The download loop sees the flag and stops at its next read.
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Canceled = true;
                dialog.dismiss();
            }
        });
        // Covers the dialog being cancelled other than by its button, such as with the back key.
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Canceled = true;
            }
        });
        this.progressDialog.show();

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        this.progressDialog.dismiss();
        if (!(result == null)) {
            Toast.makeText(this.context, result, Toast.LENGTH_LONG).show();
        }
        if (this.eventListener !=null) {
            this.eventListener.onEndTask();
        }
    }

    @Override
    protected void onProgressUpdate(String... message) {
        super.onProgressUpdate(message);
        progressDialog.setTitle(message[0]);
        // message[1] is the percent string from publishProgress.
        progressDialog.setProgress(Integer.parseInt(message[1]));
    }

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
