/*
 * Static helpers that several screens share. They cover code-built dialogs for messages,
 * passwords, text, colours and lists; BBCode-to-styled-text conversion; reading, copying and
 * handing files to other apps; importing certificates and key containers into the app's private
 * PKI folders; a QR code for the download link; push-token registration; and cache clearing.
 * Dialog helpers report through small listener interfaces, and their cancel paths reach OnCanceled
 * through withCancel. The import helpers write under the private app directory and then reload the
 * crypto storage.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.xml.sax.XMLReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Tools {

    /**
     * Must match the authority of the FileProvider declared in the manifest, or getUriForFile in
     * uriStarter throws.
     */
    static final String FILE_PROVIDER_AUTHORITY = "by.valvirix.d1bdg.s2mobile.fileprovider";
    static final String APP_DOWNLOAD_URL = "https://downloads.example/s2mobile/s2mobile.apk";

    /**
     * Used only by the instance method ClearCache.
     */
    Context context;

    public Tools(Context context) {
        this.context = context;
    }

    /**
     * Common base of the dialog listeners, so withCancel can report a cancel to any of them.
     */
    interface OnCanceledListener {
        void OnCanceled();
    }

    public interface OnClickStringListener extends OnCanceledListener {
        void OnEntered(String s);
    }

    public interface OnClickStringListener2 extends OnCanceledListener {
        void OnEntered(String s1, String s2);
    }

    public interface OnClickColorListener extends OnCanceledListener {
        void OnEntered(int i);
    }

    /**
     * Outcome of an import or registration: OnOK on success, or OnFailure with a message meant for
     * display.
     */
    public interface OnSuccessListener {
        void OnOK();
        void OnFailure(String Message);
    }

    public static class IOUtil {
        /**
         * Reads the whole file into memory; the stream is closed even when reading fails.
         */
        public static byte[] readFile(String path) throws IOException {
            InputStream is = new FileInputStream(path);
            try {
                return readStream(is);
            } finally {
                is.close();
            }
        }

        /**
         * Copies the stream in 8 KB chunks until read returns -1; it does not close the stream, so
         * callers must.
         */
        static byte[] readStream(InputStream is) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int l;
            while ((l = is.read(buf)) != -1) bos.write(buf, 0, l);
            return bos.toByteArray();
        }
    }

    //Зачёркивание для тегов <strike>, <s>, <del>
    public static class StrikeHtmlTagHandler implements Html.TagHandler {
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Only strike, s and del are handled, in any letter case; every other tag returns at
            // once.
            if (!tag.equalsIgnoreCase("strike") && !tag.equalsIgnoreCase("s") && !tag.equalsIgnoreCase("del")) return;
            int len = output.length();
            if (opening) {
                // An opening tag leaves a zero-length marker span at the current end of the text,
                // which records where the struck-through run starts.
                output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
            } else {
                StrikethroughSpan[] spans = output.getSpans(0, len, StrikethroughSpan.class);
                // On close, the last marker in the returned array is taken and replaced by a real
                // span from its start to the current end. For example, in ab<s>cd</s> the marker
                // sits at 2 and the span covers 2..4, while an empty run such as <s></s> gets no
                // span.
                for (int i = spans.length - 1; i >= 0; i--) {
                    if (output.getSpanFlags(spans[i]) == Spannable.SPAN_MARK_MARK) {
                        int start = output.getSpanStart(spans[i]);
                        output.removeSpan(spans[i]);
                        if (start != len)
                            output.setSpan(new StrikethroughSpan(), start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    }
                }
            }
        }
    }

    //[b] [i] [u] [s] [color=#rrggbb] -> форматированный текст
    public static Spanned BBCode2Spanned(String text) {
        // Null becomes empty text. The input is HTML-escaped first, so angle brackets and
        // ampersands typed by the user stay literal and only the bracket codes below turn into
        // tags.
        String html = TextUtils.htmlEncode(text == null ? "" : text);
        // Example: [b]hi[/b] becomes <b>hi</b>. Escaping has already turned quotes into &quot;, so
        // the colour pattern allows an optional &quot; on each side: [color="#ff0000"] arrives as
        // [color=&quot;#ff0000&quot;] and becomes <font color="#ff0000">. Both CRLF and LF become
        // <br>.
        html = html.replaceAll("(?i)\\[(/?)(b|i|u)\\]", "<$1$2>")
                .replaceAll("(?i)\\[s\\]", "<strike>")
                .replaceAll("(?i)\\[/s\\]", "</strike>")
                .replaceAll("(?i)\\[color=(?:&quot;)?(#?[0-9a-z]+)(?:&quot;)?\\]", "<font color=\"$1\">")
                .replaceAll("(?i)\\[/color\\]", "</font>")
                .replace("\r\n", "<br>")
                .replace("\n", "<br>");
        // The strike handler receives the <strike> tags produced from [s].
        return Html.fromHtml(html, null, new StrikeHtmlTagHandler());
    }

    static boolean hasCaption(String caption) {
        return caption != null && !caption.isEmpty();
    }

    /**
     * Converts dp to pixels by multiplying by the display density and truncating; for example, 20
     * dp at density 2.75 gives 55 px.
     */
    static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shared vertical container for code-built dialogs, with 20 dp of padding at the sides, 8 dp
     * at the top and none at the bottom.
     */
    static LinearLayout dialogLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(context, 20), dp(context, 8), dp(context, 20), 0);
        return layout;
    }

    /**
     * Adds a single-line field to the layout; when password is set, its text is masked.
     */
    static EditText addEdit(LinearLayout layout, String hint, boolean password) {
        EditText edit = new EditText(layout.getContext());
        edit.setHint(hint);
        edit.setSingleLine(true);
        if (password)
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(edit);
        return edit;
    }

    public static void ShowMessage(Context context, String title, String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(R.mipmap.info)
                .setMessage(msg)
                .setPositiveButton("OK", listener)
                .create().show();
    }

    /**
     * Passes an empty middle caption, so only the positive and negative buttons can appear; this
     * method's second button therefore becomes the negative one.
     */
    public static void ShowMessageEx(Context context, String title, String msg, int icon,
                                     String button1, DialogInterface.OnClickListener listener1,
                                     String button2, DialogInterface.OnClickListener listener2) {
        ShowMessageEx2(context, title, msg, icon, button1, listener1, "", null, button2, listener2);
    }

    /**
     * Captions map to the positive, neutral and negative buttons in argument order, and each
     * button is added only if its caption is non-empty.
     */
    public static void ShowMessageEx2(Context context, String title, String msg, int icon,
                                      String button1, DialogInterface.OnClickListener listener1,
                                      String button2, DialogInterface.OnClickListener listener2,
                                      String button3, DialogInterface.OnClickListener listener3) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(icon)
                .setMessage(msg);
        if (hasCaption(button1)) builder.setPositiveButton(button1, listener1);
        if (hasCaption(button2)) builder.setNeutralButton(button2, listener2);
        if (hasCaption(button3)) builder.setNegativeButton(button3, listener3);
        builder.create().show();
    }

    /**
     * No has no handler, so it only closes the dialog.
     */
    public static void QuestionDialog(Activity activity, String title, String msg, DialogInterface.OnClickListener onYes) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setIcon(R.mipmap.question_mark)
                .setMessage(msg)
                .setPositiveButton("Да", onYes)
                .setNegativeButton("Нет", null)
                .create().show();
    }

    /**
     * OK returns the typed text, which may be empty; Cancel and back both go to OnCanceled through
     * withCancel.
     */
    public static void PassDialog(Context context, String caption, final OnClickStringListener listener) {
        LinearLayout layout = dialogLayout(context);
        final EditText pass = addEdit(layout, "Пароль", true);
        withCancel(new AlertDialog.Builder(context)
                .setTitle("Введите пароль")
                .setIcon(R.mipmap.lock)
                .setMessage(caption)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.OnEntered(pass.getText().toString());
                    }
                }), "Отмена", listener)
                .create().show();
    }

    //Новый пароль дважды; диалог не закрывается, пока пароль пуст или не совпадает
    public static void TwoPassDialog(final Context context, String title, String okCaption, String cancelCaption,
                                     final OnClickStringListener listener) {
        // The positive button is created without a listener and replaced after show, because
        // getButton returns null before the dialog is shown. A listener set on the button itself
        // also stops the dialog from closing by itself, so it closes only when checkNewPass
        // accepts the input.
        LinearLayout layout = dialogLayout(context);
        final EditText pass1 = addEdit(layout, "Новый пароль", true);
        final EditText pass2 = addEdit(layout, "Повторите пароль", true);
        final AlertDialog dialog = passDialogBuilder(context, title, layout, okCaption, cancelCaption, listener);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String p = pass1.getText().toString();
                if (checkNewPass(context, p, pass2.getText().toString())) {
                    dialog.dismiss();
                    listener.OnEntered(p);
                }
            }
        });
    }

    //Старый пароль и новый дважды; передаёт (старый, новый)
    public static void ThreePassDialog(final Context context, String title, String okCaption, String cancelCaption,
                                       final OnClickStringListener2 listener) {
        // Only the two new-password fields are checked; the old password is passed as typed, even
        // when empty, for the listener to verify.
        LinearLayout layout = dialogLayout(context);
        final EditText passOld = addEdit(layout, "Старый пароль", true);
        final EditText pass1 = addEdit(layout, "Новый пароль", true);
        final EditText pass2 = addEdit(layout, "Повторите новый пароль", true);
        final AlertDialog dialog = passDialogBuilder(context, title, layout, okCaption, cancelCaption, listener);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String p = pass1.getText().toString();
                if (checkNewPass(context, p, pass2.getText().toString())) {
                    dialog.dismiss();
                    listener.OnEntered(passOld.getText().toString(), p);
                }
            }
        });
    }

    /**
     * Builds the dialog without showing it, so callers can show it and then take over the positive
     * button.
     */
    static AlertDialog passDialogBuilder(Context context, String title, View view, String okCaption,
                                         String cancelCaption, OnCanceledListener listener) {
        return withCancel(new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(R.mipmap.lock)
                .setView(view)
                .setPositiveButton(okCaption, null), cancelCaption, listener)
                .create();
    }

    //Кнопка отмены и закрытие диалога кнопкой "назад" сообщают слушателю об отмене
    static AlertDialog.Builder withCancel(AlertDialog.Builder builder, String cancelCaption, final OnCanceledListener listener) {
        // The listener is called without a null check, so it must not be null. The cancel button
        // dismisses rather than cancels the dialog, so each path calls OnCanceled exactly once.
        return builder
                .setNegativeButton(cancelCaption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.OnCanceled();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.OnCanceled();
                    }
                });
    }

    /**
     * The empty check runs first, so two empty fields give the empty-password toast. The method
     * returns true only for a non-empty password that equals its repeat.
     */
    static boolean checkNewPass(Context context, String pass, String passRepeat) {
        if (pass.isEmpty()) {
            Toast.makeText(context, "Пароль не может быть пустым", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!pass.equals(passRepeat)) {
            Toast.makeText(context, "Пароли не совпадают", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The field starts with the given text, and OK returns the edited text untrimmed.
     */
    public static void EditDialog(Context context, String title, String hint, String text, final OnClickStringListener listener) {
        LinearLayout layout = dialogLayout(context);
        final EditText edit = addEdit(layout, hint, false);
        edit.setText(text);
        withCancel(new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.OnEntered(edit.getText().toString());
                    }
                }), "Отмена", listener)
                .create().show();
    }

    /**
     * Offers eight fixed colours; tapping a swatch closes the dialog and passes that colour's ARGB
     * int. The 16 dp padding set here replaces the padding from dialogLayout.
     */
    public static void ColorDialog(Activity activity, String title, final OnClickColorListener listener) {
        final int[] colors = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE,
                Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.rgb(0xFF, 0x80, 0x00)};
        LinearLayout layout = dialogLayout(activity);
        layout.setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16));
        AlertDialog.Builder builder = withCancel(new AlertDialog.Builder(activity)
                .setView(layout), "Отмена", listener);
        if (hasCaption(title)) builder.setTitle(title);
        // The dialog is created before the swatches exist, so their click handlers can dismiss it.
        final AlertDialog dialog = builder.create();
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            // A new row starts when the index is a multiple of four, which gives two rows of four.
            // Index 0 always creates a row, so row is never null when a swatch is added.
            if (i % 4 == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                layout.addView(row);
            }
            // Copied into a final local so each swatch's click handler reports its own colour.
            final int color = colors[i];
            View swatch = new View(activity);
            GradientDrawable background = new GradientDrawable();
            background.setColor(color);
            background.setStroke(dp(activity, 1), Color.GRAY);
            swatch.setBackground(background);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48));
            lp.setMargins(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6));
            swatch.setLayoutParams(lp);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.OnEntered(color);
                }
            });
            row.addView(swatch);
        }
        dialog.show();
    }

    /**
     * Returns the chosen string itself, looked up by the clicked index, rather than the index.
     */
    public static void ArraySelector(Context context, String title, final String[] items, int icon,
                                     final OnClickStringListener listener) {
        withCancel(new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(icon)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.OnEntered(items[which]);
                    }
                }), "Отмена", listener)
                .create().show();
    }

    /**
     * Both values are trimmed before being returned, so spaces around the host or service are
     * dropped.
     */
    public static void aspredSettingsDialog(Context context, String title, String host, String service,
                                            final OnClickStringListener2 listener) {
        LinearLayout layout = dialogLayout(context);
        final EditText editHost = addEdit(layout, "Адрес сервера", false);
        editHost.setText(host);
        final EditText editService = addEdit(layout, "Сервис", false);
        editService.setText(service);
        withCancel(new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(R.mipmap.settings)
                .setView(layout)
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.OnEntered(editHost.getText().toString().trim(), editService.getText().toString().trim());
                    }
                }), "Отмена", listener)
                .create().show();
    }

    //QR-код со ссылкой на загрузку приложения
    public static void ShowQR(Context context) {
        // Encodes the download address as a 512 by 512 QR matrix and paints each module black or
        // white into a row-major pixel array at index y*w+x. Any encoding failure shows a toast
        // and no dialog.
        Bitmap bitmap;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(APP_DOWNLOAD_URL, BarcodeFormat.QR_CODE, 512, 512);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        } catch (Exception e) {
            Toast.makeText(context, "Ошибка создания QR-кода: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        imageView.setAdjustViewBounds(true);
        new AlertDialog.Builder(context)
                .setTitle("Загрузка приложения")
                .setIcon(R.mipmap.info)
                .setMessage(APP_DOWNLOAD_URL)
                .setView(imageView)
                .setPositiveButton("Закрыть", null)
                .create().show();
    }

    /**
     * writeFile closes the source stream, and an existing destination is overwritten.
     */
    public static void copy(File src, File dst) throws IOException {
        writeFile(dst, new FileInputStream(src));
    }

    /**
     * Opening the FileOutputStream truncates an existing file, so the write replaces the old
     * contents; the stream is closed even if writing fails.
     */
    static void writeFile(File file, byte[] data) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    //Записать в файл всё содержимое потока; поток закрывается
    static void writeFile(File file, InputStream is) throws IOException {
        // The whole stream is read into memory before the target is opened, and the input is
        // closed in finally whether reading or writing fails.
        try {
            writeFile(file, IOUtil.readStream(is));
        } finally {
            is.close();
        }
    }

    //Путь к файлу по Uri из системного выбора файла; content:// копируется во временный каталог
    public static String getPath(Context context, Uri uri) {
        // A URI with no scheme or with the file scheme is already a local path and is returned
        // unchanged.
        if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        String name = null;
        // The provider's display name is preferred; when it is missing or empty, the last segment
        // of the URI is used.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) name = cursor.getString(0);
            cursor.close();
        }
        if (name == null || name.isEmpty()) name = uri.getLastPathSegment();
        // getName keeps only the last path component, so a name like a/b.txt is stored as b.txt in
        // the temp folder, and a later pick with the same name overwrites it. Any copy failure
        // returns null.
        File file = new File(context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath()
                + AppInfo.S2_APP_PATH_TMP, new File(name).getName());
        try {
            writeFile(file, context.getContentResolver().openInputStream(uri));
        } catch (Exception e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Runs the task at once when already on the main thread; otherwise it posts the task to the
     * main looper.
     */
    static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    //Открыть файл в другом приложении через FileProvider
    public static void uriStarter(final Context context, File file, String mimeType, final int requestCode) {
        // FileProvider exposes the private file as a content URI, and the read-grant flag lets the
        // receiving app open it.
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a context that is not an activity requires the new-task flag.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A negative request code, or a context that is not an activity, starts the
                    // viewer without waiting for a result. If no app handles the type, a toast is
                    // shown instead.
                    if (requestCode >= 0 && context instanceof Activity)
                        ((Activity) context).startActivityForResult(intent, requestCode);
                    else
                        context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Не найдено приложение для открытия файла", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //Сохранить массив в файл и открыть его в другом приложении
    public static File arrayAsFileStarter(final Context context, byte[] data, String fileName, String mimeType, int requestCode) {
        try {
            // normalizeMimeType lowercases the type and drops its parameters, so Application/PDF;
            // charset=x becomes application/pdf.
            String mime = mimeType == null ? null : Intent.normalizeMimeType(mimeType);
            String name = new File(fileName).getName();
            // An extension is appended only when the name has no dot after its first character.
            // For example, report with application/pdf becomes report.pdf, with the pdf fallback
            // covering a missing map entry, while a name that already has an extension is kept.
            if (name.lastIndexOf('.') <= 0 && mime != null) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                if (ext == null && mime.equals("application/pdf")) ext = "pdf";
                if (ext != null) name = name + "." + ext;
            }
            // The file is written to the app's external files folder, which ClearCache empties.
            // The method returns the file, or returns null after posting an error toast on any
            // failure.
            File file = new File(context.getExternalFilesDir(AppInfo.S2_APP_NAME), name);
            writeFile(file, data);
            uriStarter(context, file, mime, requestCode);
            return file;
        } catch (final Exception e) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Ошибка открытия файла: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }
    }

    /**
     * For a storage name s the result ends in /s/, with a trailing slash so a file name can be
     * appended directly.
     */
    static String storageDir(Context context, String storage) {
        return context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath()
                + "/" + AppInfo.S2_APP_DIR_PKI_STORAGE + "/" + storage + "/";
    }

    //Импорт сертификата; в личное хранилище - только при наличии его ключевого контейнера
    public static void ImportCert2EPKI(Context context, String fileName, String storage, OnSuccessListener listener) {
        D1ACrypto.CertInfo ci = new D1ACrypto.CertInfo();
        // A non-zero return from the native parser means the file could not be read as a
        // certificate.
        if (D1ACrypto.NativeGetCertInfo(fileName, ci) != 0) {
            listener.OnFailure("Ошибка формата сертификата");
            return;
        }
        // For the personal store, a key container named after the certificate's subject key id
        // must already exist in the EPKI folder; other stores skip this check.
        if (storage.equals(AppInfo.S2_APP_DIR_PKI_MY)) {
            File epki = new File(context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath()
                    + AppInfo.S2_APP_PATH_EPKI + ci.subjectKeyId + ".epki");
            if (!epki.isFile()) {
                listener.OnFailure("Для сертификата " + ci.SN + " не найден личный ключ. Сначала импортируйте ключевой контейнер");
                return;
            }
        }
        try {
            // The copy is named by serial number, so importing the same certificate again
            // overwrites the stored one.
            copy(new File(fileName), new File(storageDir(context, storage) + ci.SN + ".cer"));
        } catch (IOException e) {
            listener.OnFailure("Ошибка сохранения сертификата: " + e.getMessage());
            return;
        }
        listener.OnOK();
    }

    //Импорт ключевого контейнера с сертификатами: ключ в EPKI, сертификаты в MY, CERTS и ROOT
    public static void ImportEPKI(final Context context, final String fileName, final boolean fromAssets,
                                  final OnSuccessListener listener) {
        // The password is asked for first, and all work happens in the OK callback. Cancelling
        // closes the dialog without calling the listener.
        PassDialog(context, new File(fileName).getName(), new OnClickStringListener() {
            @Override
            public void OnEntered(String password) {
                String dir = context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath();
                File src = new File(fileName);
                // An asset has no file path, so it is first copied to the temp folder; that copy
                // is deleted after the import whatever the outcome.
                if (fromAssets) {
                    src = new File(dir + AppInfo.S2_APP_PATH_TMP, src.getName());
                    try {
                        writeFile(src, context.getAssets().open(fileName));
                    } catch (IOException e) {
                        listener.OnFailure("Ошибка чтения файла: " + e.getMessage());
                        return;
                    }
                }
                String error = importEPKIFile(context, src, password);
                if (fromAssets) src.delete();
                if (error != null) listener.OnFailure(error);
                else listener.OnOK();
            }

            @Override
            public void OnCanceled() {
            }
        });
    }

    /**
     * Returns null on success or a message to show. The native import must succeed with the
     * password and yield a user certificate that parses before anything is written.
     */
    static String importEPKIFile(Context context, File src, String password) {
        D1ACrypto.D1TLSCertificates d1Certs = new D1ACrypto.D1TLSCertificates();
        if (AppInfo.getApplication().CryptoLib.TLSImportEPKI(src.getAbsolutePath(), password, d1Certs) != 0)
            return "Неверный пароль или повреждённый ключевой контейнер";
        D1ACrypto.CertInfo ci = new D1ACrypto.CertInfo();
        if (d1Certs.UserCert == null || D1ACrypto.NativeGetCertInfoBin(d1Certs.UserCert, ci) != 0)
            return "Ключевой контейнер не содержит сертификата пользователя";
        String dir = context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath();
        try {
            // The container itself goes to the EPKI folder, named by the public-key digest, and
            // the user certificate goes to MY under its serial number.
            copy(src, new File(dir + AppInfo.S2_APP_PATH_EPKI + D1ACrypto.getPubKeyDigest(ci.PubKey) + ".epki"));
            writeFile(new File(dir + AppInfo.S2_APP_PATH_MY + ci.SN + ".cer"), d1Certs.UserCert);
            if (d1Certs.Certs != null) {
                // The chain skips the user certificate and any certificate that fails to parse;
                // self-signed ones go to ROOT and the rest to CERTS. An IO error stops the loop
                // and leaves the files already written in place.
                for (byte[] cert : d1Certs.Certs) {
                    if (Arrays.equals(cert, d1Certs.UserCert)) continue;
                    D1ACrypto.CertInfo info = new D1ACrypto.CertInfo();
                    if (D1ACrypto.NativeGetCertInfoBin(cert, info) != 0) continue;
                    writeFile(new File(storageDir(context, info.selfSigned ? AppInfo.S2_APP_DIR_PKI_ROOT
                            : AppInfo.S2_APP_DIR_PKI_CERTS) + info.SN + ".cer"), cert);
                }
            }
        } catch (IOException e) {
            return "Ошибка сохранения: " + e.getMessage();
        }
        // Reloads the stores so the newly written certificates are picked up.
        AppInfo.getApplication().LoadStorage();
        return null;
    }

    //Загрузка сертификата по ссылке и импорт в личное хранилище
    public static void downloadAndImportCert(final Activity activity, final String url) {
        // The download task is created and started on the UI thread; only the downloaded callback
        // does any work, and the error callback does nothing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CertAsyncTasks(activity, CertAsyncTasks.CERT_TASK_DOWNLOAD_FILE, new CertAsyncTasks.EventListener() {
                    @Override
                    public void onEndTask() {
                    }

                    @Override
                    public void onError(String message) {
                    }

                    @Override
                    public String onGetString(int id) {
                        return null;
                    }

                    @Override
                    public void onFileDownloaded(byte[] data, final String FileName, String ContentType) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // FileName is treated as a local path; the file is deleted after
                                // the import whether it succeeds or fails, and the outcome is
                                // shown as a toast.
                                ImportCert2EPKI(activity, FileName, AppInfo.S2_APP_DIR_PKI_MY, new OnSuccessListener() {
                                    @Override
                                    public void OnOK() {
                                        new File(FileName).delete();
                                        Toast.makeText(activity, "Сертификат успешно импортирован", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void OnFailure(String Message) {
                                        new File(FileName).delete();
                                        Toast.makeText(activity, Message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }
                }).execute(url, null);
            }
        });
    }

    /**
     * True only when Google Play services report SUCCESS; any other status counts as unavailable.
     */
    public static boolean checkPlayServices(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    //Регистрация токена push-уведомлений на сервере с сертификатом certSn
    public static void setFCM(final Activity activity, final String certSn, final String keyPass, final boolean ent,
                              final boolean enable, final OnSuccessListener listener) {
        // A missing certificate fails at once without contacting Firebase. The listener may be
        // null throughout this method.
        if (certSn == null || certSn.isEmpty()) {
            if (listener != null) listener.OnFailure("Не выбран сертификат для уведомлений");
            return;
        }
        // The one-element array is used as a lock and a flag, so only the first of success or
        // error reaches the listener, even if both callbacks fire on different threads.
        final boolean[] done = {false};
        final AssistAsyncTasks.EventListener taskListener = new AssistAsyncTasks.EventListener() {
            void finish(final String error) {
                synchronized (done) {
                    if (done[0]) return;
                    done[0] = true;
                }
                if (listener == null) return;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) listener.OnOK();
                        else listener.OnFailure(error);
                    }
                };
                // With an activity the result is delivered on its UI thread; without one it runs
                // on whatever thread called finish.
                if (activity != null) activity.runOnUiThread(r);
                else r.run();
            }

            @Override
            public void onStartTask() {
            }

            @Override
            public void onEndTask() {
            }

            @Override
            public String onGetString(int index) {
                return null;
            }

            @Override
            public void onFileDownloaded(byte[] fileData, String fileName, String fileType) {
                // Any completed download counts as success, and its contents are not inspected.
                finish(null);
            }

            @Override
            public void onObjectsCount(int countNew, int countAll) {
            }

            @Override
            public void onObjects(ArrayList<HashMap<String, String>> objects) {
            }

            @Override
            public void onError(String error) {
                finish(error);
            }
        };
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                String body;
                try {
                    // Builds a form-encoded body, for example token=abc%3A1&ent=true&enable=false.
                    // getResult throws if the token request failed, and that turns into the error
                    // callback.
                    body = "token=" + URLEncoder.encode(task.getResult().getToken(), "UTF-8")
                            + "&ent=" + ent + "&enable=" + enable;
                } catch (Exception e) {
                    taskListener.onError("Не удалось получить токен уведомлений");
                    return;
                }
                AssistAsyncTasks fcmTask = new AssistAsyncTasks(activity, AssistAsyncTasks.ASSIST_TASK_SET_FCM_TOKEN,
                        taskListener, false);
                if (activity != null) fcmTask.execute(body, certSn, keyPass);
                else fcmTask.executeInThread(body, certSn, keyPass);
            }
        });
    }

    public static void showFCMTokenInfo(final Activity activity, final SharedPreferences sharedPrefs) {
        // Shows the current push token and the certificate serial stored under
        // pref_notification_cert_sn as selectable text. A failed token request shows a
        // placeholder, and an empty serial shows a not-registered note.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                String token;
                try {
                    token = task.getResult().getToken();
                } catch (Exception e) {
                    token = "не получен";
                }
                String sn = sharedPrefs.getString("pref_notification_cert_sn", "");
                TextView textView = new TextView(activity);
                textView.setTextIsSelectable(true);
                textView.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), 0);
                textView.setText("Токен:\n" + token + "\n\nСертификат:\n" + (sn.isEmpty() ? "не зарегистрирован" : sn));
                new AlertDialog.Builder(activity)
                        .setTitle("Токен уведомлений")
                        .setIcon(R.mipmap.info)
                        .setView(textView)
                        .setPositiveButton("OK", null)
                        .create().show();
            }
        });
    }

    public void ClearCache() {
        // Clears the WebView cache and all cookies, then deletes plain files, but not subfolders,
        // from the temp folder and the external app folder. A folder that is missing or cannot be
        // listed yields null and is skipped.
        new WebView(context).clearCache(true);
        CookieManager.getInstance().removeAllCookies(null);
        File[] dirs = {new File(context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() + AppInfo.S2_APP_PATH_TMP),
                context.getExternalFilesDir(AppInfo.S2_APP_NAME)};
        for (File dir : dirs) {
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) continue;
            for (File f : files)
                if (f.isFile()) f.delete();
        }
        Toast.makeText(context, "Кэш очищен", Toast.LENGTH_SHORT).show();
    }
}
