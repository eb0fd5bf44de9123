/*
 * Downloads one or more URLs into the public Downloads folder on a background thread and reports
 * the result to the user. doInBackground passes the paths to downloadAll, which calls downloadFile
 * for each one in turn. downloadFile sends the WebView cookies stored for the host and saves a 200
 * response under a name taken from Content-Disposition or from the URL. While copying, it
 * publishes a percentage for the current file that onProgressUpdate passes to a horizontal
 * progress dialog. The fields success, errorMessage and downloadedFile are written on the worker
 * thread and read by finishDownload after onPostExecute. On success the file is media-scanned,
 * then a popup at the bottom of the screen offers to open it through openFile.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Raw AsyncTask: params, progress and result are all Object, so every callback casts, and those
 * casts fix the real types to String[], Integer[] and Long.
 */
public class DownloadTask extends AsyncTask {
    /**
     * Shown from onPreExecute until finishDownload or onCancelled; setProgress values are
     * percentages against its default maximum of 100.
     */
    protected ProgressDialog progressDialog;
    /**
     * Adds up each file's Content-Length as downloadFile returns it, with 0 for a malformed URL or
     * a non-200 reply.
     */
    private long totalBytes = 0;
    /**
     * Group 1 is the name without quotes, for example `attachment; filename="r%20a.pdf"` gives
     * "r%20a.pdf"; an unquoted name ends at the next ';'. The match is case-sensitive.
     */
    private static final Pattern filenamePattern =
            Pattern.compile("attachment;\\s*filename\\s*=\\s*\"?((?<=\")[^\"]+|[^\";]+)\"?");

    private Context context;
    /**
     * True from onPreExecute until finishDownload or onCancelled.
     */
    private boolean inProgress = false;
    /**
     * Assigned as soon as the output file is opened, so it names the last file started, even if
     * that copy then failed.
     */
    private File downloadedFile;
    private boolean success = false;  // 다운로드 성공 여부를 추적하는 변수
    private String errorMessage;      // 실패 시 표시할 에러 메시지

