/*
 * Builds, entirely in code, a non-cancelable exit-confirmation dialog for an Activity, with an
 * optional promotional app image above Exit and Cancel buttons. The view tree does not exist until
 * init runs from onCreate, so show(AppInfo) calls super.show() before it touches any view. It then
 * stores the app record and reveals the image area only if the app's first image loads from file.
 * Tapping the image either calls judgeCanExcuteFile at once or reveals a download button,
 * depending on a download type and Wi‑Fi. judgeCanExcuteFile queues a download through AppMana
 * unless the app is already installed or its file can already be installed.
 */
package com.j150713.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j150713.data.AppInfo;
import com.j150713.data.ResStr;
import com.j150713.download.AppMana;
import com.j150713.storage.Preference;
import com.j150713.tcp.ReportActionRunnable;
import com.j150713.utils.AndroidUtil;
import com.j150713.utils.FileUtil;
import com.j150713.utils.ImgLoad;
import com.j150713.utils.LogUtil;
import com.j150713.utils.SystemUtil;

public class ExitDialog extends Dialog {
	private static final String TAG = "ExitDialog";
	private Activity mActivity;
	private Button mCancelBtn, mOkBtn, mDownAppBtn;
	private TextView mTitleTxt;
	private ImageView mImg;
	private LinearLayout mContainerLayout, mBottomLayout;
	private RelativeLayout mImgRelLayout;
	private LinearLayout.LayoutParams mLayoutParams;
	private AppInfo mAppInfo;
	private AppMana mAppMana;
	private View.OnClickListener mClickListener;


