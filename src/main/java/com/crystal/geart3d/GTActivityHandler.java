/*
 * Runs UI work requested from elsewhere on the thread the handler was created on. Each Message's
 * what selects a handler method by MESSAGE ordinal, through a reflection table built in the
 * constructor. Alert dialogs are built from a string array, and each button press is sent back to
 * native code as a two-int event queued on the GL thread. Input-window requests are handed to the
 * input field, together with the view and the native interface.
 */
package com.crystal.geart3d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.memoriki.castleattackfree.TpInputContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class GTActivityHandler extends Handler
{
	public TpInputContext input = new TpInputContext();
	
    /**
     * Constants are matched to msg.what by ordinal, so reordering them changes which method a sent
     * message reaches.
     */
    public enum MESSAGE
    {
    	MESSAGE_POP_ALERT_VIEW,
    	MESSAGE_SHOW_INPUTWINDOW,
    	MESSAGE_END
    }
	
	private SparseArray<Object> mUIObjectMap;
	
	private Bundle mSharedData;
	private GTNativeInterface mNativeInterface;
	
	private Context mContext;
	private GTGLSurfaceView mView;
	
	// handler methods indexed by MESSAGE ordinal
	private Method[] mOnMessageMethods;
	
	public SparseArray<Object> getUIObjectMap()
	{
		return mUIObjectMap;
	}
	
	public Bundle getSharedData()
	{
		return mSharedData;
	}
	
	private int ShowFullScreenInputMethodWindow(final String strInit, final int nLength, final boolean bMulLine)
	{
		// The single-line argument is the negation of bMulLine, and the return value is always 0.
		input.ShowInApp(mContext,strInit,nLength,!bMulLine,mNativeInterface,mView);

		return 0;
	}

	public GTActivityHandler(Context context, GTGLSurfaceView view, GTNativeInterface nativeInterface)
	{
		mContext = context;
		mView = view;
		mNativeInterface = nativeInterface;
		mUIObjectMap = new SparseArray<Object>();
		mSharedData = new Bundle();
		
		try
		{
			// One slot per constant; MESSAGE_END gets no method, so only the first two ordinals
			// are valid values of msg.what.
			mOnMessageMethods = new Method[MESSAGE.values().length];
			mOnMessageMethods[MESSAGE.MESSAGE_POP_ALERT_VIEW.ordinal()] = getClass().getDeclaredMethod("onMessagePopAlertView", Message.class);
			mOnMessageMethods[MESSAGE.MESSAGE_SHOW_INPUTWINDOW.ordinal()] = getClass().getDeclaredMethod("onMessageShowInputWindow", Message.class);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override 
	public void handleMessage(Message msg)
	{
		try
		{
			// Failures inside the handler arrive wrapped in InvocationTargetException and are only
			// printed, so the message is dropped without rethrowing.
			mOnMessageMethods[msg.what].invoke(this, msg);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	private void onMessagePopAlertView(Message msg)
	{
		// Expected layout is title, message, then up to three button labels for negative, neutral
		// and positive. A two-element array gives a dialog with no buttons.
		String[] strs = msg.getData().getStringArray("strs");
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setTitle(strs[0]);
		dialogBuilder.setMessage(strs[1]);
		// With buttons the back key cannot dismiss the dialog; it closes only through a button.
		dialogBuilder.setCancelable(strs.length <= 2);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Buttons map to 0, 1 and 2 in negative, neutral, positive order, matching their
				// positions in strs after the title and message.
				int index;
				switch(which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					{
						index = 0;
					}
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					{
						index = 1;
					}
					break;
				case DialogInterface.BUTTON_POSITIVE:
					{
						index = 2;
					}
					break;
				default:
					{
						index = 0;
					}
					break;
				}
				final int i = index;
				mView.queueEvent(new Runnable()
				{
					@Override
					public void run() 
					{
						// Two big-endian ints: the event type ordinal, then the button index. For
						// the positive button this is 4 then 2. The event is queued so native code
						// is called on the GL thread rather than the UI thread.
						ByteBuffer buffer = ByteBuffer.allocate(2 * 4);
					    buffer.putInt(GTEvent.EVENT_TYPE.EVENT_TYPE_ALERT_CALLBACK.ordinal());
					    buffer.putInt(i);
					    mNativeInterface.nativeOnEvent(buffer.array());
					}
				}); 
			}
		};
		if (strs.length > 2)
		{
			dialogBuilder.setNegativeButton(strs[2], clickListener);
			if (strs.length > 3)
			{
				dialogBuilder.setNeutralButton(strs[3], clickListener);
				if (strs.length > 4)
				{
					dialogBuilder.setPositiveButton(strs[4], clickListener);
				}
			}
		}
		dialogBuilder.show();
	}
	
	private void onMessageShowInputWindow(Message msg)
	{
		GTNativeInterface.InputData inputdata = (GTNativeInterface.InputData) msg.obj;
		ShowFullScreenInputMethodWindow(inputdata.strInit, inputdata.nLength, inputdata.bMulLine);
	}
}
