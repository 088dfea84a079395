/*
 * Uploads the app's private log files to a server's SendLog endpoint, one POST request per file,
 * from a background task while a cancelable progress dialog is shown. send picks files ending in
 * .log or .cxbaddata in any letter case and builds a request for each from newRequest. It then
 * runs them all in one task from newTask. The static dialog and task fields are shared by send,
 * cancel and the task callbacks, and cancel clears both. Each request streams one file as its body
 * and, if asked, deletes that file after a fully written upload succeeds.
 */
package ru.cylevel.cx.android.taxi.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import ru.cylevel.cx.android.common.http.CxConnection;
import ru.cylevel.cx.android.common.http.CxHttpRequest;
import ru.cylevel.cx.android.common.http.RequestHelper;
import ru.cylevel.cx.android.common.ui.CxDialogs;
import ru.cylevel.cx.android.common.utils.CxAsyncTask;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.utils.IOUtils;

public class LogSender {

	/**
	 * Only one dialog and one task are tracked; each send that finds matching files overwrites
	 * both references.
	 */
	private static AlertDialog _sendingFilesDialog;
	private static CxAsyncTask<ArrayList<CxHttpRequest<Boolean>>, Integer, Integer> _activeTask;
	
	/**
	 * The finally block closes the dialog even if stopping the task throws.
	 */
	public static void cancel(){
		try{
			cancelTask();
		}finally{
			closeSendingDialog();
		}
	}
	
