/*
 * Copies the app's packaged files under assets/<package> out of the APK onto external storage and
 * draws a progress bar while doing so. setHandler starts the worker thread, so it should be called
 * once after construction. The worker writes mDownloadedSize, mCurrFile and mCompleted, and onDraw
 * reads them on the UI thread after each postInvalidate. When the thread finishes it sends an
 * empty message 0 to the handler.
 */
package com.crystal.geart3d;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GTResDownloaderView extends ImageView
{
	private Thread mThread;
	
	private Handler mHandler;
	
	private Context mContext;
	
	/**
	 * Loaded from the assets bg.jpg and progress.png. If opening either throws IOException, they
	 * stay null.
	 */
	private Bitmap mBG;
	private Bitmap mBar;
	
	/**
	 * A blank screen-sized bitmap set as the view's image; onDraw paints over it.
	 */
	private Bitmap mBitmap;
	

	private int mWidth;
	private int mHeight;
	
	/**
	 * Fixed-point progress in which FULL_SIZE means 100%.
	 */
	private long mDownloadedSize;
	/**
	 * 1024^3 = 2^30, which lets onDraw get a percentage with a shift by 30.
	 */
	final private long FULL_SIZE = 1024 * 1024 * 1024;
	
	/**
	 * Written to res_version.txt only after a complete copy. A matching first token there skips
	 * the copy.
	 */
	private static final String RES_VERSION_CODE = "00000004";
	private static final String RES_VERSION_FILE = "res_version.txt";
	
	private boolean mCompleted;
	
	private String mCurrFile = "";
	
	public GTResDownloaderView(Context context)
	{
		super(context);
		
		mContext = context;

		mDownloadedSize = 0;
		
		mCompleted = false;
		
		mWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
		mHeight = ((Activity)mContext).getWindowManager().getDefaultDisplay().getHeight();
		
		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		setImageBitmap(mBitmap);
			
		try {	
			InputStream bg = mContext.getAssets().open("bg.jpg");
			mBG = new BitmapDrawable(mContext.getResources(), bg).getBitmap();
			bg.close();
			InputStream bar = mContext.getAssets().open("progress.png");
			mBar = new BitmapDrawable(mContext.getResources(), bar).getBitmap();
			bar.close();
		} catch (IOException e) {
		}
	}
	
	public void setHandler(Handler handler)
	{
		mHandler = handler;
		mThread = new Thread(new Runnable() {	
			// Divisor that scales bytes copied into the progress fraction.
			long mTotalSize = 126622885;
			long mSize = 0;
			// Output root: "assets/<package>/a/b" is written to <root>/<package>/a/b.
			String mSdcard = Environment.getExternalStorageDirectory().getPath();
				
			// True only if the file's first whitespace-separated token equals RES_VERSION_CODE. A
			// missing or empty file gives false; Scanner's exception on an empty file is caught.
			private boolean verifyVersion()
			{
				File res_version_file = new File(mSdcard + File.separator + mContext.getPackageName() + File.separator + RES_VERSION_FILE);
				if (res_version_file.exists() && res_version_file.isFile()) {
					try {
						FileInputStream fis = new FileInputStream(res_version_file);
						Scanner scanner = new Scanner(fis);
						String code = scanner.next();
						scanner.close();
						
						if (code.compareTo(RES_VERSION_CODE) == 0) {
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				return false;
			}
			private void createResVersionFile()
			{
				 try {
					 PrintStream out = new PrintStream(new FileOutputStream(mSdcard + File.separator + mContext.getPackageName() + File.separator + RES_VERSION_FILE));
					 out.print(RES_VERSION_CODE);
					 out.close(); 
				 } catch(Exception e) {
					 e.printStackTrace();
				 }
			}
			// Walks every entry in the APK zip and copies the matching files, creating parent
			// directories as needed. It returns false on the first IOException, leaving earlier
			// files in place.
			private boolean copyFilesFromAssetsToSDCard()
			{
				ApplicationInfo appInfo = mContext.getApplicationInfo();
				ZipFile zf = null;
				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;
				try {
					zf = new ZipFile(appInfo.sourceDir);
					Enumeration<? extends ZipEntry> zem = zf.entries();
					byte[] buffer = new byte[8 * 1024];
					
					while (zem.hasMoreElements()) {
						ZipEntry ze = zem.nextElement();
						String entryName = ze.getName();

						if (entryName.startsWith("assets"+ File.separator + mContext.getPackageName()) && !ze.isDirectory()) {
							bis = new BufferedInputStream(zf.getInputStream(ze));
							
							String fileName = mSdcard + entryName.substring("assets".length());

							mCurrFile = fileName;

							String dirName = fileName.substring(0, fileName.lastIndexOf(File.separator));
							
							File dir = new File(dirName);
							if (!dir.exists()) {
								dir.mkdirs();
							}
							
							bos = new BufferedOutputStream(new FileOutputStream(fileName));
							
							int len;

							while (true) {								
								len = bis.read(buffer);
								
								if (len == -1) break;		
								
								mSize +=len;
								// In long arithmetic, 2^30 times the byte count stays far below
								// the long limit. Half of mTotalSize copied gives FULL_SIZE/2,
								// which is 50%.
								mDownloadedSize = FULL_SIZE * mSize / mTotalSize;
								// postInvalidate is the call usable from this worker thread; it
								// schedules onDraw on the UI thread.
								GTResDownloaderView.this.postInvalidate();
								bos.write(buffer, 0, len);

							}
							bis.close();
							bos.close();
						}
					}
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
			
			
			public void run() {
				mCurrFile = mContext.getPackageName();
				if (!verifyVersion()) {
					// The version file is written only after a whole copy, so an interrupted or
					// failed copy is redone on the next launch.
					if (copyFilesFromAssetsToSDCard()) {
						createResVersionFile();
					}
				}
				
				// Progress is forced to full and completion is flagged whether or not the copy
				// succeeded, so the activity always moves on.
				mDownloadedSize = FULL_SIZE;
				mCompleted = true;
				
				mHandler.sendEmptyMessage(0);
			}
		});
		mThread.start();
	}
	
	public boolean isCompleted()
	{
		return mCompleted;
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		// Maps background-image pixels to screen pixels, so the bar origin, given in image
		// coordinates, scales with the display.
		float scaleX = (float)mWidth / mBG.getWidth();
		float scaleY = (float)mHeight / mBG.getHeight();
				
		canvas.drawBitmap( mBG, 0, 0, null);
		
		Rect src = new Rect(0, 0, mBG.getWidth(), mBG.getHeight());
		RectF dest = new RectF(0, 0, mWidth, mHeight);
		canvas.drawBitmap(mBG, src, dest, null);
		
		float srcX = 248;
		float srcY = 536;
		// Shows the part of the bar image proportional to progress: half progress draws its left
		// half. The width is capped at the full image.
		float srcW = (float)(mBar.getWidth() * mDownloadedSize) / FULL_SIZE;
		float srcH = mBar.getHeight();
		
		if( srcW > mBar.getWidth() ){
			srcW = mBar.getWidth();
		}
				
		canvas.drawBitmap( mBar, new Rect(0, 0, (int)srcW, (int)srcH), new RectF(srcX * scaleX, srcY * scaleY, (srcX + srcW) * scaleX, (srcY + srcH) * scaleY), null);
		
		
		Paint paint = new Paint();
		paint.setTextSize(30);
		paint.setARGB(255, 0, 0, 0);
	    paint.setAntiAlias(true); 
	    paint.setTypeface(Typeface.DEFAULT);
	    
	    // Since FULL_SIZE is 2^30, (size*100)>>30 is the whole percentage; 2^29 gives 50.
	    String str = "Unpack files:" + ((mDownloadedSize * 100) >> 30) + "%..." + mCurrFile;
	    
	    
		canvas.drawText(str, 0, 30, paint);
	}
}
