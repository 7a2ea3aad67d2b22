/*
 * Fixed Chinese texts for the user-facing download, install and exit prompts and notifications,
 * gathered as constants so callers share one copy.
 */
package com.j150713.data;

public class ResStr {

	 /**
	  * Each _pre/_suf pair wraps an app name when concatenated around it. For example,
	  * continue_down_pre + name + continue_down_suf puts the name inside square brackets.
	  */
	 public static final String continue_down_pre = "继续下载应用 [";
	 public static final String continue_down_suf = "]";
	 public static final String start_down_pre = "开始下载应用 [";
	 public static final String start_down_suf = "],请稍后";
	 public static final String app_downloading = "应用下载中...";
	 public static final String app_download = "应用下载";
	 public static final String install_finish = "安装完成";
	 public static final String exit_dialog_message = "确定要退出应用吗？";
	 public static final String prompt = "提 示";
	 public static final String exit = "退 出";
	 public static final String cancel = "取 消";
	 public static final String install_alert = "下载完成，请点击安装！";
	 public static final String install_success = "安装成功";
	 public static final String download_at_once = "立即下载";
	 public static final String noti_pause_download = "网络异常，下载暂停";
	 public static final String download_percent = "正在下载，已完成";
	 public static final String download_finish = "下载完成";
	 public static final String sdcard_mount_fail = "存储卡装载失败，无法继续下载";

}