	/**
	 * The pattern gives only digits and underscores, so the d parameter is added without URL
	 * encoding.
	 */
	private static SimpleDateFormat FROMAT_DATE_TIME= new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	public static void send(final Context context_, String filesPath_, String serverAddress_,String login_, boolean remove_){
		final String[] files=context_.fileList();
		// One random id per send call, shared by every file in the batch as the i parameter.
		final String idempotentHeader=UUID.randomUUID().toString();
		try {
			String url=RequestHelper.getValidURLWithoutSlashEnding(serverAddress_)+"/SendLog"+"?"+
					 "l=" + URLEncoder.encode(login_, "UTF-8") +
					 "&i="+URLEncoder.encode(idempotentHeader, "UTF-8")+
					 "&d="+FROMAT_DATE_TIME.format(new Date());
			// If files exist but none match, requests stays empty, so no dialog or task starts and
			// only the log line reports zero.
			if(files!=null && files.length>0){
				final ArrayList<CxHttpRequest<Boolean>> requests=new  ArrayList<CxHttpRequest<Boolean>>();
				for(int i=0;i<files.length;i++){
					String upperName=     files[i];
					upperName=upperName.toUpperCase();
					// Comparing the upper-cased name lets names such as app.Log match.
					if(!upperName.endsWith(".LOG")&&!upperName.endsWith(".CXBADDATA")) continue;
					// Each file's request adds its encoded name as n, for example url +
					// "&n=app.log".
					String urlWithFile=url+"&n="+URLEncoder.encode(files[i], "UTF-8");
					CxHttpRequest<Boolean> req=newRequest(urlWithFile, files[i], context_, remove_);
					requests.add(req);	
				}
	
				CxLog.d(20,"Found " + requests.size() + " log files(s)");
				if(!requests.isEmpty()){
					CxAsyncTask<ArrayList<CxHttpRequest<Boolean>>, Integer, Integer> task=newTask(context_);
					_sendingFilesDialog = CxDialogs.cancelableAction(context_, "Отправка файлов на сервер", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancel();
							}
					    });
					// The field is set before execution so the dialog's stop button can already
					// find the task.
					_activeTask=task;
					task.safeExecute(requests);
				}
			}
			else{
				CxDialogs.information(context_,"Не найдено файлов с логами", null);
			}
		} catch (UnsupportedEncodingException e) {
			CxLog.w(e, "Unable to encode SendLog request parameters");
		}
	}
	
	/**
	 * cancel(false) does not interrupt a request in flight; the loop in doInBackground checks
	 * isCancelled before each next file.
	 */
	private static void cancelTask(){
		if(_activeTask!=null){
			if(_activeTask.getStatus()!=AsyncTask.Status.FINISHED)_activeTask.cancel(false);
			_activeTask=null;
		}
	}
	/**
	 * Dismiss errors are logged and ignored, so the field is still cleared.
	 */
	private static void closeSendingDialog(){
		if(_sendingFilesDialog!=null){
			try{
				_sendingFilesDialog.dismiss();
			}catch(Throwable ex){
				CxLog.d(30, ex, "Error while file send dialog dismiss");
			}
			_sendingFilesDialog=null;
		}
	}
	
	private static CxAsyncTask<ArrayList<CxHttpRequest<Boolean>>, Integer, Integer> newTask(final Context context_){
		CxAsyncTask<ArrayList<CxHttpRequest<Boolean>>, Integer, Integer> task = new CxAsyncTask<ArrayList<CxHttpRequest<Boolean>>, Integer, Integer>() {
			/**
			 * Return sent files count.
			 */
			@Override
			protected Integer doInBackground(
					ArrayList<CxHttpRequest<Boolean>>... params) {
				// Counts files whose processPost result is ok. A result that is not ok ends the
				// batch, while a thrown exception is logged and the next file is still tried.
				int sends=0;
				final ArrayList<CxHttpRequest<Boolean>> requests=params[0];
				
				for(CxHttpRequest<Boolean> req: requests){
					if(this.isCancelled()) {CxLog.w("Sending log canceled");break;}
					try{
						if(RequestHelper.processPost(context_, req).isOk()){
							sends++;
							// Posts the success count and the total, for example 3 and 5 after the
							// third of five files, which fill {0} and {1} of the dialog text.
							this.publishProgress(sends, requests.size());
						}
						else break;
						
					}catch(Throwable ex){
						CxLog.w(ex, "Error while sending log file");
					}
					
				}
				
				return sends;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// Clearing the field first makes a later cancel call a no-op for this finished
				// task.
				_activeTask=null;
				try{
					closeSendingDialog();
					// A null result is shown as 0.
					CxDialogs.information(context_, new StringBuilder("Отправлено файлов: ").append(result==null? "0": result).toString(), null);
				}catch(Exception ex){
					CxLog.w(ex, "Unable to show information dialog");
				}
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// The cast passes the values as the argument array rather than as one argument.
				// Progress posted before the stop button still comes after the dialog is closed.
				if(_sendingFilesDialog!=null)
				_sendingFilesDialog.setMessage(MessageFormat.format("Отправка файлов на сервер {0} из {1}", (Object[])values));
			}
			};
			return task;
	}
	
	/**
	 * Builds a one-attempt request with a 5000 ms connect and a 30000 ms request timeout for one
	 * named file.
	 */
	private static CxHttpRequest<Boolean> newRequest(final String url, final String fileName_, final Context context_, final boolean remove_) {
		return
				new CxHttpRequest<Boolean>() {

					
					// Reset at the start of every body write and set only after the whole file is
					// copied; handleSuccess checks it before deleting.
					private boolean _dataWritten;
					
					// The connection object only reports a null session id.
					private CxConnection _dummyConnection=new CxConnection() {
						@Override public String getSessionID() {
							return null;
						}
					};
					
					@Override public CxConnection getContext() {
						return _dummyConnection;
					}
					@Override public String getUserAgent() {
						return null;
					}
					@Override public String getUrl() {
						return url;
					}
					@Override public int getConnectTimeout() {
						return 5000;
					}
					@Override public int getRequestTimeout() {
						return 30000;
					}
					@Override public boolean hasParametersData() {
						return true;
					}
					@Override public boolean hasResultData() {
						return false;
					}
					// If the file cannot be opened or copying fails, the exception is logged and
					// not rethrown, so the request goes on with whatever was written and
					// _dataWritten stays false.
					@Override public void writeParamsData(OutputStream outputStream_) throws IOException {
						_dataWritten=false;
						try{
							FileInputStream fis = context_.openFileInput(fileName_);
							try{
								IOUtils.copy(fis, outputStream_, 8192);
								_dataWritten=true;
							}finally{
								fis.close();
							}
						}catch(FileNotFoundException ex){
							CxLog.w(ex, "Unable to get log file data");
						}catch(IOException ex){
							CxLog.w(ex, "Unable to get log file data");
						}
					}
					
					@Override public Boolean handleSuccess(InputStream inputStream_, int contentLength_) {
						CxLog.w( "Sending log files succeeded");
						// The file is deleted only after a successful response to a fully written body.
						if(remove_ && _dataWritten) try{context_.deleteFile(fileName_);}catch(Throwable ex){CxLog.w(ex, "Unable to remove log file");}
						return true;
						}
					
					@Override public Boolean handleErrorResponse(int responseCode_) {
						CxLog.w("Unable to send log files. ResponseCode:" + responseCode_);
						return false;
					}
					
					// Connection and timeout failures return null, unlike the false returned for
					// an error response.
					@Override public Boolean handleConnectionError(int step_, Throwable e_) {
						CxLog.w( e_, "Connection error while sending log files");
						return null;
					}
					
					@Override public Boolean handleConnectionTimeout(Throwable e_) {
						CxLog.w( e_, "Connection timeout while sending log files");
						return null;
					}
					
					@Override public Boolean handleReadTimeout(Throwable e_) {
						CxLog.w( e_, "Read timeout while sending log files");
						return null;
					}
					@Override
					public int getAttemptsCount() {
						return 1;
					}
					@Override
					public int getMaxAttemptsDuration() {
						// 5000 + 30000 = 35000 ms.
						return getConnectTimeout()+getRequestTimeout();
					}
				};
	}
}
