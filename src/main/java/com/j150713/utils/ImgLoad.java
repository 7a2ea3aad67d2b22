/*
 * Loads, encodes and reshapes bitmaps for the app's image handling. It reads cached images from
 * paths resolved by ImgMana, and starts an ImgMana download when a cached file yields no bitmap.
 * It also pulls installed apps' icons from PackageManager, decodes an embedded Base64 PNG and
 * encodes bitmaps back to Base64 PNG text. All methods are static and share no mutable state:
 * getOrDownShowImgBm builds on getAppBmFromFile, and getRoundDrawableByColor builds on
 * toRoundCorner. Most failures come back as a null return rather than a thrown exception.
 */
package com.j150713.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.j150713.download.ImgMana;
import com.j150713.storage.Preference;
import com.j150713.storage.PreferenceHelper;
import com.j150713.ui.DownloadCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImgLoad {
	
	/**
	 * Log tag, used when getOrDownShowImgBm is given an empty fileId.
	 */
	private static final String TAG = ImgLoad.class.getSimpleName();
	
	/**
	 * 位图转BASE64字符串
	 * @param bitmap
	 * @return
	 */
	public static String bitmaptoString(Bitmap bitmap){  
	    String string=null; 
	    ByteArrayOutputStream bStream = new ByteArrayOutputStream();  
	    // PNG is lossless, so the quality value 100 has no effect, and the alpha channel survives
	    // encoding.
	    bitmap.compress(CompressFormat.PNG,100,bStream);  
	    byte[]bytes=bStream.toByteArray();  
	    // DEFAULT mode pads the output and breaks it into lines, so whatever decodes it must
	    // accept line breaks, as Base64.DEFAULT decoding does.
	    string=Base64.encodeToString(bytes, Base64.DEFAULT);  
	    return string;  
	}
	
	/**
	 * 取图片资源
	 * @param type
	 * @param fileId
	 * @return
	 */
	public static Bitmap getAppBmFromFile(final int type, final String fileId) {
    	// An empty fileId never reaches ImgMana, so no path is built for it.
    	if (StrUtils.isEmpty(fileId)) {
    		return null;
    	}
    	
    	// The path depends on both type and fileId, and an empty path is treated the same as a
    	// missing file.
    	String filePath = ImgMana.getAppPhotoPath(type, fileId);
    	if (StrUtils.isEmpty(filePath)) {
    		return null;
    	}
        File file = new File(filePath);
        if (!file.exists()) {
        	return null;
        }
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try { 
        	fis = new FileInputStream(file);
    		Options options = new Options();
    		// RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. A 1000x1000 image
    		// takes about 2 MB rather than 4 MB, and transparent areas come out opaque.
    		options.inPreferredConfig = Bitmap.Config.RGB_565;
    		options.inPurgeable = true;
    		options.inInputShareable = true;
            // decodeFile opens the path itself and returns null for data it cannot decode.
            // getOrDownShowImgBm treats that null like a missing file and starts a download.
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
        	// On OutOfMemoryError the bitmap stays null and a collection is requested, so the
        	// caller just sees null.
        	System.gc();
        } catch (IOException e) {
        	
        } finally {
        	// Closes the stream opened above whether decoding succeeded or failed, and ignores any
        	// close error.
        	if (fis != null) {
        		try {
        			fis.close();
        		} catch (IOException e) {
        		}
        	}
        }
        return bitmap;
    }
    
	/**
	 * 从文件解码并载入Drawable
	 * @param context
	 * @param type
	 * @param fileId
	 * @return
	 */
    public static Drawable getAppDrawableFromFile(Context context, 
    		final int type, final String fileId) {
    	if (StrUtils.isEmpty(fileId)) {
    		return null;
    	}
        try {
        	String filePath = ImgMana.getAppPhotoPath(type, fileId);
        	// Runs before Preference.getScreenDpi is read below.
        	PreferenceHelper.init(context);
        	File file = new File(filePath);
        	if (!file.exists()) {
        		return null;
        	}
        	BitmapDrawable bd = new BitmapDrawable(filePath);
        	int dpi = Preference.getScreenDpi() ;
        	// The target density is dpi squared over 360, truncated to an int. For 480 dpi, r is
        	// 1.333 and the target is 640; for 360 dpi, it stays 360; for 400 dpi, 444.4 becomes
        	// 444; for 240 dpi, it becomes 160.
        	float r = 1.0f * dpi / 360;
        	bd.setTargetDensity((int) (dpi * r));
        	return bd;
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
    
	/**
	 * 获取应用图标
	 * @param context
	 * @param packageName
	 * @return
	 */
    public static Bitmap getAppIcon(Context context, String packageName) {
		try {
			PackageManager manager = context.getPackageManager();
			// Flags 0 asks for no extra application info. A package that is not installed raises
			// NameNotFoundException, handled below.
			Drawable d = manager.getApplicationInfo(packageName, 0).loadIcon(manager);
			// An icon that is not a bitmap (adaptive or vector) gives null, as a missing app does.
			return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		} catch (NameNotFoundException e) {
			return null;
		}
	}
	
    // 关闭按钮。
    private static final String closeB64Str = "iVBORw0KGgoAAAANSUhEUgAAADwAAAA8CAYAAAA6/NlyAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyRpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoTWFjaW50b3NoKSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpBQTQxMUFGOTc5QzExMUU0QkIyN0I3NEZCMDhDODIyMCIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDpBQTQxMUFGQTc5QzExMUU0QkIyN0I3NEZCMDhDODIyMCI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOkFBNDExQUY3NzlDMTExRTRCQjI3Qjc0RkIwOEM4MjIwIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOkFBNDExQUY4NzlDMTExRTRCQjI3Qjc0RkIwOEM4MjIwIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+9jheOwAADatJREFUeNrMW2lwVFUWPt1pkrAFQhISkhDCEhWFgCyDuLBvUiToyCIoWCUjsgzgwBSWUPhDLRFC6TAwLAX8mRlw2MFhE4mKCgIFCLiBbGENkIQshJC1M+c7/V7sdN/bWzo6t+oUod97993v3nO+s9z7LNXV1VRPrS1LKksXllYs7VniWJqwhBv3lLIUs9xiuciSzXKa5QzL5foYlCXIgAFqFMtQlu4sEQH2U8RyguVTli3GZPxfAR7BMollOEtokBelnGUPyzqWXXXuDYDrIINZMqt/u5ZpvDPgMQf6YCzLv6t/v4Z3xwUy9kBUegJLBkusrw/Y7Xa6efMm3bp1i4qKiqiystJhTxYLNWzYkKKjoykhIYGaNm3qzzjusPyV5V/1ZcNWlr+xzPDl5itXrtCZM2dEsrKyKD8/X+T+/fuOmWaw+DcsLEyARkZGUmxsLHXs2JG6du1KnTt3lms+tOUsszCvwQQMV7KNZbC3lczMzKTPPvuMTp06RXl5eWS1WikkJIRCQ0NF8LcJFv/imYqKCiovL5eVx98A2qFDB3rqqacoLS1NVt9LO8DyvOHi6gwYPvS/hpvRtn379tHHH39MP/74o4CIiIgQdQVgiPke1fsA3JlEAf7evXv04MEDUfdnn32Wxo4dS61bt/Y0BLixNMOXBwy4GUumJ7C//PILrVixgg4fPiz/j4qKIpvNJqDr5C+NSSguLqbCwkKKj4+n8ePH00svveQN9ECWwkABH2Tpo7u4efNmWrJkCZWWllKrVq2oQYMGv9J/sAIFA3hBQQHl5ubS0KFDaf78+dSyZUvdI1+x9A0E8FKWmTrfvXDhQtq0aRM1adJECKeuK+qVMdksYN9g++TkZHr33XepS5cuutv/bhCZz4Dhev6pulBWVkbz5s2jvXv3ik2BiOobrPNqQ27fvi3atGjRInr66ad1t09UuSwV4BiW84b9urW5c+fS9u3bhUXBuPWYfGgb3gufDvDLly+nnj17qm6DHaew5Lj6Vte2Sgd28eLFtHv3bgELYvo9wKJVVVVRXFycAIa2wc9rCHeVKphwbjD2P6qe3rFjB61fv54SExO1LIwBYDC45uxq6hLnewIN4gKRATSIU9GApZ8nwAtVT128eJHef/99iYgQFKjAglTgPxE6wpUEChrPoK+7d+/SnTt3av6vA42g5Pjx46LamrZQB3gIS2/VE8uWLZMZbNGihbxEZVMIGXNycmjGjBn0wgsvSGgZCGjcf/XqVerXrx9NnDhR/gY7e+oH5AkXCeCK9oSBTZrN6cI01d379++nQ4cOieNXgcXsAyzCyJkzZ9K4ceME6OXLl+XZtm3byoT4wuToCwART7/11lsSrcEN7dy5U1yRypSg9o0aNRLNWrNmDXXv3l01OcC233mFk4ywzK0z2C06gBtQDRDhX3Z2Ns2aNYsmTZpU8/vSpUtp4MCBAhz96NTSXFVMCsCCEFetWiVg0T744ANKT0+nCxcuSKyt6gf9IwQ9cuQIffHFF6pXpBkYawCPVzE2HkZsjHBRRSAmUWRkZNCrr77qdv3DDz+k4cOHy2ChHZ7UEkyLDGn16tXUvHnz2kbIQc7UqVPlfVBvFWCsPmTLli2qsVoNjDUgh6oGgeACKqRzQbiG38HcqoagBIMdNGiQcqWdVzYlJYU++ugjWSmVJiF5gDYBtGriMBZEfMjSfvrpJ9VwhpqAE1VkdePGDXkYqqWzv8aNG4uagaRgZzrQYFDEwGB79AUAZtQEcoPNrlu3jmJiYpR9/PDDD9S7d28xnWbNmmm1JDw8XCZFo9bAmAjAPVjcMu0TJ04IESHF8+QLMasQqJwOtKn2SPPOnz8vK42VhRo/+uijtHLlSjc1Ntvp06clfIQHwL2mVnkCjWcUBAuMPcDSXVUPfv/99zIob+EjbApuAav12muvyW8jR450uw+kh0gNAz5w4ID0CwAgN7g7VYNqwhwQv+NfaIZZHtI1LNC1a9dkYh955BHXy12tRsHczR5gc7BdXxoGBDuGC5o8ebJ2pQEaALt16ybqu3btWm2aB7Ls1auXuLwhQ4bIBHkDi4WBCSH6wvhVmwM2w4ZrNfg+5J942NdmgsZLp0yZIisOd6ILZBCV6Yp2UMn+/ftLX3Bt6EvFzjpfjobkQtESAdiNFnGzv4BNNwXQeKmp3q6gYVs6ezXVeMCAAUI+gwcPrsmD/cmbMUFQa0WLtqm2Q1BSgSqBof3NiLByiG9hFgCNl6MQZ4L15It//vlnevLJJwUgWB3v9qbGugoJCFfRImwqhsagMcNgPFU46ctKw0YxcNg0oiXUosyKpaqdPHlSVhTPPPPMM2Ii/qysM2CMX5M9hdl07gZVQzN6CaQhYwL7woeiyDdq1Cjx27qVBUFhNVGaLSkpkUEHWhWBhqIPVQOaMhUBwYYBFqvC3fiTxdakdPDlqEYg3NOBPXr0qEzGm2++KYV6JABt27YTRrfbq/x8twNwQUGhTLiKWwG4yG3dw8IZdAXPVJHkv/7ZMcAigsqi1NQutHXrVqloqtqxY8foueeeozFjxtB7770ndp+bm0ebNm1kHkjkyUZIa/cTsFUyJ5tNSbhFAJzr+mtcXCw1btRQHoyIaOozYId9Wun27Wx6+OGHaffuXVqw2IIZMWKE2DaSDJNhkZ2Vl5dJhSUqKppX2sYmhrza130skklKSFC+NxdO67rrrwjkY1rGMHGVULW9Wmbem5iTArAd2negQ98c0iYV3333nYCdM2eOJAzORGazhUiREMyel5crtozLvozBIQ5WT+E0U9GuA7BbSIIAPal1klNp1OpVoMoon6amptLBrw5SVHQU6UJWsDH85EMpD2lXCqYwevRoKfVUVlbx6od4HYvV4gg9YQptkpNV3V7GSE+prvTo2cOhItj0MqhDJVYehI2JLSfnDs9qCu3Zs0eqI6p27tw58a/wkahSwHa3bdumDUM3bNhA6WnpDDpPVs9BoB7GItWXEmrTJklXuj0FwMdVTI3QzvRpFiYhUog1xBHGZd/Kpsc6PUbfHPpGu9MH19OnTx9J8bAtKgkDd4PUEqupdCHsJXZ+slOILTc3R/xyCKs8acaDcVZVVUqsjne4MjSwmjZ8xPUqIp5OnTozcRWKOlnBvi7CHogK+Tpy1cwDmdpEAGoMsKhCxsXGSX+VFZU8qDgBBbekW2lzD2vatGlUVlomz6nGAoHqq8JZox0xbVh2O91dUxineemOKkWIYzVdpaj4npR/sFWqmNGalR02bJhkMGDskAYhsrJ4HmwK9UfMjpXWgcakgOBCw0KptOyB2zgsLFj5wsICSkpKkrKSou1zLvFsIMUOOsJCBPrFRcVspzYhBWdp1jSCCvILaPbs2doUD8k7sq/Wia2lD0u1hUKc+rCzy0mIT5AwVkBv3abUEGRNBQX5FNks0m0c6A99w/zGvThOFsHVWxkYawBfJcemt1u9F7VhqK0ZPTlLWHiYMDrKM0j6nQN9+FlkPWBZML4ZR7v2AUEoG98qnsI54Bk1urZ6o8yE5B/VkYT4ROnH9XloAMJJbL9M//N01dzvMjDW2kxDsfpTN8d1/bqsUj4PPIZt1DWZwADwGwYE1UXhD8T0+OOPi5tCPRmD8qUuDWbGswgLv/zyS1FPxNgo73jqBxOJhP+dd96hBQsW6Ap4+1W7h0dZ/uB6N4L/6dOnM90nKyuYss1SUU5Xr1yhV155hc6ePccx8hFq3769+Ed/tlNN0C0iI4V1AaRdu3ZCdKp+4BKz+L2dO3eigwcPqmL2Yyy9dNul/Vk+V5VOHJXJTyRYQFBf7ZIwmEkGjkAglpadArarqgD2jhFtwVeXPigVMgQx2e3VbkkKJqGQk5x8tm0cpEFaqWgDUGL3tD8MA3peVfaByqKGjJBRnSebG1/VQTjjYXWElI7Tc9rNu6ysK5SRsYjeeOMvqm62u+6G+rUhjiQdPg7FgURmXTh5FWhzBeqrOcBWsDadky0exOOqzIilg+uGuN9HHnAOCxkOXorAwVuduD7AIuK6cOE8TZgwQfahNEUKn488mE17qOXrr7+mKVOmSuRk1qTtHERYyFKvYMETKBIgiMFeVkbG4pr42rUwqht7wMeWzp49K+p0+PC3lNymjbAjQNfHaiO4QL83s29Kujpv/jzxGpoW8LElIi8H0+AvUaDb+J+NVMkkFhMTXeO2ggHcLLkWFhRSHscBOKb09tsLJM7XNBxMG8RSEChgtFZGpNJNqwbs/1auWknf8mpDxZAJIVQ0z1T6TmCWmmIAojZUXOQUXkI8jR3zIr3++mQ5F6ZpJ4194Jse3+DH4dLtxuxp265duyTVw9EDVEtCQ8Mk7wV4+GbT1dQuzFWLjzVr0CUl96XEimGBH7DN8vLLL3s7YBrUw6XOm8o44Tbd242If7FlCTcGv43QEK9xVCx+LZY7XKy9Zj8LPIDsCfWwvn37cdr5hHK/2KX9wyCooB4fdnVZS1haei+o2SU9vHTpkoSLAA+WNQvsAA6QSBvbMPEh+MeOog8g0QI6IB7oJwA4fr/+d/wEYH2gnwDU9SOPIb/xRx6fG+8MeMzB/IznT+T4jKdBkN0w9B+f8aylIHzGE+wPtRC7jjJy62B8qIUcFh9qXQjWAC31GAe3I8eneKlU+1M87II7f4p3j2p/infGkEv1Maj/CTAAXj0mhXeOhJgAAAAASUVORK5CYII=";
    /**
     * Decodes the embedded PNG on every call, so each caller gets its own new Bitmap. Undecodable
     * data gives null from decodeByteArray, and a decode exception gives null through the catch.
     */
    public static Bitmap getCloseIconBitmap() {
    	try {
			byte[] buffer = Base64.decode(closeB64Str, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
	
	/**
	 * 取本地图片，没有时下载
	 * @param subDir
	 * @return
	 */
	public static Bitmap getOrDownShowImgBm(int type, 
			final String subDir, final String fileId, final  DownloadCallback callback) {
		// The local file is always tried first, and a download starts only when that attempt
		// yields null.
		Bitmap bitmap = getAppBmFromFile(type, fileId);
		if (bitmap == null) {
			if (StrUtils.isEmpty(fileId)) {
				LogUtil.d(TAG, "download pic fileId is empty");
			} else {
				// This call still returns null. The callback is handed to ImgMana.downloadPic
				// together with the same type and fileId that the file lookup used.
				ImgMana.downloadPic(type, subDir, fileId, callback);
			}
		}
		return bitmap;
	}
	
	/**
	 * 取不同颜色
	 * @param color
	 * @return
	 */
	public static Drawable getRoundDrawableByColor(int color, final int width, 
			final int height) {
		// width and height must both be positive, or createBitmap throws IllegalArgumentException.
		Bitmap bMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int stride = width;
		int len = width * height;
		int[] pixelColors = new int[len];
		for (int i = 0; i < height; ++i) {
			for (int j = 0; j < width; ++j) {
				// With j below width, j % stride is just j, so index walks the array row by row.
				int index = i * stride + j % stride;
				int r = ((pixelColors[index] >> 16) & 255);
				int g = ((pixelColors[index] >> 8) & 255);
				int b = (pixelColors[index] & 255);
				// The array starts zeroed, so r, g and b are 0 and each pixel ends up exactly
				// equal to color. For example, 0xFF3366CC fills every pixel with that opaque
				// value.
				pixelColors[index] = b | (color | r << 16 | g << 8);
			}
		}
		// Stride equals width because the array holds rows packed back to back with no padding.
		bMap.setPixels(pixelColors, 0, width, 0, 0, width, height);
		// Rounds the filled rectangle with a fixed 15-pixel corner radius.
		bMap = toRoundCorner(bMap, 15);
		return new BitmapDrawable(bMap);
	}
	
	/**
	 * 把图片变成圆角
	 * @param bitmap 需要修改的图片
	 * @param pixels 圆角的弧度
	 * @return 圆角图片
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		// A null bitmap or a negative radius gives null. A radius of 0 gives an ARGB copy with
		// square corners.
		if (bitmap == null || pixels < 0) {
			return null;
		}
		// The output is always ARGB_8888, so the corners can be transparent even when the source
		// is an RGB_565 bitmap from getAppBmFromFile.
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = pixels;
		paint.setAntiAlias(true);
		// Starts from fully transparent pixels, so everything outside the rounded shape stays
		// clear.
		canvas.drawARGB(0, 0, 0, 0);
		// Only this color's alpha matters: under SRC_IN each result pixel is the source pixel
		// scaled by the alpha already drawn, so any opaque color gives the same output.
		paint.setColor(0xffff0000);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps the bitmap only where the rounded rectangle was drawn, which cuts the
		// corners away.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The source and destination rectangles are the same, so the bitmap is copied at its own
		// size with no scaling.
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return out;
	}
}
