/*
 * Shows a full-screen progress display and also unpacks the main expansion file. It draws a
 * background, a cropped progress bar placed in background-image coordinates scaled to the screen,
 * and a byte counter. Download progress arrives through update. The first call to verifyResource,
 * whether from full progress, the completed state or the activity directly, switches the view to
 * unpacking. Unpacking runs on a worker thread that extracts every zip entry under external
 * storage unless a version marker file already matches, then sends an empty message to the
 * handler.
 */
package com.solbebex.downloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GTResDownloaderView extends ImageView {
	private Context mContext;
	/**
	 * True while showing download progress; the first verifyResource clears it, which changes the
	 * label and makes later calls return early.
	 */
	private boolean mDownloading;
	
	/**
	 * Root under which entries are extracted; the version marker lives below a folder named after
	 * the package.
	 */
	String mSdcard = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Bytes done in the current phase: downloaded bytes while downloading, bytes written while
	 * unpacking; the worker thread writes it while onDraw reads it.
	 */
	long mSize = 0;
	long mTotalSize;
	private int mWidth;
	private int mHeight;
	private boolean mCompleted = false;
	private Handler mHandler = null;
	
	/**
	 * Text written to and compared against the marker file; changing it makes the next launch
	 * unpack again.
	 */
	private final String RES_VERSION_CODE;
	private Bitmap mBitmap;
	private Bitmap mBG;
	private Bitmap mBar;

	public GTResDownloaderView(Context context, Handler handler) {
		super(context);
		
		mContext = context;
		mHandler = handler;
		mDownloading = true;
		
		RES_VERSION_CODE = String.valueOf(1);
		mTotalSize = 210869943;
		
		// Screen size is read once here, and the cast requires the context to be an Activity.
		mWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
		mHeight = ((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight();
		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		
		setImageBitmap(mBitmap);
		 
		try {
			InputStream bg = mContext.getAssets().open("bg.jpg");
			// If either asset fails to open, the exception is swallowed and the bitmap stays null,
			// yet onDraw uses both.
			mBG = new BitmapDrawable(mContext.getResources(),bg).getBitmap();
			bg.close();
			InputStream bar = mContext.getAssets().open("progress.png");
			mBar = new BitmapDrawable(mContext.getResources(),bar).getBitmap();
			bar.close();
		} catch (IOException e) {
		}		
	}
	
	public void update(long size) {
		mSize = size;
		postInvalidate();
		
		// Full progress clamps the counter and starts the unpack phase.
		if(mSize >= mTotalSize) {            
			mSize = mTotalSize;
			verifyResource();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Maps positions given in background-image pixels to the screen, so the coordinates below
		// are in background pixels.
		float x_scale = (float)mWidth / mBG.getWidth();
		float y_scale = (float)mHeight / mBG.getHeight();
		
		Paint p = new Paint();
		
		canvas.drawBitmap(mBG, 0, 0, null);
		canvas.drawBitmap(mBG, new Rect(0,0,mBG.getWidth(), mBG.getHeight()), new RectF(0,0,mWidth,mHeight), null);
		
		float x = 248;
		float y = 536;		
		// Bar width is proportional, e.g. a 400 px bar at 105434971 of 210869943 bytes gives w =
		// 200; only that left slice of the image is drawn, scaled to the destination, and the
		// clamp keeps it within the image.
		float w = (float)(mBar.getWidth() * mSize) / mTotalSize;
		float h = mBar.getHeight();
		if (w > mBar.getWidth())
			w = mBar.getWidth();
		canvas.drawBitmap(mBar, new Rect(0,0,(int)w,(int)h), new RectF(x * x_scale,y * y_scale, (x + w) * x_scale, (y + h) * y_scale), null);
		p.setTextSize(30 * y_scale);//Set text size
		p.setARGB(255, 255,255,255);
		p.setAntiAlias(true);
		p.setTypeface(Typeface.DEFAULT);
		x = 260;
		y = 600;
		String action;
		if (mDownloading)
			action = "Downloading";
		else
			action = "Unpacking";
		// Shifting right by 10 divides by 1024, so 2048 bytes shows as 2kb.
		canvas.drawText(action + " resource..." + (mSize>>10) + "kb/" + (mTotalSize>>10) + "kb", x * x_scale, y * y_scale, p);
	}
	
	public boolean isCompleted() {
		return mCompleted;
	}
	
	public void verifyResource() {
		// Both the full progress and the completed state ask for this; only the first unpacks.
		if (!mDownloading)
			return;
		// Resets the counter and switches the total to 276862392 so the bar restarts from zero and
		// measures bytes written during unpacking.
		mSize = 0;
		mDownloading = false;
		mTotalSize = 276862392;
		// Runs the unzip off the UI thread; redraws go through postInvalidate, which may be called
		// from other threads.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A failed unzip writes no version file, so the next launch unpacks again.
				if(!verifyVersion() && unzipResToSDCard()) {
					createResVersionFile();
				}
				
				// The handler message is sent whether or not the unzip ran or succeeded, since unzip
				// errors are only logged.
				mSize = mTotalSize;
				// Set before the message so that the onPause caused by finishing sees completion
				// and does not end the process.
				mCompleted = true;
				mHandler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	private boolean verifyVersion() {        
		// Marker path is external storage, then the package name, then res_version.txt.
		File res_version_file = new File(mSdcard + File.separator + mContext.getPackageName() + File.separator + "res_version.txt");
		if(res_version_file.exists()) {
			if(res_version_file.isFile()) {
				Scanner s = null;
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(res_version_file);
					s = new Scanner(fis);
				// Reads the first whitespace-separated token; compareTo returning zero means it
				// equals RES_VERSION_CODE exactly.
				String code = s.next();
				s.close();
				s = null;
				
				if(code.compareTo(RES_VERSION_CODE) == 0)
					return true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}

private void createResVersionFile() {
	PrintStream ps = null;
	
	try {
		// Overwrites any existing marker with RES_VERSION_CODE.
		ps = new PrintStream(new FileOutputStream(mSdcard + File.separator + mContext.getPackageName()+ File.separator + "res_version.txt"));
		ps.print(RES_VERSION_CODE);
		ps.close();
	} catch (FileNotFoundException e) {      
		e.printStackTrace();
	}
}

private boolean unzipResToSDCard() {
		String fileName;
		// Same main version 1 file the activity checks; generateSaveFileName turns the name into
		// its full path in the expansion storage folder.
		fileName = Helpers.getExpansionAPKFileName(mContext, true, 1);
		fileName = Helpers.generateSaveFileName(mContext, fileName);

		ZipFile zf = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			zf = new ZipFile(fileName);
			// The trailing separator keeps the prefix check below from matching a sibling folder
			// whose name merely starts the same, such as /sdcard2 against /sdcard.
			String basePath = new File(mSdcard + File.separator).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			Enumeration<? extends ZipEntry> zem = zf.entries();
			byte[] buffer = new byte[8192];
			while (zem.hasMoreElements()) {
				ZipEntry ze = zem.nextElement();
				int len = 0;
				
				// Directory entries are skipped because each file's parent folders are created
				// below.
				if(ze.isDirectory()) {
					continue;
		        }
				
				String entryName = ze.getName();
				
				String outName = mSdcard + File.separator + entryName;
				// Entries whose resolved path falls outside the base, such as names with "../",
				// are skipped rather than written.
				if (!new File(outName).getCanonicalPath().startsWith(basePath)) {
					continue;
				}
				
				bis = new BufferedInputStream(zf.getInputStream(ze));
				
				// The parent folder is everything before the last separator; mkdirs creates any
				// missing levels.
				String dirName = outName.substring(0, outName.lastIndexOf(File.separator));
				File dir = new File(dirName);
				if(!dir.exists()) {
					dir.mkdirs();
				}
				
				bos = new BufferedOutputStream(new FileOutputStream(outName));
				while((len  = bis.read(buffer)) != -1) {
					
					// Each chunk adds to the unpack progress and requests a redraw.
					mSize += len;
					postInvalidate();
					
					bos.write(buffer, 0, len);
				}
				
				bis.close();
				bos.close();
			}
			// Reached only after every entry is processed; an IOException stops the loop and
			// returns false, leaving files already extracted in place.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closes what an error left open; closing again does nothing.
			try {
				if (bis != null) bis.close();
				if (zf != null) zf.close();
				if (bos != null) bos.close();
			} catch (IOException e) {
			}
		}
	}
}
