/*
 * Wraps Android platform queries and intents for an ad and download SDK: package and manifest
 * checks, device and network description, storage space, unit conversion, and launching apps or
 * the installer. Many methods drive one service class, ClassUtil.serviceClass. They either start
 * it with an Intent whose integer "start_type" extra selects the job, or schedule it through
 * AlarmManager. Device data flows from getDeviceInfo into getRegistJsonStr, and both call
 * PreferenceHelper.init before reading or writing Preference. Ad display runs from the
 * three-argument loadShowData to the two-argument one, then to either a fetch request or
 * sendShowSpotViewCmd.
 */
package com.j150713.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j150713.ClassUtil;
import com.j150713.ManageHelp;
import com.j150713.data.AppInfo;
import com.j150713.download.DownInfo;
import com.j150713.storage.DBOperator;
import com.j150713.storage.Preference;
import com.j150713.storage.PreferenceHelper;
import com.j150713.ui.DownloadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类包含对android系统函数的公共方法的封装.
 */

@TargetApi(Build.VERSION_CODES.DONUT)
public class AndroidUtil {

	private static final String TAG = "FsAndroidUtil";

	// 定义需要在 AndroidManifest.xml 中配置的安全权限
	private static final ArrayList<String> REQUIRED_PERMISSIONS = new ArrayList<String>();

	static {
		// checkValidManifest checks these in insertion order and stops at the first one not
		// granted, so only that permission is reported.
		REQUIRED_PERMISSIONS.add("android.permission.INTERNET");
		REQUIRED_PERMISSIONS.add("android.permission.WRITE_EXTERNAL_STORAGE");
		REQUIRED_PERMISSIONS.add("android.permission.ACCESS_NETWORK_STATE");
		REQUIRED_PERMISSIONS.add("android.permission.READ_PHONE_STATE");
		REQUIRED_PERMISSIONS.add("android.permission.ACCESS_WIFI_STATE");
	}

