/*
 * Builds an ad view, in code, as a RelativeLayout wrapping a centred container. Inside are an ad
 * image, a download button anchored to the image's bottom edge, and a close icon pinned to the
 * image's top-right corner. The constructor stores the full-screen and out-of-app flags, which
 * decide how the image is sized, then calls initSpotView. Both overlay controls start INVISIBLE,
 * and this class sets no click listeners and no ad image.
 */
package com.j150713.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.j150713.data.ResStr;
import com.j150713.storage.Preference;
import com.j150713.utils.AndroidUtil;
import com.j150713.utils.ImgLoad;
import com.j150713.utils.LogUtil;

public class SpotView extends RelativeLayout {
	private static final String TAG = "FSpotView";
	private RelativeLayout mContainerLayout;
	private Button mDownAppBut;
	private ImageView mCloseImgView, mSpotImgView;
	private RelativeLayout.LayoutParams mRelParams;
	private boolean mIsFull = false;
	private boolean mIsFromOutApp = false;
	private Context mContext;

	public SpotView(Context context, int closeButtonSize, boolean fullScreen,boolean isFromOutApp) {
		super(context);
		mContext = context;
		mIsFull = fullScreen;
		mIsFromOutApp = isFromOutApp;
		initSpotView(closeButtonSize);
	}

	/**
	 * Pressed state requires pressed and enabled together and is listed first, so it wins over the
	 * plain enabled green.
	 */
	private StateListDrawable getStateListDrawable(int width, int height){
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},ImgLoad.getRoundDrawableByColor(Color.rgb(0x84, 0xDA, 0x20), width, height));
		drawable.addState(new int[]{android.R.attr.state_enabled}, ImgLoad.getRoundDrawableByColor(Color.rgb(0x71, 0xCD, 0x13), width, height));
		return drawable;
	}

	private void initSpotView(int cbs){
		int p5 = AndroidUtil.dip2px(mContext, 5);

		mRelParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mRelParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		mContainerLayout = new RelativeLayout(mContext);
		mContainerLayout.setGravity(Gravity.CENTER);
		mContainerLayout.setLayoutParams(mRelParams);

		mSpotImgView = new ImageView(mContext);
		mSpotImgView.setId(100001);
		// Fills the parent and stretches the image only when both flags are set. Otherwise the
		// image wraps its content with centre-crop, and the container gets 10 px top and 6 px
		// bottom padding in raw pixels, not dip.
		if(mIsFromOutApp && mIsFull){
			mRelParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			mSpotImgView.setScaleType(ScaleType.FIT_XY);
		}else{
			mContainerLayout.setPadding(0, 10, 0, 6);
			mRelParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mSpotImgView.setScaleType(ScaleType.CENTER_CROP);
		}
		mSpotImgView.setLayoutParams(mRelParams);
		mSpotImgView.setPadding(-1, -1, -1, -1);
		mSpotImgView.setClickable(true);
		mContainerLayout.addView(mSpotImgView);

		mDownAppBut = new Button(mContext);
		mDownAppBut.setId(100004);
		mDownAppBut.setGravity(Gravity.CENTER);
		// Same size and anchoring as in ExitDialog: 22*p5 by 8*p5, bottom-aligned to the image via
		// its id and raised 3*p5.
		mRelParams = new RelativeLayout.LayoutParams(p5*22, p5*8);
		mRelParams.addRule(RelativeLayout.ALIGN_BOTTOM, 100001);
		mRelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mRelParams.bottomMargin = p5*3;
		mDownAppBut.setBackgroundDrawable(getStateListDrawable(mRelParams.width, mRelParams.height));
		mDownAppBut.setTextSize(19);
		mDownAppBut.setTextColor(Color.WHITE);
		mDownAppBut.getPaint().setFakeBoldText(true);
		// INVISIBLE rather than GONE keeps the button's space in the layout while it is hidden.
		mDownAppBut.setVisibility(View.INVISIBLE);
		mDownAppBut.setPadding(-1, -1, -1, -1);
		mDownAppBut.setLayoutParams(mRelParams);
		mContainerLayout.addView(mDownAppBut);

		// Default close icon side; with p5 of 10 this is 48 px.
		int cbSize = 5*p5 - 2;

		// the close button size comes from the stored preference, not from the argument
		cbs = Preference.getCloseButtonSize();
		LogUtil.d(TAG, "cbs: "+cbs);
		// Preference value 2 gives 4*p5 (40 px when p5 is 10) and 1 gives 3*p5+4 (34 px); any
		// other value keeps the default.
		if(cbs == 2){
			cbSize = 4*p5;
		}else if(cbs == 1){
			cbSize = 3*p5+4;
		}

		mCloseImgView = new ImageView(mContext);
		mCloseImgView.setId(100003);
		mRelParams = new RelativeLayout.LayoutParams(cbSize,cbSize);
		// Right and top edges are aligned to the image's, so the icon sits inside its top-right
		// corner.
		mRelParams.addRule(RelativeLayout.ALIGN_RIGHT, 100001);
		mRelParams.addRule(RelativeLayout.ALIGN_TOP, 100001);
		mCloseImgView.setLayoutParams(mRelParams);
		mCloseImgView.setVisibility(View.INVISIBLE);
		mCloseImgView.setClickable(true);
		mContainerLayout.addView(mCloseImgView);

		mDownAppBut.setText(ResStr.download_at_once);
		mCloseImgView.setImageBitmap(ImgLoad.getCloseIconBitmap());

		addView(mContainerLayout);
	}

}
