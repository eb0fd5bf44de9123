package app.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Android 파일 다운로드 구현 Task
 *  Remote URL 링크로부터 첨부파일에 대한 정보를 확인 후 Local 다운로드 폴더로 파일을 다운로드한다.
 *
 */
public class FileDownloadTask extends AsyncTask {

	private boolean running = false;
	/**
	 * One flag serves the whole batch. Each download overwrites it; the final toast reports
	 * success only when every file was also counted as downloaded.
	 */
	private boolean succeeded = false;
	private String errorMessage;
	private int totalCount;
	private int progress = 0;
	private Context context;
	protected ProgressDialog progressDialog;
	private File downloadedFile;

    // 파일 다운로드 Task 생성자
	public FileDownloadTask(Context _context) {
		context = _context;
		progressDialog = new ProgressDialog(_context);
		progressDialog.setMessage("다운로드 중입니다...");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The back key cannot dismiss the dialog. It closes only through finishDownload or
		// onCancelled.
		progressDialog.setCancelable(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface arg0) {
				// 취소 시 별도 처리 없음
			}
		});
	}

	// 새로운 파일생성
	private static File createDownloadFile(String filename) {
		File downloadFolder = null;
		File file = null;

		/* 파일명 */
		String[] fileName = null;
		if (filename != null)
			fileName = filename.split("\\.(?=[^\\.]+$)");

		long now = System.currentTimeMillis();
		Locale systemLocale = Locale.getDefault();

        // Date 포맷 설정
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", systemLocale);
		String dateString = simpleDateFormat.format(new Date(now));

		// 다운로드 폴더 설정 (Downlaod)
		downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// 파일 생성
		if (fileName != null && downloadFolder != null && dateString != null) {
			// The name pattern is base_yyyyMMdd_HHmmss.ext, or base_yyyyMMdd_HHmmss for a name
			// without a dot. The second-resolution stamp keeps repeated downloads of the same file apart.
			String newFileName = fileName.length > 1 ? String.format("%s_%s.%s", fileName[0], dateString, fileName[1]) : String.format("%s_%s", fileName[0], dateString);
			file = new File(downloadFolder, newFileName);
		}

		// 동일한 이름의 파일명이 존재하는 경우 카운트 추가.
		if (file != null && fileName != null) {
			int fn_Count = 0;
			// If the stamped name is taken, it tries "base (1).ext", "base (2).ext" and so on.
			// These names drop the timestamp.
			while (file.exists()) {
				fn_Count++;
				String newFileName = fileName.length > 1 ? String.format("%s (%d).%s", fileName[0], fn_Count, fileName[1]) : String.format("%s (%d)", fileName[0], fn_Count);
				file = new File(downloadFolder, newFileName);
			}
		}
		return file;
	}

	// 다운로드 파일 명 확인 (URL로 부터 읽어온 response header에서 content-disposition을 체크한다.)
	private static final Pattern contentDispositionPattern = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"?((?<=\")[^\"]+|[^\";]+)\"?");
	private String parseFileName(String contentDisposition) {
		String fileName = null;

		try {
			Matcher m = contentDispositionPattern.matcher(contentDisposition);
			if (m.find()) {
				// Percent-escapes and '+' are decoded as UTF-8, so "a%20b.pdf" becomes "a b.pdf".
				fileName = URLDecoder.decode(m.group(1), "UTF-8");
				// 경로 정보는 제외하고 파일 이름만 사용한다.
				fileName = new File(fileName).getName();
			}
		} catch (IllegalStateException ex) {
			Log.d("AsyncDownloadTask", "IllegalStateException");
		} catch (UnsupportedEncodingException ex) {
			Log.d("AsyncDownloadTask", "UnsupportedEncodingException");
		}
		return fileName;
	}


    // 파일 다운로드 함수 (URL의 경우, 파일 이름이 명확치 않으므로 HTTP Header 에서 파일 정보를 읽어온다.)
	private int downloadFile(String urlString) throws IOException {
		Log.d("AsyncDownloadTask", "urlString : " + urlString);
		HttpURLConnection httpConn = null;
		URL url = null;
		FileOutputStream outputStream = null;
		int downloadedFileLength = 0;

		try {
			url = new URL(urlString);
		} catch (MalformedURLException mue) {
			// 다이얼로그는 메인 스레드에서 표시해야 한다
			new Handler(Looper.getMainLooper()).post(() -> {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(android.R.string.dialog_alert_title)
																 .setMessage("다운로드 경로가 올바르지 않습니다.")
																 .setCancelable(true)
																 .setPositiveButton(android.R.string.ok, null);
				dialog.show();
			});
			return downloadedFileLength;
		}

		try {
		    /* 쿠키정보를 가져온다. */
			String cookie = CookieManager.getInstance().getCookie(url.getHost());

			httpConn = (HttpURLConnection) url.openConnection();
			// The WebView cookies for this host are forwarded so the server sees the same
			// logged-in session.
			httpConn.setRequestProperty("Cookie", cookie);
			int responseCode = httpConn.getResponseCode();

			// HTTP_OK
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String fileName = "";
				String disposition = httpConn.getHeaderField("Content-Disposition");
				String contentType = httpConn.getContentType();
				// This is -1 when the server omits Content-Length. It becomes the return value
				// that downloadAll uses to count files.
				downloadedFileLength = httpConn.getContentLength();
				// Without Content-Disposition the name is the URL's last path segment.
				fileName = disposition != null ? parseFileName(disposition) : Uri.parse(urlString).getLastPathSegment();

                // HTTP Header 확인
				Log.v("AsyncDownloadTask", "Content-Type = " + contentType);
				Log.v("AsyncDownloadTask", "Content-Disposition = " + disposition);
				Log.v("AsyncDownloadTask", "Content-Length = " + downloadedFileLength);
				Log.v("AsyncDownloadTask", "fileName = " + fileName);

                // 해당 URL로 부터 연결된 파일 입력 스팀 생성
				InputStream inputStream = httpConn.getInputStream();
				File downloadFile = createDownloadFile(fileName);
				// 다운로드할 파일을 위한 파일 출력 스트림 생성
				outputStream = new FileOutputStream(downloadFile);
				// This is recorded before the copy starts, so it names the target file even if
				// writing later fails.
				downloadedFile = downloadFile;
				int bytesRead = -1;
				byte[] buffer = new byte[4096];
				// 파일 다운로드 진행
				while ((bytesRead = inputStream.read(buffer)) != -1)
					outputStream.write(buffer, 0, bytesRead);
				outputStream.close();
				inputStream.close();
				Log.i("AsyncDownloadTask", "File downloaded");
				succeeded = true;
			} else {
				Log.d("AsyncDownloadTask", "No file to download. Server replied HTTP code: " + responseCode);
				errorMessage = "HTTP " + responseCode;
			}

		} catch (FileNotFoundException fne) {
			// FileNotFoundException is caught ahead of IOException, its superclass. Reversing the
			// order would not compile.
			Log.e("AsyncDownloadTask", "File creation failed", fne);
			errorMessage = "파일을 생성할 수 없습니다.";
			succeeded = false;
		} catch (SecurityException se) {
			Log.e("AsyncDownloadTask", "Permission denied", se);
			errorMessage = "파일 쓰기 권한이 없습니다.";
			succeeded = false;
		} catch (IOException ie) {
			Log.e("AsyncDownloadTask", "I/O error during download", ie);
			errorMessage = "파일 다운로드 중 오류가 발생했습니다.";
			succeeded = false;
		} catch (Exception ex) {
			Log.d("AsyncDownloadTask", "saveFile Exception");
			errorMessage = ex.toString();
			succeeded = false;
		} finally {
			if (httpConn != null)
				httpConn.disconnect();
			// This runs on every path. A second close after the normal close has no further
			// effect.
			if (outputStream != null)
				outputStream.close();
		}
		return downloadedFileLength;
	}

	/*
	 * AsyncTask로 파일다운로드 기능 구현
	 */
	protected Integer downloadAll(String... Url) {
		// The progress maximum is the number of URLs, not bytes.
		totalCount = Url.length;
		int totalFilesDownloded = 0;
		for (String url : Url) {
			try {
				int length = downloadFile(url);
				// A saved file advances the count, also when the server omits Content-Length (-1);
				// 0 means nothing was saved.
				if (length != 0)
					publishProgress(new Integer[]{++totalFilesDownloded});
			} catch (SecurityException ex) {
				Log.e("AsyncDownloadTask", "SecurityException");
			} catch (Exception ex) {
				Log.d("AsyncDownloadTask", "Exception");
			}
		}
		return totalFilesDownloded;
	}

    // 다운로드 완료후 Dialog 닫고 메시지 표시
	protected void finishDownload(Integer count) {
		running = false;
		progressDialog.dismiss();
		if (succeeded == true && count == totalCount) {
			Toast.makeText(context, "다운로드가 완료되었습니다.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "파일 저장에 실패하였습니다.(" + errorMessage + ")", Toast.LENGTH_SHORT).show();
		}
	}

	protected void updateProgress(Integer... values) {
		if (values.length == 1) {
			progressDialog.setProgress(values[0]);
			// The max is reapplied on every update because totalCount is still 0 when onPreExecute
			// publishes the first value. With 3 URLs the bar reads 1/3, 2/3, 3/3.
			progressDialog.setMax(totalCount);
		}
	}

	@Override
	protected Object doInBackground(Object[] file) {
		// The cast requires execute to receive a String[]. Any other array type throws
		// ClassCastException here.
		return downloadAll((String[]) file);
	}

    // 다운로드 취소 시
	@Override
	protected void onCancelled() {
		running = false;
		progressDialog.dismiss();
		Toast.makeText(context, "다운로드가 취소되었습니다.", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPostExecute(Object count) {
		finishDownload((Integer) count);
	}

    // ProgressBar Dialog 표시 시작
	@Override
	protected void onPreExecute() {
		// This resets the bar to 0 through onProgressUpdate before the dialog appears.
		publishProgress(new Integer[]{0});
		running = true;
		progressDialog.show();
		progress = 0;
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		updateProgress((Integer[]) values);
	}


}
