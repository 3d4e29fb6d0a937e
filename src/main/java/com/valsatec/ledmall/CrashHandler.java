/*
 * Installs itself as the process-wide handler for uncaught exceptions, shows a toast, and writes a
 * crash log of collected app and device details followed by the stack traces. A single shared
 * instance comes from getInstance and must be given a Context through init before any crash, since
 * both the toast and the package lookup use that stored context. On a crash, uncaughtException
 * calls handleException, which starts the toast thread, fills the deviceInfo map and writes the
 * file, then pauses and ends the app through DataStore.
 */
package com.valsatec.ledmall;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.storage.AppEnv;
import app.storage.DataStore;
import app.storage.DeviceUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;
    //CrashHandler实例
    private static CrashHandler instance = new CrashHandler();

    //用来存储设备信息
    private Map<String, String> deviceInfo=new HashMap<String, String>();
    //用于格式化日期,作为日志文件名的一部分
    private static DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private Context context;

    private CrashHandler(){

    }

    public static CrashHandler getInstance(){
        return instance;
    }

    /**
     * 捕获到未捕获异常时使用的方法，捕捉到异常之后会调用此方法。
     * @param thread  发生未捕获异常的线程
     * @param throwable 未捕获的异常，有了这个对象就可以定位到异常的位置
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // handleException returns false only for a null throwable, so delegation happens only then
        // and only if a previous handler existed; every other case, including a null throwable
        // with no previous handler, takes the sleep-and-exit branch.
        if (!handleException(throwable) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            try {
                //线程暂停2秒，让用户看到提示信息，看到信息后结束程序
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.e("dev", "error : ", e);
            }
            // Ends the app with status 0 after the 2-second pause.
            DataStore.getInstance().exitApp(0);
        }
    }
    private boolean handleException(Throwable throwable){
        if(throwable == null){
            return false;
        }

        //显示提示信息
        new Thread(){
            public void run() {
                // The toast runs on a fresh thread that has no message queue, so a Looper is
                // prepared and looped there for the Toast to post to.
                Looper.prepare();
                Toast.makeText(context,"很抱歉,程序出现异常,即将退出.",Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        //获取设备信息
        collectDeviceInfo(context);
        //保存日志文件
        saveCrashLog(throwable);
        return true;
    }

    private String saveCrashLog(Throwable throwable){
        /*
        将异常信息同设备信息一起写到文件中，主要利用 stringBuffer 来拼接需要写入到文件的字符串，及错误信息。
         */
        StringBuffer sb=new StringBuffer();
        // Each entry becomes one key=value line ahead of the stack traces.
        for(Map.Entry<String,String> entry:deviceInfo.entrySet()){
            String key=entry.getKey();
            String value=entry.getValue();
            sb.append(key+"="+value+"\n");
        }

        Writer writer=new StringWriter();
        PrintWriter printWriter=new PrintWriter(writer);
        Throwable cause=throwable;
        // Walks the cause chain, printing the throwable and then each cause in turn into the same
        // writer.
        while(cause!=null){
            cause.printStackTrace(printWriter);
            cause=cause.getCause();
        }
        printWriter.close();
        String result=writer.toString();

        sb.append(result);

        try {
            long timestamp=System.currentTimeMillis();
            // The name is "crash-", the formatted current time, the raw millisecond timestamp and
            // ".log", so two logs within one second still differ by the millisecond part.
            String fileName = "crash-" + dateFormat.format(new Date()) + "-" + timestamp + ".log";
            String path = DeviceUtils.getExternalFilesPath(AppEnv.crashLogDir);
            File dir = new File(path);

            if (!dir.exists()) {
                // Creates any missing parent folders of the crash log directory.
                dir.mkdirs();
            }

            try (FileOutputStream fos = new FileOutputStream(path + File.separator + fileName)) {
                // getBytes uses the platform default charset.
                fos.write(sb.toString().getBytes());
            }

            // Returns the bare file name, not the full path; any failure is logged and null is
            // returned.
            return fileName;
        } catch (Exception e) {
            Log.e("dev", "an error occured while writing file...", e);
        }

        return null;
    }

    /**
     * 收集设备信息
     * @param ctx
     */
    public void collectDeviceInfo(Context ctx){
        /*1.首先获取application的PackageManager，然后根据包名获取PackageInfo。
        2.PackageInfo的versionName和versionCode数据，就是我们打包的版本号。
        3.Build类是一个开发者使用的描述当前设备的的信息的类，里面定义了很多常量，其中就包括品牌名和版本号等在这里出现的字段。       */
        try {
            PackageManager pkManager = ctx.getPackageManager();
            PackageInfo pkInfo = pkManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if(pkInfo!=null){
                // A missing versionName is stored as the text "null".
                String versionName=pkInfo.versionName==null?"null":pkInfo.versionName;
                String versionCode=""+pkInfo.versionCode;
                deviceInfo.put("versionName",versionName);
                deviceInfo.put("versionCode",versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dev","an error occured when collect package info", e);
        }


        // Reads every declared field of Build by reflection; static fields are read with a null
        // target.
        Field[] fields=Build.class.getDeclaredFields();
        for(Field field:fields){
            try {
                field.setAccessible(true);
                // A field whose value cannot be read or is null throws here, is logged and
                // skipped, and the loop goes on with the next field.
                deviceInfo.put(field.getName(),field.get(null).toString());
                Log.d("dev",field.getName()+" : "+field.get(null));
            } catch (Exception e) {
                Log.e("dev","an error occured when collect crash info", e);
            }
        }
    }



    // 保存系统默认的处理器，并把自己设为默认的UncaughtException处理器。
    public void init(Context ctx){
        // Keeps the context for the toast and collectDeviceInfo, then saves the current default
        // handler before replacing it so it can still be delegated to.
        this.context=ctx;
        this.defaultHandler=Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

    }


}
