/*
 * A GLSurfaceView with an OpenGL ES 2.0 context whose renderer drives native code. Every frame
 * calls update then draw, capped near 30 fps, and surface creation calls native init with the last
 * recorded view size. Pause and resume are queued to the GL thread before the base class acts.
 * Touch events, already moved to the GL thread by the activity, are turned into byte buffers for
 * native code. A per-pointer map keeps each finger's last position so move and up events can carry
 * both current and previous coordinates.
 */
package com.crystal.geart3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GTGLSurfaceView extends GLSurfaceView
{
	private GTGLSurfaceView.Renderer mRenderer;
	
	private GTNativeInterface mNativeInterface;
	
	/**
	 * Last known position of each active pointer, keyed by pointer id. Only onViewTouchEvent uses
	 * it, on the GL thread, and creates it there on first use.
	 */
	private SparseArray<GTEvent.Pointf> mPoints;
	
	private class Renderer implements GLSurfaceView.Renderer 
    {
        /**
         * Set from onSizeChanged on the UI thread and read in onSurfaceCreated on the GL thread;
         * both stay zero until the first size change.
         */
        private int mWidth;
        private int mHeight;

		long begin = 0;
		long end = 0;
        
        @Override
        public void onDrawFrame(GL10 gl) 
        {
			// cap the frame rate at roughly 30 fps
			end = System.currentTimeMillis();
			// For example, if 10 ms passed since the previous frame began, the thread sleeps 23
			// ms. begin is taken after the sleep, so each gap is measured from the previous native
			// calls. The first frame sees begin as 0 and never sleeps.
			if (end - begin < 33)
			{
				try
				{
					Thread.sleep(33 - (end - begin));
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			begin = System.currentTimeMillis();
        	mNativeInterface.nativeUpdate();
        	mNativeInterface.nativeDraw();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
        	
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) 
        {
        	mNativeInterface.nativeInit(mWidth, mHeight);
        }

        public void setScreenWidthAndHeight(int w, int h) 
        {
            mWidth = w;
            mHeight = h;
        }
    }

    public GTGLSurfaceView(Context context) 
    {
        super(context);
        setEGLContextClientVersion(2);
        mRenderer = new GTGLSurfaceView.Renderer();
        setRenderer(mRenderer);      
    }
    
    @Override
    public void onPause() 
    {    
        // nativePause is queued so it runs on the GL thread, where all native calls are made,
        // rather than on the UI thread.
        queueEvent(new Runnable()
        {
            public void run() 
            {
            	mNativeInterface.nativePause();
            }
        });
        super.onPause();
    }

    @Override
    public void onResume() 
    {
        // nativeResume is queued the same way and runs on the GL thread.
        queueEvent(new Runnable()
        {
            public void run() 
            {
            	mNativeInterface.nativeResume();
            }
        });
        super.onResume();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    { 
        mRenderer.setScreenWidthAndHeight(w, h);
    }
    
    /**
     * Must be called before the view starts rendering, since every renderer callback and every
     * touch conversion calls through this field.
     */
    public void setNativeInterface(GTNativeInterface nativeInterface)
    {
    	mNativeInterface = nativeInterface;
    }
    
    public void onViewTouchEvent(MotionEvent event)
    {
    	// Each case fills points and pointsPrevious with matching entries and sets
    	// touchPointCount. Actions not listed leave the count at 0, so nothing is sent.
    	if (mPoints == null) mPoints = new SparseArray<GTEvent.Pointf>();
    	int action = event.getAction();
    	final int count = event.getPointerCount();
    	int index;
    	int touchPointCount = 0;
    	GTEvent eve = new GTEvent();
    	eve.setType(GTEvent.EVENT_TYPE.EVENT_TYPE_TOUCH);
    	Vector<GTEvent.Pointf> points = new Vector<GTEvent.Pointf>();
    	Vector<GTEvent.Pointf> pointsPrevious = new Vector<GTEvent.Pointf>();
    	switch (action & MotionEvent.ACTION_MASK)
    	{
    		case MotionEvent.ACTION_DOWN:
    		{
    			index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    			Log.e("onTouchEvent", "ACTION_DOWN:" + index + " count:" + count);
    			// A new gesture: the map is cleared and only the first pointer is stored. Current
    			// and previous are the same object, so native code sees no movement.
    			final int id = event.getPointerId(0);
    			GTEvent.Pointf p = new GTEvent.Pointf();
    			p.x = event.getX(0);
    			p.y = event.getY(0);
    			mPoints.clear();
    			mPoints.put(id, p);
    			touchPointCount = 1;
    			eve.setCode(GTEvent.EVENT_CODE.EVENT_CODE_TOUCH_DOWN);
    			points.add(p);
    			pointsPrevious.add(p);
    		}
    		break;
    		case MotionEvent.ACTION_MOVE:
    		{
    			// Every pointer is reported. Its previous position comes from the map, which is
    			// then updated, so each move carries the change since the last event.
    			touchPointCount = count;
    			eve.setCode(GTEvent.EVENT_CODE.EVENT_CODE_TOUCH_MOVE);
    			for(int i = 0; i < count; i++)
    			{
    				final int id = event.getPointerId(i);
    				GTEvent.Pointf p = new GTEvent.Pointf();
    				p.x = event.getX(i);
    				p.y = event.getY(i);
    				GTEvent.Pointf ppre = new GTEvent.Pointf();
    				ppre.x = mPoints.get(id).x;
    				ppre.y = mPoints.get(id).y;
    				mPoints.put(id, p);
    				points.add(p);
    				pointsPrevious.add(ppre);
    			}
    		}
    		break;
    		case MotionEvent.ACTION_UP:
    		{
    			index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    			Log.e("onTouchEvent", "ACTION_UP:" + index + " count:" + count);
    			final int id = event.getPointerId(0);
    			GTEvent.Pointf p = new GTEvent.Pointf();
    			p.x = event.getX(0);
    			p.y = event.getY(0);
    			GTEvent.Pointf ppre = new GTEvent.Pointf();
    			ppre.x = mPoints.get(id).x;
    			ppre.y = mPoints.get(id).y;
    			// Reported as one point with its last and final positions. The map is then emptied
    			// because the gesture is over.
    			points.add(p);
    			pointsPrevious.add(ppre);
    			mPoints.delete(id);
    			mPoints.clear();
    			touchPointCount = 1;
    			eve.setCode(GTEvent.EVENT_CODE.EVENT_CODE_TOUCH_UP);
    		}
    		break;
    		case MotionEvent.ACTION_CANCEL:
    		{
    			index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    			Log.e("onTouchEvent", "ACTION_CANCEL:" + index + " count:" + count);
    			final int id = event.getPointerId(0);
    			GTEvent.Pointf p = new GTEvent.Pointf();
    			p.x = event.getX(0);
    			p.y = event.getY(0);
    			GTEvent.Pointf ppre = new GTEvent.Pointf();
    			ppre.x = mPoints.get(id).x;
    			ppre.y = mPoints.get(id).y;
    			points.add(p);
    			pointsPrevious.add(ppre);
    			mPoints.delete(id);
    			mPoints.clear();
    			touchPointCount = 1;
    			eve.setCode(GTEvent.EVENT_CODE.EVENT_CODE_TOUCH_CANCEL);
    		}
    		break;
    		case MotionEvent.ACTION_POINTER_DOWN:
    		{
    			// The pointer index sits in bits 8 to 15 of the action. For example, action 0x0105
    			// masks to 5, ACTION_POINTER_DOWN, with index 1.
    			index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    			Log.e("onTouchEvent", "ACTION_POINTER_DOWN:" + index + " count:" + count);
    			final int id = event.getPointerId(index);
    			GTEvent.Pointf p = new GTEvent.Pointf();
    			p.x = event.getX(index);
    			p.y = event.getY(index);
    			mPoints.put(id, p);
    			touchPointCount = 1;
    			eve.setCode(GTEvent.EVENT_CODE.EVENT_CODE_TOUCH_DOWN);
    			points.add(p);
    			pointsPrevious.add(p);
    		}
    		break;
    		case MotionEvent.ACTION_POINTER_UP:
    		{
    			index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    			Log.e("onTouchEvent", "ACTION_POINTER_UP:" + index + " count:" + count);
    			final int id = event.getPointerId(index);
    			GTEvent.Pointf p = new GTEvent.Pointf();
    			p.x = event.getX(index);
    			p.y = event.getY(index);
    			GTEvent.Pointf ppre = new GTEvent.Pointf();
    			ppre.x = mPoints.get(id).x;
    			ppre.y = mPoints.get(id).y;
    			points.add(p);
    			pointsPrevious.add(ppre);
    			// Only the lifted pointer is reported and forgotten; the others stay in the map
    			// for the next move.
    			mPoints.delete(id);
    			touchPointCount = 1;
    			eve.setCode(GTEvent.EVENT_CODE.EVENT_CODE_TOUCH_UP);
    		}
    		break;
    	}
    	if(touchPointCount > 0)
    	{
    		eve.setPoints(touchPointCount, points, pointsPrevious);
			// layout: type, code, count, current points (x,y), previous points (x,y)
			ByteBuffer buffer = ByteBuffer.allocate(4 * (3 + touchPointCount * 4));
			// Each int or float takes 4 bytes: 3 header ints plus 4 floats per point. A two-finger
			// move gives 4 * (3 + 8) = 44 bytes, big-endian as ByteBuffer defaults.
			buffer.putInt(eve.getType());
		    buffer.putInt(eve.getCode());
		    buffer.putInt(eve.getPointCount());
		    for (int i = 0; i < touchPointCount; i++)
		    {
		    	GTEvent.Pointf p = eve.getPoints().get(i); 
		    	buffer.putFloat(p.x);
		    	buffer.putFloat(p.y);
		    }
		    for (int i = 0; i < touchPointCount; i++)
		    {
		    	GTEvent.Pointf p = eve.getPointsPrevious().get(i); 
		    	buffer.putFloat(p.x);
		    	buffer.putFloat(p.y);
		    }
			// The call is made directly on the GL thread, since this method runs from the
			// activity's queued event.
			mNativeInterface.nativeOnEvent(buffer.array());
    	}
    }
}
