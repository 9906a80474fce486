/*
 * Runs one HTTP request described by the activity's launch extras and hands the outcome to the
 * Cocos2d-x GL thread. onCreate copies the extras U, P and B into the static map, and DoAction
 * shows a blocking dialog and starts CCAsyncTask. doInBackground passes U as the URL, sends P as a
 * POST body when B parses as true, and stores "retv" and "data" back into the same map.
 * onPostExecute queues DoCallback on the GL thread, which reads those two entries, queues the
 * native success or failure call and finishes the activity. The dialog and map are static, so
 * every instance shares them.
 */
package com.zentedex.framework;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class WebUtils extends FragmentActivity {
	/**
	 * Static, so DoAction reuses a dialog that is still showing instead of opening a second one.
	 */
	private static ProgressDialog mpProgress = null;
	/**
	 * Holds the request inputs under U, P and B, and later the results under "retv" and "data".
	 * Both the background task and the GL thread read and write it.
	 */
	private static LinkedHashMap<String,String> preOrderInfo = null;

	public void onDestroy(){
		try {
			Log.e("debug", "WebUtils.onDestroy");
			if(null!=mpProgress){
				mpProgress.cancel();
				mpProgress = null;
			}
			if(preOrderInfo!=null){
				preOrderInfo.clear();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e("error", "WebUtils.onConfigurationChanged");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("debug","WebUtils.onCreate.TID["+Thread.currentThread().getId()+"]!");
		Bundle bd = this.getIntent().getExtras();
		if(bd==null){
			Log.e("debug","bundle.nil!");
			OnClose();
			return;
		}
		if(bd.getString("R").equalsIgnoreCase("0")){
			Log.e("debug","Running.Off");
			return;
		}
		this.getIntent().putExtra("R","0");
		preOrderInfo = new LinkedHashMap<String,String>();
		preOrderInfo.put("U", bd.getString("U"));
		preOrderInfo.put("P", bd.getString("P"));
		preOrderInfo.put("B", bd.getString("B"));
		DoAction();
	}

	public void DoAction(){
		if(preOrderInfo==null){
			Log.e("debug","DoAction.preOrderInfo.nil!");
			OnClose();
			return;
		}
		if(null==mpProgress){
			// The final false makes the dialog non-cancelable, so it stays up until OnClose
			// cancels it.
			mpProgress = ProgressDialog.show(this, "提示", "正在请求中，请稍候…", true,false);
		}
		new CCAsyncTask().execute();
	}

	public void DoCallback(){
		Log.e("debug","DoCallback.TID["+Thread.currentThread().getId()+"]");
		// Read now: onDestroy clears the shared map, and may run before the queued event.
		final String retv = preOrderInfo.get("retv");
		final String data = preOrderInfo.get("data");
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				Log.e("debug", "DoCallback["+retv+"]["+data+"].TID["+Thread.currentThread().getId()+"]");
				// Only "1" counts as success. Both "0" (a non-200 response) and "-1" (a transport
				// or parse error) go to the failure callback.
				if(Integer.parseInt(retv)==1){
					CCJNIHelper.WebUtilsOnSuccessed(data);
				}else{
					CCJNIHelper.WebUtilsOnFailed(data);
				}
			}
		});
		OnClose();
	}

	public void OnClose(){
		if(null!=mpProgress){
			mpProgress.cancel();
		}
        Log.e("error", "webHandler.finish!TID["+Thread.currentThread().getId()+"]");
        finish();
	}

	/**
	 * Returns "code||body" on success. For example, a 200 response with lines "a" and "b" gives
	 * "200||ab", because readLine drops line breaks and the lines are joined directly. Any
	 * exception gives "-1||" followed by the exception text.
	 */
	public static String http(String _url, String method,String parm){
		StringBuffer sb = new StringBuffer();
		String retv = "-1";
		HttpURLConnection conn = null;
		try {
			URL request = new URL(_url);
			conn = (HttpURLConnection)request.openConnection();
			conn.setRequestMethod(method.toUpperCase());			//传递方式,"POST","GET"
			conn.setConnectTimeout(3 * 1000);						//连接超时时间3s,如果超时就抛出异常
			conn.setReadTimeout(30 * 1000);							//读取超时时间30s
			conn.setUseCaches(false);								//不使用缓存
			conn.setDoInput(true);									//是否输入参数
			conn.setDoOutput(parm!=null);							//GET 不输出，否则会被改为 POST
			conn.connect();											//发起连接
			if(parm!=null){											//post传递值
		    	// An empty parm still enables output but writes no body.
		    	if(!"".equals(parm)){
		    		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());  				//建立输出流
		    		dos.writeBytes(parm);																//传递参数给服务器
		    		dos.flush();
		    		dos.close();
		    	}
		    }
			DataInputStream dis = new DataInputStream(conn.getInputStream());  				//建立输入流
			BufferedReader d = new BufferedReader(new InputStreamReader(dis));				//封装成BuffReader
			String line;																	//存储读取的一行字符串
			while((line=d.readLine())!=null){
				sb.append(line);															//添加到StringBuffer
			}
			d.close();
			// The response code is read after the body has been consumed.
			int responseCode = conn.getResponseCode();
			retv = String.valueOf(responseCode)+"||"+sb.toString();
		}catch (Exception e){
			e.printStackTrace();
			if(conn != null) {
				conn.disconnect();
			}
			return "-1"+"||"+e.toString();
		}
		if(conn != null) {
			conn.disconnect();
		}
		return retv;
	}

	class CCAsyncTask extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			Log.e("error", "onPreExecute.TID["+Thread.currentThread().getId()+"]");
		}
		//后台执行，比较耗时的操作都可以放在这里。注意这里不能直接操作UI。此方法在后台线程执行，完成任务的主要工作，通常需要较长的时间。
		protected String doInBackground(String... params) {
			Log.e("error", "doInBackground.TID["+Thread.currentThread().getId()+"]");
			String Url = preOrderInfo.get("U").toString();
			String PostData= preOrderInfo.get("P").toString();
			boolean b = Boolean.parseBoolean(preOrderInfo.get("B").toString());		
			try{
				String html = null;
				if(b){
					html = http(Url,"POST",PostData);
				}else{
					html = http(Url,"GET",null);
				}
				Log.e("error","DoAction.A："+html);
				if(html!=null && html.contains("||\uFEFF")){
					html = html.replaceFirst("\\|\\|\uFEFF","||");
					Log.e("error","DoAction.B："+html);
				}
				Log.e("error","DoAction.C："+html);
				// The -1 limit keeps trailing empties, so "200||" splits into ["200", ""] and is
				// still valid. A body that itself contains "||" yields more than two parts and is
				// reported as an error.
				String[] array = html.split("\\|\\|", -1);
				int len = array.length;
				if(len!=2){
					Log.e("error", "DoAction.D.array.len["+len+"]");
					preOrderInfo.put("retv","-1");
					preOrderInfo.put("data","return data field count no matched!");
					return null;
				}					
				// Only exactly "200" counts as success. Any other status, such as 201, stores retv
				// "0".
				if(array[0].equals("200")){
					preOrderInfo.put("retv","1");
					preOrderInfo.put("data",array[1]);
				}else{
					Log.e("error", "DoAction.E："+"TID["+Thread.currentThread().getId()+"]");
					preOrderInfo.put("retv","0");
					preOrderInfo.put("data",array[1]);
				}					
			}catch(Exception e){
			  	Log.e("error", "请求过程中产生一个异常！");
			  	e.printStackTrace();
			  	preOrderInfo.put("retv","-1");
				preOrderInfo.put("data",e.toString());
			}
			return null;
		}
		//主要是更新UI
		protected void onProgressUpdate(String... progresses) {
			Log.e("error", "onProgressUpdate.TID["+Thread.currentThread().getId()+"]");
		}
		//后台任务执行完之后被调用，在这里可以获得任务执行的结果，进一步对UI进行操作。
		protected void onPostExecute(String result) {
			Log.e("error", "onPostExecute.TID["+Thread.currentThread().getId()+"]");
			// This runs on the main thread. Queuing moves DoCallback, and therefore its OnClose
			// and finish call, onto the GL thread.
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				@Override
				public void run() {
					DoCallback();
				}
			});
		}
		//在主线程中设置了cancelled(true)，那么在主线程中就会回调这个方法
		protected void onCancelled() {
			Log.e("error", "onCancelled.TID["+Thread.currentThread().getId()+"]");
		}
	}
}