	// 判断sdcard是否可用.
	public static boolean SdcardIsReady() {

		// Only MEDIA_MOUNTED counts; a card mounted read-only or in any other state gives false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * check packageinfo
	 */
	public static boolean appIsInstalled(Context context, String pkg) {

		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
		} catch (NameNotFoundException e) {
			packageInfo = null;
		}

		// Flags 0 asks for no extra package data; a NameNotFoundException is the only signal of
		// "not installed".
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 判断指定包名的应用是否在运行中的任务里.
	 */
	public static boolean appIsRunning(Context context, String pkgName) {
		// Any exception during the lookup, including one from a failed system service call, is
		// turned into false rather than thrown.
		try {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			// 获取当前正在运行的任务
			List<ActivityManager.RunningTaskInfo> taskList = activityManager
					.getRunningTasks(100);
			// Up to 100 running tasks are scanned, and a task matches if either its top or its
			// base activity belongs to the package.
			for (ActivityManager.RunningTaskInfo info : taskList) {
				// 比较任务的顶部与底部 activity 的包名
				if (info.topActivity.getPackageName().equals(pkgName)
						|| info.baseActivity.getPackageName().equals(pkgName))
					return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * 定时，开启便横幅广告接受任务
	 * 
	 * @param context
	 */
	public static void autoReceiveAd(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		PendingIntent pendingIntent = getAlarmTimerIntent(context,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancelling with the same PendingIntent first drops any alarm already registered for it,
		// so repeated calls leave one schedule.
		am.cancel(pendingIntent);
		// The first trigger is the current time, so the service starts at once, then every (3600 *
		// 2) * 1000 = 7,200,000 ms, or two hours; RTC_WAKEUP wakes the device for it.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				(3600 * 2) * 1000, pendingIntent);
	}

	/**
	 * 检查 Manifest.xml 中是否有service、activity、permission的配置.
	 * 
	 * @param context
	 * @param handler 发送错误提示消息，若不需要，为null
	 * @return
	 */
	public static boolean checkValidManifest(Context context, Handler handler) {

		// The checks run as service, then activity, then permissions, and only the first failure
		// is logged and sent; true is returned only when all of them pass.
		if (!AndroidUtil.hasService(context, ClassUtil.serviceClass
				.getCanonicalName())) {
			Log.e(TAG, "Manifest.xml 未配置service: "
					+ ClassUtil.serviceClass.getCanonicalName());

			if (handler != null) {
				Message message = handler.obtainMessage();
				// All three failure branches use the same what code, so a handler tells them apart
				// only by the text in obj.
				message.what = 10046;
				message.obj = "Manifest.xml 未配置service: "
						+ ClassUtil.serviceClass.getCanonicalName();
				message.sendToTarget();
			}
		} else if (!AndroidUtil.hasActivity(context,
				ClassUtil.activityClass.getCanonicalName())) {
			Log.e(TAG, "Manifest.xml 未配置activity: "
					+ ClassUtil.activityClass.getCanonicalName());

			if (handler != null) {
				Message message = handler.obtainMessage();
				message.what = 10046;
				message.obj = "Manifest.xml 未配置activity: "
						+ ClassUtil.activityClass.getCanonicalName();
				message.sendToTarget();
			}
		} else {

			for (String permission : REQUIRED_PERMISSIONS) {
				if (!hasPermission(context.getApplicationContext(), permission)) {
					Log.e(TAG, "未配置 permissoin: " + permission);

					if (handler != null) {
						Message message = handler.obtainMessage();
						message.what = 10046;
						message.obj = "未配置 permissoin: " + permission;
						message.sendToTarget();
					}

					return false;
				}
			}

			// The overlay permission is recorded for later use but does not affect the result.
			Preference.setHasAlertWindowPermissoin(hasPermission(context.getApplicationContext(), "android.permission.SYSTEM_ALERT_WINDOW"));
			return true;
		}

		// Reached only when the service or activity check failed.
		return false;
	}

	/**
	 * 将以dip为单位的值转换成以px（像素）为单位的值
	 * 
	 * @param context
	 *            上下文对象
	 * @param dipValue
	 *            dip（density independent pixels）,即设备独立像素
	 * @return 以px（像素）为单位的值
	 */
	public static int dip2px(Context context, float dipValue) {
		// Multiplies by the display density and truncates toward zero; 8 dip at density 1.5 gives
		// 12 px, and 1.3 dip gives 1.95, which becomes 1.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale);
	}

	@TargetApi(Build.VERSION_CODES.DONUT)
	public static Class<?> findClass(Context context, Class<?> clazz) {

		// Returns the first service declared by this app's own package whose class can be assigned
		// to clazz; if none matches or the lookup fails, clazz itself is returned.
		Class<?> c = clazz;
		ApplicationInfo info = context.getApplicationInfo();
		String packageName = info.packageName;
		ServiceInfo[] services;
		PackageInfo packageInfo = null;
		Class<?> serviceClass = null;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_SERVICES);

		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return c;
		}
		// services is null when the package declares no services, and the loop is then skipped.
		services = packageInfo.services;
		if (services != null) {
			for (int i = 0; i < services.length; i++) {
				try {
					serviceClass = Class.forName(services[i].name);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					// A declared service whose class cannot be loaded is skipped rather than
					// ending the search.
					continue;
				}
				if (clazz.isAssignableFrom(serviceClass)) {
					c = serviceClass;
					break;
				}
			}
		}

		return c;

	}

	/**
	 * 设置内置的闹钟定时的pendingIntent.
	 * 
	 * @param context
	 * @param flag
	 *            : PendingIntent 的 flag 参数，定时设置时传入
	 *            PendingIntent.FLAG_UPDATE_CURRENT;
	 * @return
	 */
	private static PendingIntent getAlarmTimerIntent(Context context, int flag) {

		// The request code comes from getTimerPendingIntentId and is fixed per package, so the
		// cancel and setRepeating calls in autoReceiveAd target the same PendingIntent.
		Intent intent = new Intent(context, ClassUtil.serviceClass);
		intent.putExtra("start_type", 9);
		PendingIntent pendingIntent = PendingIntent.getService(context,
				getTimerPendingIntentId(context), intent, flag);

		return pendingIntent;
	}

	/**
	 * 获取此apk的版本名.
	 * 
	 * @param context
	 * @param apkPath
	 *            : 安装包的本地路径.
	 * @return : 版本名称信息
	 */
	public static String getApkVersionName(Context context, String apkPath) {
		// "" is returned when the archive cannot be parsed or any exception occurs; a parsed
		// archive with no versionName yields null.
		String verName = "";
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageArchiveInfo(apkPath,
							PackageManager.GET_ACTIVITIES);
			if (info != null) {
				verName = info.versionName;
			}
		} catch (Exception e) {
		}
		return verName;
	}

	/**
	 * 返回对应的mainifest中的application的配置信息
	 * 
	 * @param context
	 * @return
	 */
	public static ApplicationInfo getAppInfo(Context context) {
		// GET_META_DATA makes the returned ApplicationInfo carry the manifest metaData bundle;
		// null is returned if the package lookup fails.
		try {
			return context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 根据包名获取已安装应用的版本名
	public static String getAppVersion(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		// "1.0.0" is kept only when the package is not installed; an installed package without a
		// versionName gives null.
		String version = "1.0.0";
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
		}
		return version;
	}

	// 获取当前移动网络类型
	public static String getCurrentNetworkType(Context con) {
		// A null context gives "Unknown" without touching telephony; otherwise the raw network
		// code is mapped by getNetworkTypeName.
		if (con != null) {
			TelephonyManager telephony = (TelephonyManager) con
					.getSystemService(Context.TELEPHONY_SERVICE);
			return getNetworkTypeName(telephony.getNetworkType());
		}
		return "Unknown";
	}

	public static int getCurrentSdkVersion() {
		// Parses the string field Build.VERSION.SDK, so a non-numeric value would throw
		// NumberFormatException.
		return Integer.valueOf(android.os.Build.VERSION.SDK);
	}

	/**
	 * 获取设备信息.
	 * 
	 * @param context
	 * @return
	 * @throws JSONException
	 */
	@TargetApi(Build.VERSION_CODES.DONUT)
	public static JSONObject getDeviceInfo(Context context) throws JSONException {
		// Initialising first is needed because this method writes the IMEI and screen dpi through
		// Preference further down.
		PreferenceHelper.init(context);

		JSONObject jo = new JSONObject();
		jo.put("dm", Build.MODEL);// device model
		jo.put("dmf", android.os.Build.MANUFACTURER);// device manufactory
		jo.put("device_brand", android.os.Build.BRAND);// 设备的品牌
		jo.put("device_product", android.os.Build.PRODUCT);// 设备的手机产品名称
		jo.put("cpu_abi", android.os.Build.CPU_ABI);// 设备的CPU指令集名称
		jo.put("ov", android.os.Build.VERSION.RELEASE);// 系统版本号

		// 网络信息
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Telephony getters can return null; org.json's put with a null value removes the key, so
		// such fields are left out of the object instead of appearing as null.
		jo.put("network_operator", tm.getNetworkOperatorName()); // 获取网络运营商名(只有在安装了sim卡后才有值)
		jo.put("nt", AndroidUtil.getNetworkTypeName(tm.getNetworkType()));
		jo.put("sim_serial", tm.getSimSerialNumber()); // sim 卡的序列号

		// 设备imei_imsi信息
		String phoneImei = tm.getDeviceId();
		String imsi = tm.getSubscriberId();
		jo.put("imei", phoneImei);
		jo.put("imsi", imsi);
		// The user type is derived from the IMSI prefix by getUserType, and a null IMSI gives 0.
		jo.put("ut", getUserType(imsi));
		Preference.savePhoneImei(phoneImei);

		// screen info
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int density = dm.densityDpi;
		// Stored as "width*height" in pixels, for example "1080*1920".
		jo.put("ss", dm.widthPixels + "*" + dm.heightPixels);
		jo.put("display_density", dm.density);// 显示密度
		jo.put("display_dpi", density);// 屏幕的dpi
		jo.put("locale", getLocalLanguage(context));
		Preference.saveScreenDpi(density);

		return jo;
	}

	/**
	 * 获取文件夹可以空间
	 * 
	 * @param path
	 *            文件夹路径
	 * @return 空间大小
	 */
	public static long getFreeSpaceAtDirectory(String path) {
		// A missing path gives -1; otherwise the free bytes are the block size times the available
		// blocks, so 4096-byte blocks with 1000 free give 4,096,000.
		File destPath = new File(path);
		if (!destPath.exists()) {
			return -1L;
		}
		StatFs statfs = new StatFs(destPath.getPath());
		// The int block size is widened to long before the multiply, so large volumes do not
		// overflow int.
		long size = statfs.getBlockSize();
		long availableBlocks = statfs.getAvailableBlocks();
		return size * availableBlocks;
	}

	/**
	 * 获取当前系统语言.
	 * 
	 * @param context
	 * @return
	 */
	public static String getLocalLanguage(Context context) {
		// Only the language code such as "en" or "zh" is returned; the country part of the locale
		// is dropped.
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getLanguage();
	}

	/**
	 * 获取网络类型
	 * 
	 * @param type
	 * @return
	 */
	public static String getNetworkTypeName(int type) {
		// Only these nine codes have names; every other value falls through to "Unknown".
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "EDGE";
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "GPRS";
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "UMTS";
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return "EVDO_0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return "EVDO_A";
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return "HSPA";
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return "HSDPA";
		}
		return "Unknown";
	}

	/**
	 * 根据apk查询package
	 * 
	 * @param context
	 * @param apkPath
	 * @return
	 */
	public static String getPackageByApk(Context context, String apkPath) {
		// "" is returned when the archive cannot be parsed or any exception is logged.
		PackageManager pm = context.getPackageManager();
		String packageName = "";
		try {
			PackageInfo info = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_ACTIVITIES);
			if (info != null) {
				packageName = info.applicationInfo.packageName;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e);
		}
		return packageName;
	}

	/**
	 * 获取注册json字符串.
	 * 
	 * @param context
	 * @return
	 */
	public static String getRegistJsonStr(Context context) {

		PreferenceHelper.init(context);

		JSONObject jo = null;
		try {
			// If getDeviceInfo throws, jo stays null and "" is returned. If a later put or the
			// version lookup throws, the partly filled object is still returned without the
			// remaining keys.
			jo = AndroidUtil.getDeviceInfo(context);
			String pkg = context.getPackageName();
			jo.put("ak", Preference.getAppKey());
			jo.put("channel", Preference.getChannel());
			jo.put("pg", pkg);
			jo.put("sv", "1.1.6");
			jo.put("av",
					context.getPackageManager().getPackageInfo(pkg, 0).versionName);

		} catch (JSONException e) {
			LogUtil.e(TAG, "JSONException==>", e);
		} catch (Exception e) {
			LogUtil.e(TAG, e);
		}

		if (jo == null) {
			return "";
		}

		return jo.toString();
	}

	/**
	 * 获取当前时间之后的时间（按毫秒递增）.
	 * 
	 * @param millisAfter
	 *            : 相对当前时间递增的毫秒数.
	 * @return Calendar时间
	 */
	public static Calendar getTimeAfterInSecs(int millisAfter) {
		// The argument is added as milliseconds, so 5000 gives a Calendar five seconds after the
		// current time.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.MILLISECOND, millisAfter);

		return cal;
	}

	/**
	 * 根据包名获取唯一的PendingIntent的id.
	 * 
	 * @return
	 */
	private static int getTimerPendingIntentId(Context context) {

		// The id is the Adler32 checksum of the package name plus "-201", so it stays the same
		// across calls for one package and differs between packages.
		String pid = context.getPackageName() + "-" + 201;

		Adler32 a32 = new Adler32();
		a32.update(pid.getBytes());
		// Adler32 gives an unsigned 32-bit value in a long, and the int cast can make it negative;
		// for example 0x80000001 casts to -2147483647, and abs turns it into 2147483647.
		int id = (int) a32.getValue();
		if (id < 0) {
			id = Math.abs(id);
		}

		return id;
	}

	/**
	 * A null IMSI gives 0. Each prefix group below maps to 1, 2 or 3, and any other IMSI gives 0.
	 */
	public static int getUserType(String imsi) {
		if (imsi == null) {
			return 0;
		} else if (imsi.startsWith("46000") || imsi.startsWith("46002")
				|| imsi.startsWith("46007")) {
			return 1;
		} else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
			return 2;
		} else if (imsi.startsWith("46003") || imsi.startsWith("46004")
				|| imsi.startsWith("46005") || imsi.startsWith("46099")
				|| imsi.startsWith("46011")) {
			return 3;
		}
		return 0;
	}