	public ExitDialog(Activity activity, View.OnClickListener clickListener) {
		super(activity);
		mActivity = activity;
		mClickListener = clickListener;
	}
	/**
	 * Flat gray button background that turns blue while pressed; the pressed state is added first
	 * because StateListDrawable uses the first matching state, and enabled would otherwise always
	 * match.
	 */
	private StateListDrawable getStateListDrawable(){
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(0, 200, 236)));
		drawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(Color.rgb(210, 210,210)));
		return drawable;
	}
	/**
	 * Same press-state scheme but with green rounded drawables generated at the given pixel size,
	 * so the shape matches the button it backs.
	 */
	private StateListDrawable getStateListDrawable(int width, int height){
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, ImgLoad.getRoundDrawableByColor(Color.rgb(0x84, 0xDA, 0x20), width, height));
		drawable.addState(new int[]{android.R.attr.state_enabled}, ImgLoad.getRoundDrawableByColor(Color.rgb(0x71, 0xCD, 0x13), width, height));
		return drawable;
	}
	@SuppressLint("NewApi")
	private void init(){
		mAppMana = new AppMana(mActivity);
		// Spacing values converted from dip to pixels once and reused; for example, at density 2,
		// p5 is 10 px.
		int p2 = AndroidUtil.dip2px(mActivity, 2);
		int p3 = AndroidUtil.dip2px(mActivity, 3);
		int p5 = AndroidUtil.dip2px(mActivity, 5);
		int p8 = AndroidUtil.dip2px(mActivity, 8);

		// mLayoutParams is reassigned to a fresh object for each child rather than shared, so each
		// view keeps its own params.
		mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mContainerLayout = new LinearLayout(mActivity);
		mContainerLayout.setOrientation(LinearLayout.VERTICAL);
		mContainerLayout.setBackgroundColor(Color.rgb(237, 237, 237));
		mContainerLayout.setLayoutParams(mLayoutParams);

		mTitleTxt = new TextView(mActivity);
		mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLayoutParams.bottomMargin = p8;
		mTitleTxt.setLayoutParams(mLayoutParams);
		mTitleTxt.setPadding(0, p2, 0, p2);
		mTitleTxt.setGravity(Gravity.CENTER);
		mTitleTxt.setBackgroundColor(Color.rgb(76, 153, 236));
		mTitleTxt.setTextColor(Color.WHITE);
		mTitleTxt.setText(ResStr.exit_dialog_message);
		// This padding replaces the one set a few lines above.
		mTitleTxt.setPadding(p8, p5, p8, p5);
		mContainerLayout.addView(mTitleTxt);
		
		mImgRelLayout = new RelativeLayout(mActivity);
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mImgRelLayout.setLayoutParams(relParams);
		// The image area stays hidden until show() has loaded a bitmap for it.
		mImgRelLayout.setVisibility(View.GONE);
		mContainerLayout.addView(mImgRelLayout);
		
		mImg = new ImageView(mActivity);
		mImg.setId(100007);
		// Square image side depends on orientation: 42*p5 in landscape, 50*p5 in portrait, so 420
		// px or 500 px when p5 is 10.
		if(SystemUtil.isScreenHorizontal(mActivity)){
			mTitleTxt.setTextSize(18);
			mLayoutParams = new LinearLayout.LayoutParams(p5*42, p5*42);
		}else{
			mTitleTxt.setTextSize(19);
			mLayoutParams = new LinearLayout.LayoutParams(p5*50, p5*50);
		}
		mLayoutParams.gravity=Gravity.CENTER;
		mImg.setLayoutParams(mLayoutParams);
		mImg.setPadding(p3, 0, p3, 0);
		mImg.setScaleType(ScaleType.FIT_XY);
		mImg.setClickable(true);
		mImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int type;
				// A download type of -1 means the record has no type of its own, so the stored
				// preference decides. Type 0 acts on every tap, and type 1 acts only on Wi‑Fi. Any
				// other case, such as type 1 on mobile data, just shows the download button for a
				// second tap.
				if(mAppInfo.getDownloadType()==-1){
					type = Preference.getSpotShowType();
				}else{
					type = mAppInfo.getDownloadType();
				}
				if(type==0||(type==1&&AndroidUtil.isWifiConnect(mActivity))){
					judgeCanExcuteFile();
				}else{
					mDownAppBtn.setVisibility(View.VISIBLE);
				}
				
			}
		});
		mImgRelLayout.addView(mImg);
		
		mDownAppBtn = new Button(mActivity);
		mDownAppBtn.setId(100004);
		mDownAppBtn.setGravity(Gravity.CENTER);
		// Button is 22*p5 by 8*p5 and is placed via the image's id: bottom-aligned with it, lifted
		// by 3*p5 and centred horizontally.
		relParams = new RelativeLayout.LayoutParams(p5*22, p5*8);
		relParams.addRule(RelativeLayout.ALIGN_BOTTOM, 100007);
		relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relParams.bottomMargin=p5*3;
		// Background is generated at exactly the button's pixel size taken from its params.
		mDownAppBtn.setBackgroundDrawable(getStateListDrawable(relParams.width,relParams.height));
		mDownAppBtn.setTextSize(19);
		mDownAppBtn.setTextColor(Color.WHITE);
		mDownAppBtn.setVisibility(View.GONE);
		mDownAppBtn.setPadding(-1, -1, -1, -1);
		mDownAppBtn.setText(ResStr.download_at_once);
		mDownAppBtn.setLayoutParams(relParams);
		mDownAppBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				judgeCanExcuteFile();
			}
		});
		mImgRelLayout.addView(mDownAppBtn);
		
		mBottomLayout = new LinearLayout(mActivity);
		mBottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLayoutParams.bottomMargin = p5;
		mLayoutParams.topMargin = p5*2;
		mBottomLayout.setPadding(p5, 0, p5, 0);
		mBottomLayout.setLayoutParams(mLayoutParams);
		// Weight sum 2 with two buttons of weight 1 and width 0 splits the row into equal halves.
		mBottomLayout.setWeightSum(2.0f);
		mContainerLayout.addView(mBottomLayout);
		
		mOkBtn = new Button(mActivity);
		if(SystemUtil.isScreenHorizontal(mActivity)){
			mLayoutParams = new LinearLayout.LayoutParams(0, p5*5, 1.0f);
			mOkBtn.setTextSize(13);
		}else{
			mLayoutParams = new LinearLayout.LayoutParams(0, p5*7, 1.0f);
			mOkBtn.setTextSize(15);
		}
		mOkBtn.setLayoutParams(mLayoutParams);
		// setBackground needs API 16, which is why init carries the NewApi suppression.
		mOkBtn.setBackground(getStateListDrawable());
		mOkBtn.setGravity(Gravity.CENTER);
		mOkBtn.setText(ResStr.exit);
		mOkBtn.setPadding(0, 0, 0, 0);
		// Order on exit: close the dialog, let the caller react through its listener, then finish
		// the Activity.
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if(mClickListener!=null){
					mClickListener.onClick(v);
				}
				mActivity.finish();
			}
		});
		mOkBtn.setTextColor(Color.rgb(10, 10, 10));
		mBottomLayout.addView(mOkBtn);
		
		mCancelBtn = new Button(mActivity);
		mCancelBtn.setGravity(Gravity.CENTER);
		if(SystemUtil.isScreenHorizontal(mActivity)){
			mLayoutParams = new LinearLayout.LayoutParams(0, p5*5, 1.0f);
			mCancelBtn.setTextSize(13);
		}else{
			mLayoutParams = new LinearLayout.LayoutParams(0, p5*7, 1.0f);
			mCancelBtn.setTextSize(15);
		}
		mLayoutParams.leftMargin=p5;
		mCancelBtn.setBackground(getStateListDrawable());
		mCancelBtn.setLayoutParams(mLayoutParams);
		mCancelBtn.setText(ResStr.cancel);
		mCancelBtn.setPadding(0, 0, 0, 0);
		mCancelBtn.setTextColor(Color.rgb(10, 10, 10));
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		mBottomLayout.addView(mCancelBtn);
		
		setContentView(mContainerLayout);
		// Back key and outside touches cannot close the dialog; only the two buttons can.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}
	/**
	 * Does nothing but log when no app record has been set. Otherwise it dismisses the dialog
	 * after the installed or not-installed branch has run.
	 */
	private void judgeCanExcuteFile() {
		if(mAppInfo!=null){
			if(!AndroidUtil.appIsInstalled(mActivity, mAppInfo.getAppPackage())){
				if(!FileUtil.checkFileCanInstall(mActivity, mAppInfo)){
					// Queues a download and reports action code 2 only when the app is not
					// installed and its file cannot already be installed. If it is not installed
					// but the file can be installed, nothing is queued or reported here.
					mAppMana.prepareDownloadData(mAppInfo, true, true, 2);
					sendActionReport(2,mAppInfo.getAppId(),2);
				}
			}else{
				// For an app already on the device, its id is dropped from the stored received-app
				// list instead of downloading.
				Preference.removeReceivedAppInfo(String.valueOf(mAppInfo.getAppId()));
			}
			dismiss();
		}else{
			LogUtil.w(TAG, "mAppInfo is null...");
		}
	}
	private void sendActionReport(int action, int appid, int adType){
		// Each report runs on its own new thread so the click handler does not wait on it.
		new Thread(new ReportActionRunnable(mActivity, action, appid, adType)).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede init, because init calls setContentView and window features cannot be
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();
	}

	@SuppressLint("NewApi")
	@Override
	public void onDetachedFromWindow() {
		LogUtil.d(TAG, "onDetachedFromWindow(), exit dialog dismiss...");
		// Dismisses whenever the window detaches, then lets Dialog do its own detach handling.
		dismiss();
		super.onDetachedFromWindow();
	}

	public void show(AppInfo appinfo){
		try{
			// Showing first triggers onCreate on first use, which builds the views that the lines
			// below depend on. Any exception in this method, such as a null image list, is only
			// logged.
			super.show();
			mAppInfo = appinfo;
			mImgRelLayout.setVisibility(View.GONE);
			if(mAppInfo!=null){
				// The image field is a comma-separated list, and only its first entry is loaded.
				String[] images = mAppInfo.getsImages().split(",");
				if(images.length>0){
					Bitmap bitmap = ImgLoad.getAppBmFromFile(mAppInfo.getAppId(), images[0]);
					if(bitmap!=null && mImg!=null){
						mImg.setImageBitmap(bitmap);
						mImgRelLayout.setVisibility(View.VISIBLE);
						// The id is recorded as shown and action code 1 is reported only when a
						// bitmap was actually displayed.
						Preference.appendShowIds(String.valueOf(mAppInfo.getAppId()));
						sendActionReport(1,mAppInfo.getAppId(),2);
					}
				}
			}
		}catch(Exception e){
			LogUtil.e(TAG, e);
		}
	}

	

}
