package com.valroto.wallpaper.blowfish.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class Wallpaper extends WallpaperService {
    private final Handler mHandler = new Handler();
    Display display;
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener(){
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        	signal = signalStrength;       
        }
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
        	Wallpaper.this.serviceState = serviceState; 
        }
    };
    
    ServiceState serviceState = new ServiceState();
    
    public SignalStrength signal;
    TelephonyManager manager;
    int networkType;
    
  //Set to true for the wallpapers that needs to display battery and/or signal data
  	boolean checksBattery = false;
  	boolean checksSignal = false;
  	boolean usesTouch = true;
  	float density = 1;
  	
  	
  	public enum PufferDirection {
  		Up,
  		Down,
  		Left,
  		Right;
  	}
    
    public Handler getHandler() {
        return mHandler;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // networkType is read once here. When checksSignal is false it stays 0 and manager stays
        // null.
        if (checksSignal) {
	    	manager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
	        manager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
	    	networkType = manager.getNetworkType();
        }
        
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay(); 
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        density = outMetrics.density;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }
    
    public class WallpaperEngine extends Engine {

    	public final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;
    	
    	private final Paint mPaint = new Paint();
        private long mStartTime;
    	
    	//Animation class.
    	//******************************************************************************
    	
    	//Defines the animation frame class
    	//Handles the timing of each frame, the actual bitmap, etc
    	public class AnimationFrame
    	{
    		Bitmap bitmap;
    		int frame = 0; //Frame number
    		int resourceID = 0; // ID number of the resource (R.drawable.resource in Java)
    		/**
    		 * The default display time is 100 ms. It is checked against the draw clock in
    		 * getNextFrame.
    		 */
    		int timeToNextFrame = 100; //How long to display this frame [miliseconds]
    		long lastTime = 0; //Last time this frame was displayed, in ms since SystemClock.elapsedRealtime()
    		
    		
    		public int getFrameNumber()
    		{
    			return frame;
    		}
    		
    		public void setFrameNumber(int f)
    		{
    			this.frame = f;
    		}
    		
    		public int getResourceID()
    		{
    			return this.resourceID;
    		}
    		
    		public void setResourceID(int id)
    		{
    			this.resourceID = id;
    		}
    		
    		public int getTimeToNextFrame()
    		{
    			return this.timeToNextFrame;
    		}
    		
    		public void setTimeToNextFrame(int time)
    		{
    			this.timeToNextFrame = time;
    		}
    		
    		public long getLastTime()
    		{
    			return this.lastTime;
    		}
    		
    		public void setLastTime(long time)
    		{
    			this.lastTime = time;
    		}
    		
    		public Bitmap getBitmap()
    		{
    			return this.bitmap;
    		}
    		
    		public void setBitmap(Bitmap b)
    		{
    			this.bitmap = b;
    		}
    	}
    	
    	//Defines a single animation
    	//Contains the animation frames and calculates state
    	public class Animation
    	{
    		//These are the animation frames
    		ArrayList<AnimationFrame> animation;
    		
    		int currentFrame = 0;
    		
    		boolean hasNextAnimation = false;
    		public boolean getHasNextAnimation(){return this.hasNextAnimation;}
    		public void setHasNextAnimation(boolean b){this.hasNextAnimation = b;}

    		boolean reverseWhenCompleted = false;
    		public boolean getReverseWhenCompleted(){return this.reverseWhenCompleted;}
    		public void setReverseWhenCompleted(boolean b){this.reverseWhenCompleted = b;}
    		
    		boolean autoReverse = false;
    		public boolean getAutoReverse(){return this.autoReverse;}
    		public void setAutoReverse(boolean b){this.autoReverse = b;}
    		
    		Animation nextAnimation;
    		public Animation getNextAnimation(){
    			return this.nextAnimation;
    		}

    		Animation previousAnimation;
    		public Animation getPreviousAnimation(){
    			return this.previousAnimation;
    		}

    		public Animation()
    		{
    			animation = new ArrayList<AnimationFrame>();
    		}    		
    		
    		public void atCompletionGoTo(Animation a)
    		{
    			this.nextAnimation = a;
    			this.hasNextAnimation = true;
    		}
    		
    		public void atReverseGoTo(Animation a)
    		{
    			this.previousAnimation = a;
    			this.hasPreviousAnimation = true;
    		}
    		
    		boolean animationComplete = false;
    		public boolean getIsAnimationComplete(){return this.animationComplete;}
    		public void setIsAnimationComplete(boolean b){this.animationComplete = b;}

    		boolean hasPreviousAnimation = false;
    		public boolean getHasPreviousAnimation(){return this.hasPreviousAnimation;}
    		public void setHasPreviousAnimation(boolean b){this.hasPreviousAnimation = b;}

    		
    		//Adds a frame to the animations frame collection
    		public void addFrame(AnimationFrame f)
    		{
    			this.animation.add(f);
    			// The number comes from indexOf, so adding the same frame object twice gives both
    			// slots the first index.
    			f.setFrameNumber(this.animation.indexOf(f));
    		}
    		
    		//Reverses the order of all the frames in the animation
    		public void reverse()
    		{
    			ArrayList<AnimationFrame> newAnimation = new ArrayList<AnimationFrame>();
    			
    			for(int x = animation.size()-1; x >=0; x--)
    			{
    				AnimationFrame f = animation.get(x);
    				newAnimation.add(f);
    				f.setFrameNumber(newAnimation.indexOf(f));
    			}
    			
    			this.animation = newAnimation;
    			this.currentFrame = 0;
    		}
    		
    		
    		
    		//Reverses the order of the destinations
    		public void reverseDestinations()
    		{
    			Animation currentNextAnimation = getNextAnimation();
        		Animation currentPreviousAnimation = getPreviousAnimation();
        		
        		// Both has-flags become true here, even when a swapped destination is null.
        		atCompletionGoTo(currentPreviousAnimation);
        		atReverseGoTo(currentNextAnimation);
    		}
    		
    		//Use this method updates the current frame of the animation
    		public void updateCurrentFrame()
    		{
    			// On the last frame there are three cases. A reversing animation flips its frames
    			// and restarts at index 0, which is the frame that was just last. A
    			// non-auto-reversing animation with a destination is marked complete. Otherwise it
    			// loops to 0.
    			if(currentFrame < animation.size()-1)
    			{
    				//Just increment the animation frame
    				currentFrame++;
    			}
    			else 
    			{
    				if(autoReverse || reverseWhenCompleted){
    					reverse();
    				}

					if(!autoReverse && getHasNextAnimation()){
						setIsAnimationComplete(true);
					}
					else{
	    				currentFrame = 0;
					}

    			}
    		}

    		    		    		
    		//This method checks the animations current frame, and advances if needed.    		
    		public AnimationFrame getNextFrame(long currentTime)
    		{
    			//Grab the current animation frame
    			AnimationFrame currentAnimationFrame = animation.get(currentFrame);
    			
    			// lastTime starts at 0, so the first call on any frame sees a huge elapsed time
    			// and advances at once.
    			long elapsedTime = (currentTime - currentAnimationFrame.getLastTime());
    			AnimationFrame newAnimationFrame = currentAnimationFrame;
    			
    			//Check to see if enough time has gone by to change the current frame
    			if(elapsedTime >= currentAnimationFrame.getTimeToNextFrame())
    			{
    				//Moves to the next frame
    				updateCurrentFrame();
    				
    				//Grab the new animation frame
    				newAnimationFrame = animation.get(currentFrame);

			    	//Assign the current time to the newly grabbed animation
			    	newAnimationFrame.setLastTime(currentTime);
    			}
    			
    			//Otherwise, return the current animation frame
    			return newAnimationFrame;
    		}
    		
    		public void reset()
    		{
    			// Every frame must still hold a bitmap, since each one is recycled and then
    			// dropped.
    			for(AnimationFrame f : animation){
    				f.getBitmap().recycle();
    				f.setBitmap(null);
    			}
    			animation.clear();
    		}

    	}
    	
    	//******************************************************************************

    	
    	public Bitmap loadBitmap(Drawable sprite, Bitmap.Config bitmapConfig) {
    		Bitmap bitmap;
    		// The drawable is rendered at its intrinsic size. With RGB_565 the result has no alpha
    		// channel.
    		int width = sprite.getIntrinsicWidth();
    		int height = sprite.getIntrinsicHeight();
    		bitmap = Bitmap.createBitmap(width, height, bitmapConfig);

    		Canvas canvas = new Canvas(bitmap);
    		sprite.setBounds(0, 0, width, height);
    		sprite.draw(canvas);
    		return bitmap;
    	}
    	
    	
        Bitmap background; //Backdrop
        Bitmap bubble;
        Bitmap puffer;
        
        Animation normalPuffer = new Animation();
        Animation backgroundAnimation = new Animation();
        Animation changingPuffer = new Animation();
	    Animation puffedPuffer = new Animation();
        Animation currentAnimation;
        
        Typeface typeFace;
      	Calendar cal;
        private boolean mVisible;
        private float mCenterX;
        private float mCenterY;
        private float mTouchX = -1;
        private float mTouchY = -1;
    	private float mOffset;
    	int signalPercentage = -1;
    	int percentage = -1;
    	int reading = -1;
    	boolean isLandscape = false;
    	float textWidth = 0f;
    	float textHeight = 0f;
    	boolean isDay = true;
    	Resources res;
    	
    	public int elapsedBlowUp = 0;
    	public int blowupMaxTime = 4000;
    	
    	/**
    	 * These are replaced in onSurfaceChanged once the surface size is known.
    	 */
    	public float pufferDistanceX = 250*density;
        public float pufferTraveledY = 0;
        public float pufferTraveledX = 0;
        public float pufferDistanceY = 250*density;
        public float pufferSpeedFast = .02f;
        public float pufferSpeedSlow = .005f;

        public float pufferSpeedX = pufferSpeedFast;
        public float pufferSpeedY = pufferSpeedFast;
        
        public float pufferHalfWidth = 0;
        public float pufferHalfHeight = 0;
        
        PufferDirection pufferDirectionY = PufferDirection.Down;
        PufferDirection pufferDirectionX = PufferDirection.Right;
        
        /**
         * mCenterX and mCenterY are still 0 when fields initialise, so the puffer starts at the
         * top-left corner.
         */
        public float pufferX = mCenterX;
        public float pufferY = mCenterY;
        
        Bitmap overlay;
        
        int bubbleMax = 5;
        public class Bubble {
            public float X = 0;
            public float Y = 0;
            public float Speed = 0;
        }
        public ArrayList<Bubble> bubbles = new ArrayList<Bubble>();
        int bubbleDelayMax = 2000;
        int bubbleDelayMin = 500;
    	int bubbleDelay = 0;
    	long bubbleElapsed = 5000;
    	int bubbleMaxX = 0; 
    	int bubbleY = 0;
    	
    	    	
    	Random r = new Random();
    	
        long last = 0;
        
        //Keeps the battery level and scale up to date
        private BroadcastReceiver batteryInfo = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // reading holds the raw level and percentage holds the scale, defaulting to 0
                    // and 100 when an extra is absent.
                    reading = intent.getIntExtra("level", 0);
                    percentage = intent.getIntExtra("scale", 100);
                }
            }
        };
        
        WallpaperEngine() {
        	mPaint.setAntiAlias(true);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStyle(Paint.Style.STROKE);
        	
        	
			res = getResources();
			
			background = loadBitmap(res.getDrawable(R.drawable.background1),FAST_BITMAP_CONFIG);
			bubble = BitmapFactory.decodeResource(res, R.drawable.bubble);
			System.gc();
			
			
			//Set up the animations
			AnimationFrame a1 = new AnimationFrame();
			a1.setBitmap(BitmapFactory.decodeResource(res, R.drawable.blowfish1));
			AnimationFrame a2 = new AnimationFrame();
			a2.setBitmap(BitmapFactory.decodeResource(res, R.drawable.blowfish2));			
			
			normalPuffer.addFrame(a1);
			normalPuffer.addFrame(a2);
			System.gc();
			
			// Integer division, so a 101 px wide sprite gives 50. The hit box and travel distances
			// are built from these halves.
			pufferHalfWidth = a1.getBitmap().getWidth()/2;
			pufferHalfHeight = a1.getBitmap().getHeight()/2;

			
			a1 = new AnimationFrame();
			a1.setBitmap(BitmapFactory.decodeResource(res, R.drawable.blowfishe1));
			AnimationFrame a2e = new AnimationFrame();
			a2e.setBitmap(BitmapFactory.decodeResource(res, R.drawable.blowfishe2));
			AnimationFrame a3e = new AnimationFrame();
			a3e.setBitmap(BitmapFactory.decodeResource(res, R.drawable.blowfishe3));
			
			changingPuffer.addFrame(a1);
			changingPuffer.addFrame(a2e);
			changingPuffer.addFrame(a3e);
			System.gc();
			
			
			a1 = new AnimationFrame();
			a1.setBitmap(BitmapFactory.decodeResource(res, R.drawable.blowfishf1));
			a2 = new AnimationFrame();
			a2.setBitmap(BitmapFactory.decodeResource(res, R.drawable.blowfishf2));
			
			puffedPuffer.addFrame(a1);
			puffedPuffer.addFrame(a2);
			System.gc();
        	
			//Set the starting animation				
			currentAnimation = normalPuffer;
			
			//Set starting time
	        mStartTime = SystemClock.elapsedRealtime();
        	
        	
        	//******************************************************************************
        	
	        
	        //Set up the text font sizes
	        mPaint.setFakeBoldText(false);
	        mPaint.setStrokeWidth(0);
	        mPaint.setTextSize(16);
	        // Same range as the reseed after each bubble: 500 to 1999 ms.
	        bubbleDelay = r.nextInt(bubbleDelayMax - bubbleDelayMin) + bubbleDelayMin;
	        overlay = BitmapFactory.decodeResource(res, R.drawable.overlay);
	    	
        }

        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            
            if(usesTouch) {
	            setTouchEventsEnabled(true);
            }
            
            if (checksBattery) {
	            registerReceiver(batteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));      	
	        }
        }
        
        @Override
        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(mDrawRunnable);
            // This must mirror the checksBattery test in onCreate, so only a registered receiver
            // is unregistered.
            if (checksBattery) {
        	    unregisterReceiver(batteryInfo);
        	}
            // This recycles every sprite bitmap. Drawing again after this needs frames to be added
            // back first.
            normalPuffer.reset();
            changingPuffer.reset();
            puffedPuffer.reset();
            backgroundAnimation.reset();
            System.gc();
        }
        
        @Override
        public void onVisibilityChanged(boolean visible) {

            mVisible = visible;
            if (visible) {
                drawFrame();
            } else {
                mHandler.removeCallbacks(mDrawRunnable);
            }
            
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mCenterX = width/2.0f;
            mCenterY = height/2.0f;
            
            if(width>height) isLandscape = true;
            else isLandscape = false;
            
            // Bubbles start 50 px below the bottom edge and are dropped once Y falls below -100.
            bubbleY = height + 50;
            bubbleMaxX = width;

            // Landscape moves fast along X and slow along Y; portrait swaps the two speeds.
            if(isLandscape)
            {
            	pufferSpeedX = pufferSpeedFast;
            	pufferSpeedY = pufferSpeedSlow;
            	// The puffer is drawn from its top-left corner, so X travel is the width minus the
            	// full sprite width. For example, 480 - 100 = 380. Y likewise subtracts the full
            	// sprite height.
            	pufferDistanceX = width-pufferHalfWidth*2;
        		pufferDistanceY = height-pufferHalfHeight*2; 
            }
            else
            {
            	pufferDistanceX = width-pufferHalfWidth*2;
        		pufferDistanceY = height-pufferHalfHeight*2; 
            	pufferSpeedY = pufferSpeedFast;
            	pufferSpeedX = pufferSpeedSlow;            	
            }
            
            try{
            	drawFrame();
            }catch(Exception e){}            
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }
        
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            
            mVisible = false;
            mHandler.removeCallbacks(mDrawRunnable);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xStep, float yStep, int xPixels, int yPixels) {
        	
        	mOffset = xPixels * 0.5f;
            
        	drawFrame();
        }
        
        @Override
        public void onTouchEvent(MotionEvent event) {
        	mTouchX = event.getX();
            mTouchY = event.getY();
            
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
            	// The hit box runs from the puffer's top-left corner over the full sprite size
            	// taken from the first normal frame.
            	if(mTouchX - pufferX >= 0 && mTouchX <= pufferX + pufferHalfWidth*2
            			&& mTouchY - pufferY >= 0 && mTouchY <= pufferY + pufferHalfHeight*2)
            	{
            		// A tap on the normal puffer plays the changing frames, then the puffed ones.
            		// A tap while puffed restarts the four-second blow-up timer.
            		if(currentAnimation == normalPuffer){
		            	currentAnimation = changingPuffer;
		            	changingPuffer.atCompletionGoTo(puffedPuffer);
            		}
            		else if(currentAnimation == puffedPuffer){
            			elapsedBlowUp = 0;
            		}
            	}
             }
            super.onTouchEvent(event);
        }

        /*
         * Draw one frame of the animation. This method gets called repeatedly
         * by posting a delayed Runnable.
         */
        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();

            Canvas c = null;
            try {
                c = holder.lockCanvas();
                
                if (c != null) {
	                
	                drawBackground(c);
	                
                }
            } catch(Exception e){} finally {
            	
                // Unlock only a canvas that was actually locked.
                if (c != null) holder.unlockCanvasAndPost(c);
            }

            // Reschedule the next redraw
            try{
	            // Removing first keeps at most one pending redraw, even when drawFrame is also
	            // called from offset, visibility or surface changes.
	            mHandler.removeCallbacks(mDrawRunnable);
	            if (mVisible) {
	                // A 25 ms delay aims at about 40 frames per second. With the default 100 ms
	                // per animation frame, a sprite frame changes roughly every fourth redraw.
	                mHandler.postDelayed(mDrawRunnable, 25);
	            }
            }catch(Exception e){}
        }

        /*
         * Advance the bubbles and the puffer, then draw the background,
         * the bubbles, the current puffer frame and, after two hours, the overlay.
         */
        
        void drawBackground(Canvas c) {
               	
        	long now = SystemClock.elapsedRealtime();

        	// elapsed is the time since the previous drawn frame. On the very first frame last is
        	// 0, so elapsed equals the whole uptime; it is zeroed further down.
        	long elapsed = (now - last);
        	
        	
        	
        	//Do the blow up timing
            if(currentAnimation == puffedPuffer){
	        	elapsedBlowUp += elapsed;
	        	// blowupMaxTime is 4000 ms of puffed time before the changing frames play and lead
	        	// back to the normal puffer.
	        	if(elapsedBlowUp >= blowupMaxTime){
	        		elapsedBlowUp = 0;
	        		currentAnimation = changingPuffer; 
	        		changingPuffer.atCompletionGoTo(normalPuffer);
	        	}
        	}
        	
    		if(last == 0){
    			elapsed = 0;
    		}
        	
        	//Handle large gaps, for example if the wallpaper is 
        	//invisible for a while.
    		//Limit it to 100ms
    		if(elapsed>100){
    			elapsed = 0;
    		}
    		
    		//This deals with the bubbles
    		bubbleElapsed+=elapsed;
            // bubbleElapsed starts at 5000, above any bubbleDelay, so the first drawn frame always
            // spawns a bubble.
            if(bubbleElapsed>bubbleDelay){
            	//Create a new bubble, reset the bubble counter.
            	Bubble b = new Bubble();
            	// nextInt needs a positive bound. bubbleMaxX stays 0 until onSurfaceChanged, so a
            	// draw before that throws here and drawFrame's catch swallows it.
            	b.X = r.nextInt(bubbleMaxX);
            	b.Y = bubbleY;
            	// Speed is in pixels per millisecond, from 0.1 to 0.5. At a 25 ms tick that is 2.5
            	// to 12.5 px per frame.
            	b.Speed = r.nextFloat()*.4f + .1f;
            	bubbles.add(b);
            	bubbleElapsed = 0;
            	// nextInt(1500) + 500 gives a delay of 500 to 1999 ms between bubbles.
            	bubbleDelay = r.nextInt(bubbleDelayMax - bubbleDelayMin) + bubbleDelayMin;
            }
        	
        	
            //We have how old the last frame is.
        	//Move the bubbles up the screen  
        	float bubbleMove = 0;
            for(Bubble b : bubbles){
            	bubbleMove = elapsed * b.Speed;
            	b.Y-=bubbleMove;
            }
            
            for(int x = 0; x<bubbles.size(); x++){
            	if(bubbles.get(x).Y < -100){
            		bubbles.remove(bubbles.get(x));
            	}
            }

    		
        	
            //The amount puffer travels during this frame   		    		
    		float pufferMoveX = elapsed * pufferSpeedX;
    		float pufferMoveY = elapsed * pufferSpeedY;
   		
	        switch(pufferDirectionY)
	    	{
	    	case Up:
	    		pufferY-=pufferMoveY;
	    		break;
	    	case Down:
	    		pufferY+=pufferMoveY;
	    		break;    	
	        
	    	}
	    		        
	        switch(pufferDirectionX){
	    	case Left:
	    		pufferX-=pufferMoveX;
	    		break;
	    	case Right:
	    		pufferX+=pufferMoveX;
	    		break;    	        	
	    	}

	        // Both traveled counters only ever grow by the positive move. Direction flips when a
	        // counter passes its distance, not when the position reaches a screen edge.
	        pufferTraveledY += pufferMoveY;
	        pufferTraveledX += pufferMoveX;
	        	
	        switch(pufferDirectionX){
	    	case Left:
	    		if(pufferTraveledX > pufferDistanceX){
	       			pufferDirectionX = PufferDirection.Right;
	    			pufferTraveledX = 0;
	    		}
	    		break;
	    	case Right:
	    		if(pufferTraveledX > pufferDistanceX){
	       			pufferDirectionX = PufferDirection.Left;
	    			pufferTraveledX = 0;
	    		}
	    		break;    	
		
	    	}

	       	
	        switch(pufferDirectionY)
	    	{
	    	case Up:
	    		if(pufferTraveledY > pufferDistanceY){
	       			pufferDirectionY = PufferDirection.Down;
	    			pufferTraveledY = 0;
	    		}
	    		break;
	    	case Down:
	    		if(pufferTraveledY > pufferDistanceY){
	       			pufferDirectionY = PufferDirection.Up;
	    			pufferTraveledY = 0;
	    		}
	    		break;    	
	        
	    	}
	        c.drawBitmap(background, mCenterX - background.getWidth()/2, mCenterY - background.getHeight()/2, mPaint);
	        
	        //Draw the bubbles;
	        for(Bubble b : bubbles){
	        	c.drawBitmap(bubble, b.X, b.Y, mPaint);
        	}
	        
	        //Get the next puffer frame
	        puffer = currentAnimation.getNextFrame(now).getBitmap();
	        c.drawBitmap(puffer, pufferX, pufferY, mPaint);

	        // The switch happens after this frame is drawn, so the next animation shows from the
	        // following frame on.
	        if(currentAnimation.getIsAnimationComplete() && currentAnimation.getHasNextAnimation())
	        {
	        	Animation holder = currentAnimation.getNextAnimation();
	        	// The finished animation starts again from its first frame when it is next used.
	        	currentAnimation.setIsAnimationComplete(false);
	        	currentAnimation.currentFrame = 0;
	        	currentAnimation = holder;
	        }
	        	        	        
            last = now;
            // 7200000 ms is two hours since the engine was built. elapsedRealtime keeps counting
            // during sleep.
            if (((now-mStartTime)>7200000)) c.drawBitmap(overlay, mCenterX - overlay.getWidth()/2, mCenterY - overlay.getHeight()/2, mPaint);
        }
        
        
        void drawTouchPoint(Canvas c) {
            if (mTouchX >=0) {
            }
        }

        private final Runnable mDrawRunnable = new Runnable() {
            public void run() {
                drawFrame();
            }
        };        

        void updateSignalStrength() {
        	if(!isCdma()) {
	            // signal must be non-null here: isCdma returns false for null, so a null signal
	            // takes this branch.
	            int asu = signal.getGsmSignalStrength();
	            // asu 0 to 15 scales linearly, so asu 9 gives 60. Anything from 15 up, including
	            // 99, the GSM "unknown" value, gives 100.
	            if (asu >= 15)
	            	signalPercentage=100;
	            else
	            	signalPercentage=(int)(((float)asu/15)*100);
        	} else {
        		if (isEvdo()) {
        			// Levels 0 to 4 map to 0, 25, 50, 75 or 100 percent.
        			signalPercentage=(getEvdoLevel()*25);
        		}
        		else {
        			signalPercentage=(getCdmaLevel()*25);
        		}
        	}        
        }

        
        private boolean isCdma() {
            return (signal != null) && !signal.isGsm();
        }
        private boolean isEvdo () {
            // This uses the networkType captured in the service's onCreate, not a fresh reading.
            return ( serviceState != null) && ((networkType == TelephonyManager.NETWORK_TYPE_EVDO_A ) || ( networkType == TelephonyManager.NETWORK_TYPE_EVDO_0));
        }
        private int getCdmaLevel() {
            final int cdmaDbm = signal.getCdmaDbm();
            final int cdmaEcio = signal.getCdmaEcio();
            int levelDbm;
            int levelEcio;
            if (cdmaDbm >= -75) 
                levelDbm = 4;
            else if (cdmaDbm >= -85) 
                levelDbm = 3;
            else if (cdmaDbm >= -95) 
                levelDbm = 2;
            else if (cdmaDbm >= -100) 
                levelDbm = 1;
            else 
                levelDbm = 0;
            // Ec/Io are in dB*10
            if (cdmaEcio >= -90) 
                levelEcio = 4;
            else if (cdmaEcio >= -110) 
                levelEcio = 3;
            else if (cdmaEcio >= -130) 
                levelEcio = 2;
            else if (cdmaEcio >= -150) 
                levelEcio = 1;
            else 
                levelEcio = 0; 
            // The weaker of the two levels wins. For example, -80 dBm gives 3 and Ec/Io -120 gives
            // 2, so the result is 2, or 50 percent.
            return (levelDbm < levelEcio) ? levelDbm : levelEcio;
        }
        private int getEvdoLevel() {
            int levelEvdoDbm;
            int levelEvdoSnr;
            int evdoDbm = signal.getEvdoDbm();
            int evdoSnr = signal.getEvdoSnr();
            if ( evdoDbm >= -65 ) 
                levelEvdoDbm = 4;
            else if ( evdoDbm >= -75 ) 
                levelEvdoDbm = 3;
            else if ( evdoDbm >= -90 ) 
                levelEvdoDbm = 2;
            else if ( evdoDbm >= -105 ) 
                levelEvdoDbm = 1;
            else 
                levelEvdoDbm = 0;
            if ( evdoSnr >= 7 ) 
                levelEvdoSnr = 4;
            else if ( evdoSnr >= 5 ) 
                levelEvdoSnr = 3;
            else if ( evdoSnr >= 3 ) 
                levelEvdoSnr = 2;
            else if ( evdoSnr >= 1 ) 
                levelEvdoSnr = 1;
            else 
                levelEvdoSnr = 0;
            // As with CDMA, the lower of the power and SNR levels is returned.
            return (levelEvdoDbm < levelEvdoSnr) ? levelEvdoDbm : levelEvdoSnr;
        }

        private String getDateFormatted() {   
        	
        	cal = Calendar.getInstance();
        	int minute = cal.get(Calendar.MINUTE);
        	int hour = cal.get(Calendar.HOUR_OF_DAY);
        	int day = cal.get(Calendar.DATE);
        	int month = cal.get(Calendar.MONTH) + 1;
        	int year = cal.get(Calendar.YEAR);
        	
        	String addMinute = "";
        	String addDay = "";
        	String addMonth = "";
        	String time = "";
        	String date = "";
        	
        	if(minute < 10) { 
        		addMinute = "0";
        	}
        	
        	if(month < 10) { 
        		addMonth = "0";
        	}
        	
        	if(day < 10) { 
        		addDay = "0";
        	}
        	
        	// Minute, day and month are zero-padded but the hour is not, so a time reads 9:05, not
        	// 09:05.
        	time = String.valueOf(hour) + ":" + addMinute + String.valueOf(minute);
        	date = addDay + String.valueOf(day) + "." + addMonth + String.valueOf(month) + "." + String.valueOf(year);
        	
        	return date;
        }
        
        private String getTimeFormatted() {   
        	
        	cal = Calendar.getInstance();
        	int minute = cal.get(Calendar.MINUTE);
        	int hour = cal.get(Calendar.HOUR_OF_DAY);
        	int day = cal.get(Calendar.DATE);
        	int month = cal.get(Calendar.MONTH) + 1;
        	int year = cal.get(Calendar.YEAR);
        	
        	String addMinute = "";
        	String addDay = "";
        	String addMonth = "";
        	String time = "";
        	String date = "";
        	
        	if(minute < 10) { 
        		addMinute = "0";
        	}
        	
        	if(month < 10) { 
        		addMonth = "0";
        	}
        	
        	if(day < 10) { 
        		addDay = "0";
        	}
        	
        	time = String.valueOf(hour) + ":" + addMinute + String.valueOf(minute);
        	date = addDay + String.valueOf(day) + "." + addMonth + String.valueOf(month) + "." + String.valueOf(year);
        	
        	return time;
        }
    }
}
