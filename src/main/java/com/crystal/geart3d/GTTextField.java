/*
 * EditText that consumes every key-down after normal handling and moves focus to the GL surface
 * view on Back. It also keeps an editing flag that is changed only through edit().
 */
package com.crystal.geart3d;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

public class GTTextField extends EditText
{	
	public enum TYPE
	{
		TYPE_FIELD,
		TYPE_VIEW
	};
	
	public enum KEYBOARD_TYPE
	{
		KEYBOARD_TYPE_DEFAULT,
		KEYBOARD_TYPE_ASCII_CAPABLE,
		KEYBOARD_TYPE_NUMBERS_AND_PUNCTUATION,
		KEYBOARD_TYPE_URL,
		KEYBOARD_TYPE_NUMBER_PAD,
		KEYBOARD_TYPE_PHONE_PAD,
		KEYBOARD_TYPE_NAME_PHONE_PAD,
		KEYBOARD_TYPE_EMAIL_ADDRESS,
		KEYBOARD_TYPE_DECIMAL_PAD,
		KEYBOARD_TYPE_TWITTER,
		KEYBOARD_TYPE_ALPHA_BET,
	}

	public enum ALIGNMENT
	{
		ALIGNMENT_LEFT,
		ALIGNMENT_CENTER,
	}
	/**
	 * Must be set with setSurfaceView before a Back key arrives.
	 */
	private GTGLSurfaceView mView;
	
	private boolean mIsEditing;
	
	public GTTextField(Context context) 
	{
		super(context);
		mIsEditing = false;
	}

	public void setSurfaceView(GTGLSurfaceView view)
	{
		mView = view;
	}
	
	/**
	 * The key is first handled by EditText; returning true stops it from reaching parent views or
	 * the activity.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent msg )
	{
		super.onKeyDown(keyCode, msg);
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			mView.requestFocus();
		}
		
		return true;
    }
	
	
	public void edit(boolean isEdit)
	{
		mIsEditing = isEdit;
	}
	
	public  boolean isEditing()
	{
		return mIsEditing;
	}
}
