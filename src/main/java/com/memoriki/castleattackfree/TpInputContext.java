/*
 * Lets the native engine collect text through a field placed over the GL surface, and sends the
 * result back on the GL thread. ShowInApp builds the field once and adds it to the surface view's
 * parent. On every call it resets the field's line mode, length limit and text, focuses it and
 * forces the soft keyboard up. The editor-action listener reads mSingleLine from the latest
 * ShowInApp and calls finishInput. finishInput queues nativeInputCallback with the text and the
 * engine's m_nPointJniEditText, ends editing, hides the keyboard and gives focus back to the
 * surface view.
 */
package com.memoriki.castleattackfree;

import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.crystal.geart3d.GTGLSurfaceView;
import com.crystal.geart3d.GTNativeInterface;
import com.crystal.geart3d.GTTextField;

/**
 * Text input for the native engine: a GTTextField beside the surface view, edited in the soft
 * keyboard's input window; the finished text goes back through nativeInputCallback.
 */
public class TpInputContext
{
	private GTTextField mField;
	private boolean mSingleLine;
	
	public void ShowInApp(final Context context, String strInit, int nLength, boolean bSingleLine,
			final GTNativeInterface nativeInterface, final GTGLSurfaceView view)
	{
		// The first call creates the field; later calls reuse it.
		if (mField == null)
		{
			mField = new GTTextField(context);
			mField.setSurfaceView(view);
			mField.setImeOptions(EditorInfo.IME_ACTION_DONE);
			mField.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					if (actionId != EditorInfo.IME_ACTION_DONE
							&& !(mSingleLine && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					{
						return false;
					}
					// Enter arrives on key down and again on key up; the text is sent once.
					if (mField.isEditing())
					{
						finishInput(context, nativeInterface, view);
					}
					return true;
				}
			});
			((ViewGroup) view.getParent()).addView(mField);
		}
		mSingleLine = bSingleLine;
		mField.setSingleLine(bSingleLine);
		// A new filter array replaces the old one, so a limit from an earlier call never carries
		// over.
		mField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nLength) });
		mField.setText(strInit);
		// Putting the caret at the end makes typing append to strInit.
		mField.setSelection(mField.length());
		mField.edit(true);
		mField.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mField, InputMethodManager.SHOW_FORCED);
	}
	
	private void finishInput(Context context, final GTNativeInterface nativeInterface, GTGLSurfaceView view)
	{
		final String text = mField.getText().toString();
		// Text and point are read here on the UI thread, so the runnable on the GL thread sends
		// the values as they were when input finished.
		final int point = nativeInterface.m_nPointJniEditText;
		view.queueEvent(new Runnable()
		{
			public void run()
			{
				nativeInterface.nativeInputCallback(text, true, point);
			}
		});
		mField.edit(false);
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mField.getWindowToken(), 0);
		view.requestFocus();
	}
}