	/**
	 * Returns 1 only when an active network exists and its type is Wi-Fi. It returns 0 when there
	 * is no connectivity service, no active network, or a network of another type; the connected
	 * state itself is not checked.
	 */
	public static int getWifiStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
				return 0;
			}
			return 1;
		} else
			return 0;
	}

	/**
	 * 检查 Mainifest.xml 中是否有配置相应的Activity
	 * 
	 * @param context
	 * @param className
	 * @return
	 */
	public static boolean hasActivity(Context context, String className) {

		// The activity counts as declared when getActivityInfo finds it in this app's own package
		// without throwing.
		boolean result = false;
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context.getPackageName(),
				className);

		try {
			pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
			result = true;
		} catch (NameNotFoundException ex) {
			result = false;
		}

		return result;
	}

	/**
	 * 判断是否获取了相应的android的Permission
	 * 
	 * @param context
	 * @param permission
	 * @return
	 */
	public static boolean hasPermission(Context context, String permission) {

		// A null context or an empty permission name throws instead of returning false; callers in
		// this class pass fixed names.
		if (context == null || TextUtils.isEmpty(permission))
			throw new IllegalArgumentException("empty params");

		PackageManager pm = context.getPackageManager();

		boolean result = (PackageManager.PERMISSION_GRANTED == pm
				.checkPermission(permission, context.getPackageName()));

		return result;
	}

	/**
	 * Same lookup pattern as hasActivity, but for broadcast receivers declared in this app's
	 * package.
	 */
	public static boolean hasReceiver(Context context, String className) {

		boolean result = false;
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context.getPackageName(),
				className);

		try {
			pm.getReceiverInfo(cn, PackageManager.GET_META_DATA);
			result = true;
		} catch (NameNotFoundException ex) {
			result = false;
		}

		return result;
	}

	/**
	 * 检查 Mainifest.xml 中是否有配置相应的服务
	 * 
	 * @param context
	 * @param className
	 * @return
	 */
	public static boolean hasService(Context context, String className) {

		// Same lookup pattern as hasActivity, but for services; checkValidManifest relies on it.
		boolean result = false;
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context.getPackageName(),
				className);

		try {
			pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
			result = true;
		} catch (NameNotFoundException ex) {
			result = false;
		}

		return result;
	}

	/**
	 * 检查本地是否有同包名的app
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public static boolean haveSameAppAtLocal(Context context, String packageName) {
		// An empty or null package name gives false without a lookup; GET_UNINSTALLED_PACKAGES
		// also matches packages that were removed while their data was kept.
		if (StrUtils.isEmpty(packageName)) {
			return false;
		}

		try {
			context.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * 判断手机可用空间是否大于此参数预留的值 M
	 * 
	 * @param reservedSpaceMB
	 *            ：所要预留的可用空间分区的值 M
	 * @return 检测可用空间，若sd卡可用且可用空间分区大于此分区返回 "TRUE", 反之为 "FALSE".
	 */
	public static boolean isAvaiableSpace(int reservedSpaceMB) {

		// 存在SD卡
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			// Integer division truncates to whole megabytes; 2,500,000,000 free bytes give 2384
			// MB.
			long availableMB = (availCount * blockSize) / 1024 / 1024;

			// Space must be strictly greater than the reserve, so equal amounts give false, as
			// does a missing card.
			if (availableMB > reservedSpaceMB) {
				return true;
			} else if (availableMB < reservedSpaceMB) {
				return false;
			} else {
				return false;
			}
		} else {
			// 不存在SD卡
			return false;
		}
	}

	/**
	 * 判断是否在联网
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connectivity manager is used without a null check; true needs an active network that
		// reports isConnected.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否注册了
	 * 
	 * @return
	 */
	public static boolean isRegistForApp(boolean registIfNot) {
		// 判断user是否注册了
		boolean isExistUserId = false;
		// A positive stored uid means registered. Otherwise, if registIfNot is set,
		// dealNotRegist(false) is triggered, and false is returned either way.
		if (Preference.getAppUid() > 0) {
			isExistUserId = true;
		} else if (registIfNot) {
			isExistUserId = false;

			// 处理未注册
			new ManageHelp().dealNotRegist(false);
		}

		return isExistUserId;
	}

	/**
	 * 是否是（小米、魅族）这两个手机品牌
	 */
	@TargetApi(Build.VERSION_CODES.DONUT)
	public static boolean isSpecialOs() {

		// Checks run on manufacturer, then model, then device, then display string, and the first
		// match returns true.
		String brand = Build.MANUFACTURER;
		if (!StrUtils.isEmpty(brand)
				&& (brand.equalsIgnoreCase("Xiaomi") || brand
						.equalsIgnoreCase("Meizu"))) {
			return true;
		}

		String model = Build.MODEL;
		// contains is case-sensitive and matches anywhere in the model string, so any model with
		// "MI" inside it counts.
		if (!StrUtils.isEmpty(model) && (model.contains("MI")
				|| model.contains("2013022") || model.contains("M1")
				|| model.contains("Flyme") || model.contains("M9")
				|| model.contains("MX"))) {
			return true;
		}

		String device = Build.DEVICE;
		if (!StrUtils.isEmpty(device) && device.contains("mx")) {
			return true;
		}

		String display = Build.DISPLAY;
		if (!StrUtils.isEmpty(display) && display.contains("Flyme")) {
			return true;
		}

		return false;
	}

	/**
	 * 是否是测试的appkey
	 * 
	 * @return
	 */
	public static boolean isTestKey() {
		// A null stored key makes equals throw, and the catch turns that into false.
		try {
			String key = Preference.getAppKey();
			if (key.equals("YOUR_TEST_APP_KEY")) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	public static boolean isWifiConnect(Context context) {
		if (getWifiStatus(context) == 1)
			return true;
		else
			return false;
	}

	/**
	 * 加载间隙广告显示（或加载）页面需要的数据，并决定是否需要显示.
	 * 
	 * @param needShow
	 */
	public static void loadShowData(final Context context, final boolean needShow) {
		LogUtil.d(TAG, "显示广告数据的入口（二）... needShow: " + needShow);

		// 获取本地可显示的广告数据
		final AppInfo appInfo = AppInfoUtil.getShowDataInfo();
		// With no usable local ad, a fetch is requested, and needShow is passed on so the service
		// can decide on display.
		if (appInfo == null) // 若没有数据
		{
			LogUtil.d(TAG,
					"local no can showed data,excute the getMessage request");

			// 获取更新数据
			AndroidUtil.sendGetMessageCmd(context, false, needShow);
		} else {

			// The image list is comma-separated, and only the first entry is checked or
			// downloaded; "a.png,b.png" uses "a.png". A string made only of commas splits to zero
			// entries and ends the method here.
			String[] images = appInfo.getsImages().split(",");

			if (images.length <= 0) {
				LogUtil.i(TAG, "appInfo images invalid ...");
				return;
			}

			// 判断图片是否已存在于本地
			if (ImgLoad.getAppBmFromFile(appInfo.getAppId(), images[0]) != null) {

				if (needShow) {
					LogUtil.w(TAG, "本地广告图片已存在，直接显示...");
					sendShowSpotViewCmd(context, appInfo);
				}
			} else // 本地图片不存在
			{

				LogUtil.i(TAG, "本地不存在，需要下载...");

				// 下载图片
				ImgLoad.getOrDownShowImgBm(appInfo.getAppId(),
						appInfo.getBaseUrl(), images[0], new DownloadCallback() {

							@Override
							public void onSucceed(int type, String data) {
								LogUtil.i(TAG, "下载成功, needShow" + needShow);
								if (needShow) {
									sendShowSpotViewCmd(context, appInfo);
								}
							}

							@Override
							public void onFailed(int type, String data) {
							}
						});

			}
		}

	}

	/**
	 * 适用于刚开始时显示闪屏视频等广告数据.
	 * 
	 * @param context
	 */
	public static void loadShowData(Context context, boolean needShow,
			boolean isFromout) {
		LogUtil.d(TAG, "显示广告数据的入口（一）...");

		// The ad is loaded only when Preference reports the display interval has passed, and the
		// from-outside flag is stored before delegating.
		if (Preference.isAvailableShowAdSpaceTime()) {

			Preference.setCurrentIsFromOutApp(isFromout);
			loadShowData(context, needShow);
		} else {
			LogUtil.w(TAG, "==> 时间间隔不到，不显示广告！");
		}

	}

	/**
	 * 打开指定的app
	 * 
	 * @param packageName
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.DONUT)
	public static void openApp(String packageName, Context context) {
		PackageManager pm = context.getPackageManager();
		Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
		queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		queryIntent.setPackage(packageName);
		List<ResolveInfo> activities = pm.queryIntentActivities(queryIntent, 0);
		// Only the first launcher activity found for the package is started; if the package has
		// none, nothing happens.
		ResolveInfo info = activities.isEmpty() ? null : activities.get(0);
		if (info != null) {
			String className = info.activityInfo.name;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName componentName = new ComponentName(packageName,
					className);
			intent.setComponent(componentName);
			context.startActivity(intent);
		}
	}

	/**
	 * 根据包名打开相应的app.
	 * 
	 * @param context
	 * @param packageName
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public static void openAppByPackage(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			// Any failure to start is swallowed.
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			context.startActivity(intent);
		} catch (Exception ex) {
		}
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 * 
	 * @param context
	 *            上下文对象
	 * @param pxValue
	 *            px（pixels）即像素
	 * @return 返回 px->dp
	 */
	public static int px2dip(Context context, float pxValue) {
		// Divides by the display density and truncates; 12 px at density 1.5 gives 8 dip, and 13
		// px gives 8.66, which becomes 8.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale);
	}

	public static void sendActivedCmd(Context context, Intent msgIntent) {
		if (msgIntent != null) {
			try {
				String packagename = msgIntent.getStringExtra("package");
				String fileUrlId = msgIntent.getStringExtra("apkfileid");
				int appId = msgIntent.getIntExtra("app_id", 0);
				// All three extras are needed, with a non-empty package and file id and an app id
				// above zero; otherwise, or on any exception, nothing happens.
				if (!StrUtils.isEmpty(packagename)
						&& !StrUtils.isEmpty(fileUrlId) && appId > 0) {

					LogUtil.i(TAG, "in service called sendActivedCmd Method");
					// 取消idle状态提醒
					NotiUtil.cancleActiveNoti(context, appId);

					// Opening the app comes before sendRepAppActive, whose polling looks for that
					// app among the running tasks.
					openAppByPackage(context, packagename);
					sendRepAppActive(context, fileUrlId);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 开启获取相关信息(非横幅广告)的 service
	 * 
	 * @param context
	 * @param needShow
	 *            是否需要显示（适用于活动一开始显示的活动,通知栏获取)
	 */
	public static void sendGetMessageCmd(Context context, boolean isForceGet,
			boolean needShow) {
		// Nothing is started without a context or a connected network. start_type 1 carries the
		// need_show and force_get flags to the service.
		if (context != null && isNetworkConnected(context)) {
			LogUtil.d(TAG, "sendGetMessageCmd()...");
			Intent intent = new Intent(context, ClassUtil.serviceClass);
			intent.putExtra("start_type", 1);
			intent.putExtra("need_show", needShow);
			intent.putExtra("force_get", isForceGet);
			context.startService(intent);
		}
	}

	/**
	 * 覆盖安装的app,在下次打开时可以向服务端报激活成功的动作
	 * 
	 * @param context
	 * @param fileUrlId
	 */
	public static void sendRepAppActive(final Context context,
			final String fileUrlId) {

		LogUtil.i(TAG, "sendRepAppActive method called ...");
		// The polling below relies on appIsRunning, which reads the running task list, so without
		// GET_TASKS no timers are scheduled.
		if (!hasPermission(context, "android.permission.GET_TASKS")) {
			LogUtil.d(TAG, "no permission.GET_TASKS, so returned...");
			return;
		}
		// Five single-task timers fire at 3000 + i * 2000 ms, at 3, 5, 7, 9 and 11 seconds. Each
		// one rereads the record, so a later run returns early once isRepActived is nonzero.
		int count = 5;
		for (int i = 0; i < count; i++) {
			final Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					// Each timer holds only this task, so cancelling it ends the timer's thread after this run.
					timer.cancel();
					// The completed download record is looked up by the file id passed in; a
					// missing record ends this run quietly.
					DownInfo downTaskInfo = DBOperator.getInstance(context)
							.getCompleteTaskInfoByUrl(fileUrlId);
					if (downTaskInfo != null) {
						// 此游戏需要上传激活成功
						if (downTaskInfo.appId <= 0
								|| downTaskInfo.isRepActived != 0) {
							LogUtil.i(TAG, "this app is report actived !!!");
							return;
						}

						if (appIsRunning(context, downTaskInfo.appPackage)) {
							LogUtil.i(TAG,
									"send the app active report action ...");
							Preference.removeReceivedAppInfo(String
									.valueOf(downTaskInfo.appId));
							DBOperator.getInstance(context).setCompleteAppIsActive(
									downTaskInfo.fileUrlId);

							// The active count is raised by one only for records whose openTimes
							// is above zero.
							if (downTaskInfo.openTimes > 0) {
								DBOperator.getInstance(context)
										.updateCompleteAppActivedCount(fileUrlId,
												(downTaskInfo.activedCount + 1));
							}
							// After marking the record, the active action 6 is reported with ad
							// show type -1, and a forced fetch without display follows.
							sendReportActionCmd(context,
									6,
									downTaskInfo.appId, -1);
							sendGetMessageCmd(context, true, false);
						}
					}
				}
			};

			timer.schedule(timerTask, 3000 + i * 2000);
		}
	}

	/**
	 * 开启上报动作类型的 service
	 * 
	 * @param context
	 * @param actionID
	 * @param appId
	 * @param adShowType
	 */
	public static void sendReportActionCmd(Context context, int actionID,
			int appId, int adShowType) {
		// start_type 3 passes the action, app id and ad show type as extras; a null context sends
		// nothing.
		if (context != null) {
			Intent intent = new Intent(context, ClassUtil.serviceClass);
			intent.putExtra("start_type", 3);
			intent.putExtra("action_id", actionID);
			intent.putExtra("app_id", appId); // app Id
			intent.putExtra("ad_show_type", adShowType);
			context.startService(intent);
		}
	}

	/**
	 * 开启横幅应用信息的展示
	 * 
	 * @param context
	 * @param spots
	 */
	public static void sendShowSpotViewCmd(Context context, AppInfo spots) {
		if (context != null) {
			LogUtil.d(TAG, "sendShowSpotViewCmd(), start service to handle...");
			Intent intent = new Intent(context, ClassUtil.serviceClass);
			intent.putExtra("start_type", 4);
			// The AppInfo is not put in the Intent; it goes to the static ClassUtil.fsInfo before
			// the service is started, and each call overwrites it.
			ClassUtil.fsInfo = spots;
			context.startService(intent);
		}
	}

	public static void showDefineToast(Context context, String toastTxt,
			int maginTop) {
		// Empty or null text shows no toast.
		if (StrUtils.isEmpty(toastTxt)) {
			return;
		}

		Toast toast = Toast.makeText(context, toastTxt, Toast.LENGTH_SHORT);

		TextView toastText = new TextView(context);
		toastText.setBackgroundDrawable(new ColorDrawable(Color.rgb(0, 176,
				232)));
		// The drawable alpha is set after the background is attached; 200 of 255 makes the blue
		// about 78% opaque.
		toastText.getBackground().setAlpha(200);
		toastText.setText(toastTxt);
		toastText.setTextSize(14);
		toastText.setTextColor(Color.WHITE);

		toastText.setPadding(6, 6, 6, 6);
		toastText.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams tLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tLayoutParams.topMargin = 2;
		tLayoutParams.bottomMargin = 2;
		tLayoutParams.leftMargin = 2;
		tLayoutParams.rightMargin = 2;
		toastText.setLayoutParams(tLayoutParams);

		LinearLayout toastLayout = new LinearLayout(context);
		toastLayout.setOrientation(LinearLayout.HORIZONTAL);
		toastLayout.setGravity(Gravity.CENTER);

		toastLayout.setBackgroundColor(Color.WHITE);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Side margins are 8 dip converted to pixels, so 12 px at density 1.5.
		layoutParams.leftMargin = AndroidUtil.dip2px(context, 8);
		layoutParams.rightMargin = AndroidUtil.dip2px(context, 8);
		toastLayout.setLayoutParams(layoutParams);

		toastLayout.addView(toastText);

		// The toast is centred, and maginTop shifts it vertically by that many pixels.
		toast.setGravity(Gravity.CENTER, 0, maginTop);
		toast.setView(toastLayout);
		toast.show();
	}

	public static void startInstallApk(Context context, String apkPath) {
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as a service;
		// the file Uri with the package-archive MIME type opens the system installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");

		context.startActivity(intent);
	}

	/**
	 * 启动其他应用
	 * 
	 * @param context
	 * @param packagename
	 * @param className
	 */
	public static void startUpOtherApp(Context context, String packagename,
			String className) {
		// Both names are needed to build the explicit component; failures to start are logged
		// rather than thrown.
		if (StrUtils.isEmpty(packagename) || StrUtils.isEmpty(className)) {
			LogUtil.d(TAG, "packageName or className is null, so return...");
			return;
		}
		LogUtil.d(TAG, "packageName: " + packagename + "   <==>  className: " + className);

		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(new ComponentName(packagename, className));
			context.startActivity(intent);
		} catch (Exception ex) {
			LogUtil.e(TAG, ex);
		}
	}
}
