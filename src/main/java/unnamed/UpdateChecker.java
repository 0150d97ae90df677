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
    public boolean cancelled = false;
    
    public boolean updateAvailable = false;
    
    public HashMap<String,String> serverInfo;
    
    public UpdateChecker(Context context) {
		this.context = context;
		progressDialog = new ProgressDialog(this.context);
		progressDialog.setTitle("软件更新"); 
		progressDialog.setMessage("正在检查更新..."); 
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
                			String isUpdate = "isUpdate="+updateAvailable;
                			if(updateAvailable) handler.sendEmptyMessage(3);
                		}catch(Exception e){
                			e.printStackTrace();
                		}finally{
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
    	DownloadThread downloadthread = new DownloadThread();
    	downloadthread.start();
    }
    
    public final int getVersionCode(Context context){  
        int versionCode = 0;  
        try {  
            // ---get the package info---  
            PackageManager pm = context.getPackageManager();  
            PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(), 0);  
            versionCode = pi.versionCode;
        }catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();
        }  
        return versionCode;  
    }
    
    public final String getVersionName(Context context){  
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
    			 Toast.makeText(context, 2131361806, Toast.LENGTH_LONG).show();
    			 break;
    		 case 5:
    			 if(progressDialog!=null) progressDialog.dismiss();
    			 break;
    		 default:
    			 if(progressDialog!=null) progressDialog.dismiss();
    			 break;
    		 }
         }
    };
    
    public final void installApk()
    {
    	File apkfile = new File(downloadDir, new File(serverInfo.get("apkname")).getName());
        if (!apkfile.exists()) {
            return;
        }
        //通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        context.startActivity(i);
		//存储返回值
		Activity a = (Activity)context;
		Bundle b = new Bundle();
		//通过意图传递返回值
		Intent pIntent = new Intent();
		b.putString("out", "安装成功!");
		pIntent.putExtras(b);
		a.setResult(1, pIntent);
		//结束
		a.finish();
    }
    
    public final boolean checkUpdate()
    {
    	int versionCode = getVersionCode(context);
    	String infoVer="当前软件版本="+versionCode;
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
    	if(!StringUtils.isNotBlank(result))
		{
			handler.sendEmptyMessage(4);
			return false;
		}
    	InputStream is = new ByteArrayInputStream(result.getBytes());
    	
	    UpdateInfoParser parser = new UpdateInfoParser(context);
    	try {
    		serverInfo = parser.parse(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 

    	if(serverInfo != null) {
    		int serverCode = Integer.valueOf( serverInfo.get("versioncode"));
    		String infoC="服务器软件版本="+serverCode;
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
    	progressBar = (ProgressBar )v.findViewById(R.id.update_progress);
    	builder.setView(v);
    	
    	builder.setCancelable(false);
    	
    	int low_version = Integer.valueOf(serverInfo.get("supportversioncode"));
    	int cur_version = getVersionCode(context);
    	if (cur_version >= low_version)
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
    	String versionname = "检查到新版本，是否立即更新？\n当前版本："+getVersionName(context)+"\n最新版本："+serverInfo.get("versionname");
    	int low_version = Integer.valueOf(serverInfo.get("supportversioncode"));
    	int cur_version = getVersionCode(context);
    	
    	if (cur_version < low_version)
    	{
    		new AlertDialog.Builder(context).setIcon(android.R.drawable.btn_star)   
            .setTitle(R.string.soft_update_title)
            .setMessage(versionname)
            .setCancelable(false)
            .setPositiveButton(2131361808, 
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
            .setMessage(versionname)
            .setCancelable(false)
            .setNegativeButton("取消", 
                    new DialogInterface.OnClickListener() {
                @Override
    			public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();   
                }
            }
                )
            .setPositiveButton(2131361808, 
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
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    // The app's own folder on the external storage, not the shared one.
                    String sdpath = context.getExternalFilesDir(null) + "/";
                    downloadDir = sdpath + "download";
                    URL url = new URL(serverInfo.get("url"));
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.connect();
                    int length = connection.getContentLength();
                    InputStream is = connection.getInputStream();
                    File file = new File(downloadDir);
                    if(!file.exists()) file.mkdir();
                    // Only the last part of apkname counts, so the file stays in downloadDir.
                    File apkFile = new File(downloadDir, new File(serverInfo.get("apkname")).getName());
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte buf[] = new byte[1024];
                    do
                    {
                        int numread = is.read(buf);
                        count += numread;
                        //计算进度条位置  
                        progress = (int)(((float)count / length) * 100);
                        //更新进度
                        handler.sendEmptyMessage(1);  
                        if (numread <= 0)
                        {
                        	//下载完成通知安装  
                        	handler.sendEmptyMessage(2);
                            break;
                        }

                        fos.write(buf, 0, numread);
                        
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