    // 생성자: 파일을 다운로드하는 AsyncTask의 생성자
    public DownloadTask(Context context) {
        this.context = context;

        // Building the dialog here means the constructor needs a context that can show dialogs;
        // with setCancelable(false) the back key does not close it, so the empty cancel listener
        // has nothing to handle.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("다운로드 중입니다...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    /**
     * Picks a free name in Downloads: if "a.pdf" exists it tries "a (1).pdf", then "a (2).pdf",
     * and so on, returning the first path that does not exist yet.
     */
    private File createUniqueFile(String fileName) {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // This splits on the last dot only, so "report.final.pdf" gives "report.final" and "pdf";
        // a name without a dot stays whole and its candidates get no extension.
        String[] parts = fileName != null ? fileName.split("\\.(?=[^\\.]+$)") : null;

        File file = new File(directory, fileName);
        if (parts != null) {
            // The counter starts at 0 but the name uses i + 1, so the first retry is "(1)"; each
            // pass rebuilds from the original parts, not from the previous candidate.
            for (int i = 0; file.exists(); i++) {
                fileName = parts.length > 1 ? String.format("%s (%d).%s", parts[0], i + 1, parts[1]) : String.format("%s (%d)", parts[0], i + 1);
                file = new File(directory, fileName);
            }
        }
        return file; // 마지막 File 반환
    }

    /**
     * For `attachment; filename="a%2Fb.pdf"` the match is "a%2Fb.pdf", decoding gives "a/b.pdf",
     * and getName keeps only "b.pdf", so no directory part reaches createUniqueFile; URLDecoder
     * also turns '+' into a space. Returns null when the pattern does not match.
     */
    private String parseFileName(String contentDisposition) {
        try {
            Matcher m = filenamePattern.matcher(contentDisposition);
            if (m.find()) {
                String decoded = URLDecoder.decode(m.group(1), "UTF-8");
                return new File(decoded).getName();
            }
        }
        catch (IllegalStateException ex) {
            Log.d("AsyncDownloadTask", "Exception");
        }
        catch (UnsupportedEncodingException e) {
            Log.d("AsyncDownloadTask", "Exception");
        }
        return null;
    }

    /**
     * Returns the Content-Length the response reported. It stays 0 when the URL is malformed or
     * the reply is not 200. HttpURLConnection gives -1 when the server sends no length.
     */
    private int downloadFile(String downloadPath) throws IOException {
        HttpURLConnection httpConn = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        int contentLength = 0;

        URL url;
        try {
            url = new URL(downloadPath);
        } catch (MalformedURLException e) {
            // 다이얼로그는 메인 스레드에서 표시해야 한다
            new Handler(Looper.getMainLooper()).post(() ->
                    new AlertDialog.Builder(context)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage("다운로드 경로가 올바르지 않습니다.")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, null)
                            .show());
            return 0;
        }

        try {
            // Cookies come from the WebView's CookieManager, looked up with the host alone, so the
            // requests share the WebView's session.
            String cookies = CookieManager.getInstance().getCookie(url.getHost());
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("Cookie", cookies);

            // getResponseCode performs the request; a connection failure here lands in the
            // IOException branch below.
            int responseCode = httpConn.getResponseCode();
            // Only 200 is saved; any other code writes nothing, records the failure and returns 0,
            // and downloadAll moves on to the next path.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String disposition = httpConn.getHeaderField("Content-Disposition");
                String contentType = httpConn.getContentType();
                contentLength = httpConn.getContentLength();

                // Without Content-Disposition the name is the URL's last path segment.
                String fileName = disposition != null ? parseFileName(disposition) : Uri.parse(downloadPath).getLastPathSegment();
                Log.v("AsyncDownloadTask", "Content-Type = " + contentType);
                Log.v("AsyncDownloadTask", "Content-Disposition = " + disposition);
                Log.v("AsyncDownloadTask", "Content-Length = " + contentLength);
                Log.v("AsyncDownloadTask", "fileName = " + fileName);

                inputStream = httpConn.getInputStream();
                // The name is chosen only after the headers arrive, because it depends on
                // Content-Disposition.
                File targetFile = createUniqueFile(fileName);
                outputStream = new FileOutputStream(targetFile);
                this.downloadedFile = targetFile;
                int bytesRead = -1;
                byte[] buffer = new byte[4096];
                int totalBytesRead = 0;

                // Copies in 4 KB chunks; totalBytesRead is an int, and the 100L makes the
                // percentage product a long, so 2048 of 8192 bytes gives 2048 * 100 / 8192 = 25.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // The array must be an Integer[] because onProgressUpdate casts its argument
                    // to Integer[]; the value is the percentage of this file so far, against the
                    // dialog's maximum of 100, or 0 while the length is unknown.
                    publishProgress(new Integer[]{contentLength > 0 ? (int) (totalBytesRead * 100L / contentLength) : 0});  // 진행상황 업데이트
                }
                Thread.sleep(100);
                outputStream.close();
                inputStream.close();

                Log.i("AsyncDownloadTask", "File downloaded");
                // Only this line sets success to true, and every failure branch resets it, so
                // after several files it reflects the last one.
                success = true;  // 다운로드 성공
            } else {
                Log.d("AsyncDownloadTask", "No file to download. Server replied HTTP code: " + responseCode);
                errorMessage = "HTTP " + responseCode;
                success = false;
            }
        } catch (FileNotFoundException e) {
            Log.e("AsyncDownloadTask", "File creation failed", e);
            errorMessage = "파일을 생성할 수 없습니다.";
            success = false;
        } catch (SecurityException e) {
            Log.e("AsyncDownloadTask", "Permission denied");
            errorMessage = "파일 쓰기 권한이 없습니다.";
            success = false;
        } catch (IOException e) {
            Log.e("AsyncDownloadTask", "I/O error during download", e);
            errorMessage = "파일 다운로드 중 오류가 발생했습니다.";
            success = false;
        } catch (Exception e) {
            errorMessage = e.toString();
            Log.d("AsyncDownloadTask", "Exception");
            success = false;
        } finally {
            // The finally block always disconnects and closes the output stream again; a second
            // close on FileOutputStream has no effect. An IOException thrown by this close leaves
            // downloadFile and becomes a RuntimeException in downloadAll.
            if (httpConn != null) {
                httpConn.disconnect();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
        return contentLength;
    }
    /**
     * Runs the downloads one after another on the worker thread; an IOException from any file
     * stops the remaining paths.
     */
    protected Long downloadAll(String... downloadPaths) {
        try {
            for (String path : downloadPaths) {
                totalBytes += downloadFile(path);
            }
        }catch(IOException e){
            throw new RuntimeException(e);
        }
        return totalBytes;
    }

    /**
     * Runs on the main thread via onPostExecute; the totalBytes parameter is not read here.
     */
    protected void finishDownload(Long totalBytes) {
        inProgress = false;
        progressDialog.dismiss();

        // success and errorMessage keep the values from the last download.
        if (success) {
            // The scan makes the file visible in media stores; its callback may arrive off the
            // main thread, so the popup is posted to the main looper.
            MediaScannerConnection.scanFile(context, new String[]{downloadedFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        showDownloadCompletePopup(downloadedFile); // 기존에 정의한 함수 호출
                    });
                    Log.i("FILE", "OK");
                }
            });
        } else {
            // errorMessage holds the text from the last failing branch of downloadFile, such as
            // "HTTP 404".
            Toast.makeText(context, "파일 저장에 실패하였습니다."+"("+errorMessage+")", Toast.LENGTH_SHORT).show();
        }
    }

    protected void updateProgress(Integer... progress) {
        // progress[0] is the 0–100 percentage built in downloadFile's copy loop.
        progressDialog.setProgress(progress[0]);
    }

    /**
     * Opens a saved file with an external viewer, mapping its extension to a MIME type and showing
     * a toast on each kind of failure.
     */
    public void openFile(File file) {
        try {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

            // 파일 이름에서 확장자를 직접 추출
            String fileName = file.getName();
            // Takes the text after the last dot, so "r.tar.gz" gives "gz"; with no dot lastIndexOf
            // is -1 and the whole name becomes the extension.
            String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);

            String mimeType = null;

            // HWP 파일 특별 처리
            if ("hwp".equalsIgnoreCase(fileExtension) || "hwpx".equalsIgnoreCase(fileExtension)) {
                mimeType = "application/hwp";
            } else {
                // 다른 파일 형식은 MimeTypeMap 사용
                mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
            }

            if (mimeType == null) {
                Toast.makeText(context, "연결된 애플리케이션이 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                uri = FileProvider.getUriForFile(
                        context,
                        context.getApplicationContext().getPackageName() + ".provider",
                        file
                );
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }

            intent.setDataAndType(uri, mimeType);
            context.startActivity(intent);

        } catch (StringIndexOutOfBoundsException e) {
            Log.e("AsyncDownloadTask", "File name parsing error");
            Toast.makeText(context, "파일명 형식이 올바르지 않습니다.", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Log.e("AsyncDownloadTask", "Security exception");
            Toast.makeText(context, "파일 접근 권한이 없습니다.", Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException e) {
            Log.e("AsyncDownloadTask", "No app found to open file");
            Toast.makeText(context, "파일을 열 수 있는 앱이 없습니다.", Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            Log.e("AsyncDownloadTask", "FileProvider configuration error");
            Toast.makeText(context, "파일 공유 설정 오류입니다.", Toast.LENGTH_SHORT).show();
        } catch(Exception e) {
            Toast.makeText(context, "파일 열기에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            Log.d("AsyncDownloadTask", "Exception");
        }
    }
    /**
     * The context must be an Activity, since its window's decor view anchors the popup; the popup
     * is not focusable, so touches outside it still reach the activity.
     */
    private void showDownloadCompletePopup(File file) {
        // 팝업 레이아웃 인플레이트
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = inflater.inflate(LayoutRes.popup_download_complete, null);

        // 팝업 윈도우 생성
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
        );

        // 팝업 윈도우 배경 설정 (그림자 효과)
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setElevation(16f);

        // 파일명과 "다운로드가 완료되었습니다" 메시지 설정
        TextView messageText = popupView.findViewById(DrawableRes.text_message);
        messageText.setText(file.getName() + "\n다운로드가 완료되었습니다.");

        // "열기" 버튼 설정
        Button openButton = popupView.findViewById(DrawableRes.button_open);
        openButton.setOnClickListener(v -> dismissAndOpenFile(popupWindow, popupView, file, v));

        // 3초 후 팝업 닫기
        new Handler(Looper.getMainLooper()).postDelayed(() -> dismissIfShowing(popupWindow, popupView), 3000);

        // 팝업을 화면 하단에 표시
        View activityRoot = ((Activity) context).getWindow().getDecorView().getRootView();
        // Centered horizontally, 100 px up from the bottom edge.
        popupWindow.showAtLocation(activityRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
    }
    /**
     * Fades the content over 300 ms and dismisses the window only when the animation ends, so the
     * fade stays visible.
     */
    private void fadeOutAndDismiss(PopupWindow popupWindow, View popupView) {
        Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        fadeOut.setDuration(300);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                // Checked again because the timer and the button can each start a fade, and the
                // second one must not dismiss twice.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        popupView.startAnimation(fadeOut);
    }

    /**
     * Starts the fade and launches the viewer at once, without waiting for the animation.
     */
    private void dismissAndOpenFile(PopupWindow popupWindow, View popupView, File file, View v) {
        fadeOutAndDismiss(popupWindow, popupView);
        openFile(file);
    }

    private void dismissIfShowing(PopupWindow popupWindow, View popupView) {
        if (popupWindow.isShowing()) {
            fadeOutAndDismiss(popupWindow, popupView);
        }
    }
    @Override
    protected Object doInBackground(Object[] objects) {
        // The cast needs the array itself to be a String[], as when execute is given a String[];
        // an Object[] of strings would throw ClassCastException.
        return downloadAll((String[])objects);
    }

    @Override
    protected void onCancelled() {
        // Dismisses the dialog that finishDownload would otherwise close, because onPostExecute
        // does not run after cancellation.
        inProgress = false;
        progressDialog.dismiss();
        Toast.makeText(context, "다운로드가 취소되었습니다.", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(Object o) {
        finishDownload((Long)o);
    }

    @Override
    protected void onPreExecute() {
        inProgress = true;
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Object[] integers) {
        // Matches the Integer[] created by publishProgress in downloadFile.
        updateProgress((Integer[])integers);
    }

}
