package com.j150713;

import com.j150713.data.AppInfo;

/**
 * SDK 的 service、activity 类，以及交给 service 显示的广告
 */
public class ClassUtil {
	public static Class<?> serviceClass = SpotService.class;
	public static Class<?> activityClass = SpotActivity.class;
	public static AppInfo fsInfo;
}
