/*
 * Checks a server for a newer build of the app, asks the user to update, downloads the APK over
 * HTTPS and opens the package installer. checkForUpdate runs checkUpdate on a new thread while a
 * progress dialog shows. That thread and DownloadThread reach the UI only through handler
 * messages: 1 progress, 2 install, 3 prompt, 4 no-update toast, 5 dismiss. serverInfo, filled by
 * checkUpdate, is read by the prompt, the download and the install. downloadDir is set by
 * DownloadThread and read by installApk, so the steps must run in that order.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import com.tallatix.vposzmc.R;

public class UpdateChecker {
	
	public Context context;
	public ProgressDialog progressDialog;
	public Dialog updateDialog;
	public ProgressBar progressBar;
	
	public String downloadDir;
    public int progress;
    /**
     * Set by the download dialog's cancel button; the download loop tests it after each chunk it
     * writes and then stops.
     */
    public boolean cancelled = false;
    
    public boolean updateAvailable = false;
    
    /**
     * Keys read elsewhere: versioncode, versionname, supportversioncode, url and apkname.
     */
    public HashMap<String,String> serverInfo;
    
    public UpdateChecker(Context context) {
		this.context = context;
		progressDialog = new ProgressDialog(this.context);
		progressDialog.setTitle("软件更新"); 
		progressDialog.setMessage("正在检查更新..."); 
		// Not cancelable, so the dialog stays up until the checking thread sends message 5.
		progressDialog.setCancelable(false);
	}
    
    public void checkForUpdate()
    {
    	try{
    		progressDialog.show();
    		new Thread(new Runnable() {
                @Override
    			public void run() {
                		try{
                			updateAvailable = checkUpdate();
                			// Message 3 is queued before the finally's message 5, so the prompt
                			// appears before the progress dialog is dismissed.
                			if(updateAvailable) handler.sendEmptyMessage(3);
                		}catch(Exception e){
                			e.printStackTrace();
                		}finally{
	                		// Sent in every case, including an exception such as a non-numeric
	                		// versioncode, so the progress dialog is dismissed.
	                		handler.sendEmptyMessage(5);
                		}
    			}
    		}).start();
    	}catch(Exception e){
    		e.printStackTrace();
    		Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
    	}
    }
    
    public final void startDownload()
    {
    	DownloadThread downloadThread = new DownloadThread();
    	downloadThread.start();
    }
    
    public final int getVersionCode(Context context){  
        int versionCode = 0;  
        try {  
            // ---get the package info---  
            PackageManager pm = context.getPackageManager();  
            // The package name comes from the field context and the package manager from the
            // argument. A failed lookup leaves 0, which any positive server code exceeds.
            PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(), 0);  
            versionCode = pi.versionCode;
        }catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();
        }  
        return versionCode;  
    }
    
    public final String getVersionName(Context context){  
        // Stays empty when the package lookup fails.
        String versionName = "";  
        try {  
            // ---get the package info---  
            PackageManager pm = context.getPackageManager();  
            PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(), 0);  
            versionName = pi.versionName;
        }catch (PackageManager.NameNotFoundException e) {  
        	e.printStackTrace();
        }  
        return versionName;  
    }
    
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object. It must
     * be built on the UI thread for the dialogs and toasts below to work from the worker threads'
     * messages.
     */
    @SuppressLint("HandlerLeak")
	public Handler handler = new Handler(){
    	 @Override
    	 public void handleMessage(Message msg)
         {
    		 switch(msg.what)
    		 {
    		 case 1:
    			 //update progressbar
    			 progressBar.setProgress(progress); //设置进度条的进度
    			 break;
    		 case 2:
    			 //install apk
    			 installApk();
    			 break;
    		 case 3:
    			 //show dialog
    			 showUpdatePrompt();
    			 break;
    		 case 4:
    			 //already the latest version
    			 Toast.makeText(context, R.string.soft_update_no, Toast.LENGTH_LONG).show();
    			 break;
    		 case 5:
    			 if(progressDialog!=null) progressDialog.dismiss();
    			 break;
    		 // Unknown message codes also just dismiss the progress dialog.
    		 default:
    			 if(progressDialog!=null) progressDialog.dismiss();
    			 break;
    		 }
         }
    };
    
    public final void installApk()
    {
    	// The file name is cut to the last part of apkname, matching the path DownloadThread
    	// wrote; nothing happens if that file is absent.
    	File apkfile = new File(downloadDir, new File(serverInfo.get("apkname")).getName());
        if (!apkfile.exists()) {
            return;
        }
        //通过Intent安装APK文件
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        // After the installer starts, the context, which must be an Activity, gets result code 1
        // with an out extra and is finished.
        context.startActivity(installIntent);
		//存储返回值
		Activity activity = (Activity)context;
		Bundle bundle = new Bundle();
		//通过意图传递返回值
		Intent resultIntent = new Intent();
		bundle.putString("out", "安装成功!");
		resultIntent.putExtras(bundle);
		activity.setResult(1, resultIntent);
		//结束
		activity.finish();
    }
    
    public final boolean checkUpdate()
    {
    	int versionCode = getVersionCode(context);
    	// These StrictMode policies only log: the thread policy covers the calling worker thread,
    	// the VM policy the whole process.
    	StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()  
        .detectDiskReads()  
        .detectDiskWrites()  
        .detectNetwork()   // or .detectAll() for all detectable problems  
        .penaltyLog()  
        .build());  
    	StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()  
        .detectLeakedSqlLiteObjects()  
        .detectLeakedClosableObjects()  
        .penaltyLog()  
        .build());  
    	
    	//获取服务器版本号
    	UpdateFetcher fetcher = new UpdateFetcher();
    	String result = fetcher.fetch(context,"");
    	// An empty or blank reply counts as no update and shows the no-update toast.
    	if(!StringUtils.isNotBlank(result))
		{
			handler.sendEmptyMessage(4);
			return false;
		}
    	InputStream is = new ByteArrayInputStream(result.getBytes());
    	
	    UpdateInfoParser parser = new UpdateInfoParser(context);
    	try {
    		// A parse failure is printed and leaves serverInfo as it was, null on a first check,
    		// which then returns false without a toast.
    		serverInfo = parser.parse(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 

    	if(serverInfo != null) {
    		// Worked case: installed 12 and server 13 gives true, while server 12 or lower shows
    		// the no-update toast. A missing or non-numeric value throws NumberFormatException to
    		// the caller.
    		int serverCode = Integer.valueOf( serverInfo.get("versioncode"));
    		if ( serverCode > versionCode ) {
    			return true;
    		}else{
    			handler.sendEmptyMessage(4);
    			return false;
    		}
    	}
        
        return false;
    }
    
    @SuppressLint("InflateParams")
	public final void showDownloadDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(R.string.soft_updating);

    	final LayoutInflater inflater = LayoutInflater.from(context);
    	View v = inflater.inflate(R.layout.softupdate_progress, null);
    	// progressBar must be set before startDownload, since the download's message 1 updates it.
    	progressBar = (ProgressBar )v.findViewById(R.id.update_progress);
    	builder.setView(v);
    	
    	builder.setCancelable(false);
    	
    	int supportedVersion = Integer.valueOf(serverInfo.get("supportversioncode"));
    	int currentVersion = getVersionCode(context);
    	// The cancel button exists only when the installed version is at least supportversioncode.
    	// For example, supported 10 and installed 9 gives a dialog with no button that cannot be
    	// cancelled.
    	if (currentVersion >= supportedVersion)
    	{
    		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener(){
                @Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				cancelled = true;
    			}
    		});
    	}
    	updateDialog = builder.create();
    	updateDialog.show();
    	//执行下载
    	startDownload();
    }
    
    public final void showUpdatePrompt()
    {
    	String message = "检查到新版本，是否立即更新？\n当前版本："+getVersionName(context)+"\n最新版本："+serverInfo.get("versionname");
    	int supportedVersion = Integer.valueOf(serverInfo.get("supportversioncode"));
    	int currentVersion = getVersionCode(context);
    	
    	// Below supportversioncode the prompt offers only the update button and cannot be
    	// dismissed, so the user must update; otherwise a cancel button is added.
    	if (currentVersion < supportedVersion)
    	{
    		new AlertDialog.Builder(context).setIcon(android.R.drawable.btn_star)   
            .setTitle(R.string.soft_update_title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.soft_update_updatebtn, 
                    new DialogInterface.OnClickListener() {
                @Override
    			public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();  
    			showDownloadDialog();
                }
            })
            .create().show();
    	}
    	else
    	{
    		new AlertDialog.Builder(context).setIcon(android.R.drawable.btn_star)   
            .setTitle(R.string.soft_update_title)
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton("取消", 
                    new DialogInterface.OnClickListener() {
                @Override
    			public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();   
                }
            }
                )
            .setPositiveButton(R.string.soft_update_updatebtn, 
                    new DialogInterface.OnClickListener() {
                @Override
    			public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();   
    			showDownloadDialog();
                }
            })
            .create().show();
    	}
    }

	
    public class DownloadThread extends Thread{
    	@Override
    	@SuppressLint("InflateParams")
    	public void run() {
            try
            {
                // Without mounted external storage nothing is downloaded and the dialog is just
                // dismissed.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    // The app's own folder on the external storage, not the shared one.
                    String sdpath = context.getExternalFilesDir(null) + "/";
                    downloadDir = sdpath + "download";
                    URL url = new URL(serverInfo.get("url"));
                    // The cast requires the url to be https.
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.connect();
                    int length = connection.getContentLength();
                    InputStream is = connection.getInputStream();
                    File file = new File(downloadDir);
                    // mkdir creates only the last directory level, under the app's external files
                    // folder.
                    if(!file.exists()) file.mkdir();
                    // Only the last part of apkname counts, so the file stays in downloadDir.
                    File apkFile = new File(downloadDir, new File(serverInfo.get("apkname")).getName());
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte buf[] = new byte[1024];
                    do
                    {
                        int readCount = is.read(buf);
                        // count feeds the percentage below; e.g. 512000 of 1024000 bytes read
                        // gives progress 50.
                        count += readCount;
                        //计算进度条位置  
                        progress = (int)(((float)count / length) * 100);
                        //更新进度
                        handler.sendEmptyMessage(1);  
                        // The end of the stream sends message 2, which opens the installer. A
                        // cancel leaves the loop through the while test without message 2, so no
                        // install follows.
                        if (readCount <= 0)
                        {
                        	//下载完成通知安装  
                        	handler.sendEmptyMessage(2);
                            break;
                        }

                        fos.write(buf, 0, readCount);
                        
                    } while (!cancelled);//点击取消就停止下载.
                    fos.close();
                    is.close();
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            //取消下载对话框显示  
            updateDialog.dismiss();
    	}   
    }
}
