/*
 * Exposes Android services to the "Game" native library and declares the native engine entry
 * points it provides. The font methods render text into an ARGB pixel array, and the encoding
 * method converts byte strings between encodings. Other methods create and control music and sound
 * players, report device and app details, and open URLs. Alert and input-window requests are
 * posted as messages to mHandler, which setHandler must supply before either is called. mContext,
 * given at construction, is used for every system service, package lookup and activity start.
 */
package com.crystal.geart3d;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class GTNativeInterface 
{
	/**
	 * Source of the audio and wifi services, the package manager and startActivity.
	 */
	private Context mContext;
	
	/**
	 * Null until setHandler is called; PlatformAPIPopAlertView and ShowInputWindow both obtain
	 * their messages from it.
	 */
	private GTActivityHandler mHandler;
	
	public GTNativeInterface(Context context) {
		mContext = context;
	}
	
	public void setHandler(GTActivityHandler handler) {
		this.mHandler = handler;
	}

	static {
    	// Runs once, when the class is initialized, so the library is loaded before any native
    	// method can be called.
    	System.loadLibrary("Game");
    }
    public native int nativeInit(int w, int h);
    public native int nativeDeinit();
    public native int nativeUpdate();
    public native int nativeDraw();
    public native int nativePause();
    public native int nativeResume();
    public native int nativeOnEvent(byte[] event);
    public native int nativeInputCallback(String text, boolean b, int point);
    
    /**
     * The file at str is deleted right after the typeface is created, so each path serves one
     * call.
     */
    public Typeface GEFontManagerCreateMyFont(String str) {
    	File temp_file = new File(str);
		Typeface typeface = Typeface.createFromFile(temp_file);
		temp_file.delete();
    	return typeface;
    }
    
    /**
     * Looks the typeface up by family name in normal style; no file is involved.
     */
    public Typeface GEFontManagerCreateSystemFont(String str) {
    	return Typeface.create(str,Typeface.NORMAL);
    }
    
    /**
     * Renders str as white anti-aliased text and returns row-major ARGB pixels. size is in/out:
     * with format bit 0x80, size[0] is the wrap width on entry. On return it holds the image width
     * and height, and the array has size[0]*size[1] entries. Bit 2 right-aligns each line, bit 4
     * centres it, and otherwise lines are left-aligned. With bit 0x200 only size is filled in.
     */
    public int[] GEFontManagerCreateFontItem(Typeface type, String str, int font_size, int format, int[] size) {
		String pure_text = str;
		// CRLF is folded first so that "\r\n" gives one break, not two; a lone '\r' is then
		// treated as a break.
		pure_text = pure_text.replace("\r\n", "\n");
		pure_text = pure_text.replace('\r', '\n');
		// keep line break symbol ('\n')
		// split text by '\n'
		Vector<StringBuffer> text = new Vector<StringBuffer>();
		int pos;
		// Cuts at each '\n'. The remainder is added after the loop, so "a\n" yields "a" and an
		// empty line.
		while(true){
			pos = pure_text.indexOf('\n', 0);
			if( pos < 0 ) break;
			text.add(new StringBuffer(pure_text.substring(0,pos)));
			pure_text = pure_text.substring(pos + 1, pure_text.length());
		}
		text.add(new StringBuffer(pure_text));
		// handle for MAX_FONT_ITEM_WIDTH
		int image_width = 65536;
		if( (format & 0x80) != 0 ){
			image_width = size[0];
		}
		Paint paint = new Paint();
		paint.setTextSize(font_size);
		paint.setARGB(255, 255, 255, 255);
	    paint.setAntiAlias(true); 
	    paint.setTypeface(type);
	    
	    
		// Wraps each line by inserting '\n' before the character that pushes the running width
		// past image_width. With 10-pixel glyphs and a width of 25, "abcdef" becomes "ab\ncd\nef".
		// t_index keeps pointing into widths, which does not move with the insertions.
		for( int i=0; i<text.size(); ++i ){
			StringBuffer t = text.get(i);
			float widths[] = new float[t.length()];
			paint.getTextWidths(t.toString(), widths);
			float width = 0;
			int t_index=0;
			for( int j=0; j<t.length(); ++j,++t_index ){
				width += widths[t_index];
				// A character wider than the wrap width stays alone on its line.
				if( width > image_width && width > widths[t_index] ){
					t.insert(j, '\n');
					// the inserted '\n' has no entry in widths
					--t_index;
					width = 0;
				}				
			}
		}
		// Splits again so that the inserted wrap breaks become separate final lines.
		Vector<String> final_text = new Vector<String>();
		for( int i=0; i<text.size(); ++i ){
			String tx = text.get(i).toString();
			int pos_f;
			while(true){
				pos_f = tx.indexOf('\n', 0);
				if( pos_f < 0 ) break;
				final_text.add(tx.substring(0,pos_f));
				tx = tx.substring(pos_f + 1, tx.length());
			}
			final_text.add(tx);
		}
			
		// Takes the union of all lines' horizontal bounds. An empty line gets a 1x1 box, so the
		// width is always at least 1 and the bitmap can be created.
		int x_min = 65536, x_max = -65536;
		Vector<Rect> rcs = new Vector<Rect>();
		for( int i=0; i<final_text.size(); ++i){
			String t = final_text.get(i);
			Rect tr = new Rect();
			paint.getTextBounds(t, 0, t.length(), tr);
			if( tr.width() < 1 || tr.height() < 1 ){
				tr.right = tr.left + 1;
				tr.bottom = tr.top + 1;
			}
			rcs.add(tr);
			if( tr.left < x_min ) x_min = tr.left;
			if( tr.right > x_max ) x_max = tr.right;
		}
		
		size[0] = x_max - x_min;
		// Height is the first line's ascent, plus font_size for each further line, plus the last
		// line's descent. For 3 lines, top -15, bottom 5 and font_size 20, that is 15+40+5 = 60.
		size[1] = Math.abs(rcs.firstElement().top) + ( final_text.size() - 1 ) * font_size + Math.abs(rcs.lastElement().bottom);
		
		// 0x200: only calculate the item size, no pixels
		if( (format & 0x200) == 0 ){
			Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.TRANSPARENT);
			Canvas canvas = new Canvas(bitmap);
			float px = 0;
			// The first baseline sits at the ascent so the tops of the glyphs are not cut off;
			// each later line is font_size lower.
			float py = Math.abs(rcs.firstElement().top);
			for( int i=0; i<final_text.size(); ++i ){
				// Left alignment shifts by -x_min so the leftmost ink starts at column 0; right
				// and centre alignment position each line by its own bounds.
				px = -x_min;
				if( ( format & 2 ) != 0 ){
					px = size[0] - rcs.get(i).right;
				}else if( ( format & 4 ) != 0 ){
					px = (size[0] - (rcs.get(i).right-rcs.get(i).left)) / 2 - rcs.get(i).left;
				}
				canvas.drawText(final_text.get(i), px, py, paint);
				py += font_size;
			}
			int[] pixels = new int[size[0] * size[1]];
			bitmap.getPixels(pixels, 0, size[0], 0, 0, size[0], size[1]);
			return pixels;
		}
		// A one-element placeholder, since a measure-only caller reads only size.
		return new int[1];
    }
    
    /**
     * Encoding indices are 0 gb2312, 1 utf-8 and 2 utf-16. Any other index makes Vector.get throw.
     * Returns null when the JVM lacks one of the encodings.
     */
    public byte[] GEStringStringConvert(byte[] data, int srcEncode, int dstEncode) {
    	Vector<String> encode = new Vector<String>();
		encode.add(0,"gb2312");
		encode.add(1,"utf-8");
		encode.add(2,"utf-16");
    	String sencode = encode.get(srcEncode);
    	String dencode = encode.get(dstEncode);
    	byte[] bArray = null;
    	try {
    		String str = new String(data,sencode);
    		bArray = str.getBytes(dencode);
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bArray;
	}

	

	public void GEFileDeleteFile(String file) {
		File f = new File(file);
		f.delete();
	}
	
    /**
     * volume is a fraction of the music stream's maximum, truncated to a step. With a maximum of
     * 15 and 0.5, the result is 7. Flag 0 means no UI is shown.
     */
    public void GEAudioManagerSetVolume(float volume) {
    	AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    	int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * volume), 0);
    }
    
    /**
     * Prepares a looping music player synchronously. Exceptions from setDataSource or prepare
     * reach the caller, and the file is then left in place. On success the source file is deleted.
     */
    public MediaPlayer GEAudioManagerMediaPlayerCreate(String file) throws IllegalArgumentException, IllegalStateException, IOException {
    	MediaPlayer mediaPlayer = new MediaPlayer();
    	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	mediaPlayer.setDataSource(file);
    	mediaPlayer.setLooping(true);
    	mediaPlayer.prepare();
    	File tempFile = new File(file);
    	tempFile.delete();
    	return mediaPlayer;
    }
    
    /**
     * The isPlaying check keeps a second call from restarting the player.
     */
    public void GEAudioManagerMediaPlayerPlay(MediaPlayer player) {
    	if( !player.isPlaying() )
    		player.start();
    }
    
    public boolean GEAudioManagerMediaPlayerIsPlaying(MediaPlayer player) {
    	return player.isPlaying();
    }
    
    public void GEAudioManagerMediaPlayerPause(MediaPlayer player) {
    	player.pause();
    }
    
    public void GEAudioManagerMediaPlayerStop(MediaPlayer player) {
    	player.stop();
    }
    
    public void GEAudioManagerMediaPlayerRelease(MediaPlayer player) {
    	player.release();
    }
    
    
    /**
     * Reads a canonical 44-byte WAV header and builds a static AudioTrack. It assumes the data
     * chunk header ends at offset 44. numberOfFrames[0] receives the frame count.
     */
    public AudioTrack GEAudioManagerAudioTrackCreate(byte[] waveFileData, int[] numberOfFrames) {
	    // Reading past byte 44 would underflow. ByteBuffer reads big-endian, so each little-endian
	    // WAV field is byte-reversed.
	    ByteBuffer header = ByteBuffer.wrap(waveFileData, 0, 44);
	    // "RIFF" chunkId
	    byte[] chunkId = new byte[4];
	    header.get(chunkId);
	    // 4 bytes: fileSize - 8
	    int chunkSize = Integer.reverseBytes(header.getInt());
	    // "WAVE" format
	    byte[] format = new byte[4];
	    header.get(format);
	    // "fmt " subchunk1Id
	    byte[] subchunk1Id = new byte[4];
	    header.get(subchunk1Id);
	    // 16 for PCM
	    int subchunk1Size = Integer.reverseBytes(header.getInt());
	    // 1 for PCM
	    short audioFormat = Short.reverseBytes(header.getShort());
	    // number of channels: Mono=1, Stereo=2
	    int numChannels = Short.reverseBytes(header.getShort());
	    // 44100, 22050, 11025，etc
	    int sampleRate = Integer.reverseBytes(header.getInt());
	    // sampleRate * numChannels * bitsPerSample / 8
	    int byteRate = Integer.reverseBytes(header.getInt());
	    // numChannels * bitsPerSample / 8
	    int blockAlign = Short.reverseBytes(header.getShort());
	    // bits per sample: 16-bit is the most common
	    int bitsPerSample = Short.reverseBytes(header.getShort());
	    // "data" or "fact"
	    byte[] subchunk2Id = new byte[4];
	    header.get(subchunk2Id);
	    // data size
	    int subchunk2Size = Integer.reverseBytes(header.getInt());
	    
	    int numChannelConfig;
	    if( numChannels == 1 ){
	    	numChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	    } else if( numChannels == 2 ) {
	    	numChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	    } else {
	    	numChannelConfig = AudioFormat.CHANNEL_INVALID;
	    }
	    
	    int formatConfig;
	    if( bitsPerSample == 8 ) {
	    	formatConfig = AudioFormat.ENCODING_PCM_8BIT;
	    } else if( bitsPerSample == 16 ) {
	    	formatConfig = AudioFormat.ENCODING_PCM_16BIT;
	    } else {
	    	formatConfig = AudioFormat.ENCODING_INVALID;
	    }
	    // Frames are data bytes divided by bytes per frame; 88200 bytes of 16-bit stereo
	    // (blockAlign 4) gives 22050. A zero blockAlign throws ArithmeticException.
	    numberOfFrames[0] = subchunk2Size / blockAlign;
	    AudioTrack p = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, numChannelConfig, 
	    		formatConfig, subchunk2Size, AudioTrack.MODE_STATIC);
	    // The static buffer is sized to exactly the data chunk and filled once, starting right
	    // after the header.
	    p.write(waveFileData, 44, subchunk2Size);
    	return p;
    }
    
    public void GEAudioManagerAudioTrackStop(AudioTrack player) {
    	player.stop();
    }
    
    public void GEAudioManagerAudioTrackPlay(AudioTrack player) {
    	player.play();
    }
    
    public void GEAudioManagerAudioTrackRelease(AudioTrack player) {
    	player.release();
    }
    
    /**
     * Counts in frames, so it can be compared with the numberOfFrames value from
     * GEAudioManagerAudioTrackCreate.
     */
    public int GEAudioManagerAudioTrackGetCurrentFrame(AudioTrack player) {
    	return player.getPlaybackHeadPosition();
    }
    
    public int GEAudioManagerAudioTrackGetPlayState(AudioTrack player) {
    	return player.getPlayState();
    }
    
    public void PlatformAPIOpenURL(String url) {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	// The explicit class prefers the stock browser; without it any browser opens the URL.
    	intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
    	try {
    		mContext.startActivity(intent);
    	} catch (ActivityNotFoundException e) {
    		// Clearing the component lets the system choose any activity that handles the URL.
    		mContext.startActivity(intent.setComponent(null));
    	}
    }
    public String PlatformAPIGetDeviceName() {
    	return android.os.Build.MODEL;
    }
    public String PlatformAPIGetSystemVersion() {
    	return android.os.Build.VERSION.RELEASE;
    }
    
    public String PlatformAPIGetAppVersion() {
    	// The literal "null" string is returned when the package cannot be found.
    	String versionName = "null";
    	try {
    		versionName = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
    	} catch (PackageManager.NameNotFoundException e) {

    	}
    	return versionName;
    }
    
    public String PlatformAPIGetBundleID() {
    	return mContext.getPackageName();
    }
    
    public String PlatformAPIGetWifiMacAddress() {
    	WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo info = wifi.getConnectionInfo();
    	// Removes the colons and uppercases, so six colon-separated hex pairs become twelve
    	// uppercase hex digits.
    	return info.getMacAddress().replace(":", "").toUpperCase();
    }
    
    /**
     * The array goes unchanged into the message bundle under key "strs", for mHandler's thread to
     * display.
     */
    public void PlatformAPIPopAlertView( String[] titleMessageButtons )
    {
    	final Message createMsg = 
    		mHandler.obtainMessage(GTActivityHandler.MESSAGE.MESSAGE_POP_ALERT_VIEW.ordinal());
    	Bundle data = new Bundle();
    	data.putStringArray("strs", titleMessageButtons);
    	createMsg.setData(data);
    	mHandler.sendMessage(createMsg);
    }
    
	/**
	 * Non-static inner class carried as Message.obj by ShowInputWindow.
	 */
	public class InputData {
		public String strInit;
		public int nLength;
		public boolean bMulLine;
	}
    
    /**
     * Holds only the value from the latest ShowInputWindow call; a second call overwrites the
     * first.
     */
    public int m_nPointJniEditText = 0;
    public void ShowInputWindow(String strInit, int nLength, boolean bMulLine, int nPointJniEditText)
    {
    	final Message createMsg = 
    		mHandler.obtainMessage(GTActivityHandler.MESSAGE.MESSAGE_SHOW_INPUTWINDOW.ordinal());
    	InputData dataInput = new InputData();
    	dataInput.strInit = strInit;
    	dataInput.nLength = nLength;
    	dataInput.bMulLine = bMulLine;
    	createMsg.obj = dataInput;
    	// Stored before sendMessage, so it is already in place when the handler processes the
    	// message.
    	m_nPointJniEditText = nPointJniEditText;
    	
    	mHandler.sendMessage(createMsg);
    }
}
