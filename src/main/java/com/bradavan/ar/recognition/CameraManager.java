/*
 * Configures the camera's frame rate, focus, color, exposure and preview size, streams frames into
 * native processing and pose updates, and drives focus from frame content. The host must call
 * onCreate before onResume, since initCamera fills the buffer array and binds the texture that
 * onCreate makes; onPause releases the camera and onDestroy frees the rest. A Timer thread raises
 * _checkfocus, after which onPreviewFrame uses continuous focus while ARNativeWrapper reports
 * tracking, and otherwise lets computeAvgRowsValues start a center autofocus once row brightness
 * changes and then settles. setFocusMode, onTouch and the torch methods adjust parameters of the
 * open camera.
 */
package com.bradavan.ar.recognition;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Owns the first back-facing camera, feeds each preview frame to ARNativeWrapper and runs the
 * focus logic. Two heap buffers take turns holding frames, chosen by the parity of frames.
 */
public class CameraManager  implements Camera.PreviewCallback{
	
	/**
	 * Custom mode names accepted by setFocusMode and initCamera, not driver values; both map to
	 * the driver's auto mode plus the center focus timer, and the second also enables tap-to-focus
	 * in onTouch.
	 */
	public static final String FOCUS_MODE_CENTER = "focus-center"; 
	public static final String FOCUS_MODE_CENTER_W_TAP = "focus-center-with-tap-to-focus";
	
	
	protected Camera _camera = null;
    /**
     * Each array is handed to the camera as a callback buffer, so its size must match the preview
     * size set in initCamera.
     */
    protected ByteBuffer[] _frameData= null;
 	protected SurfaceTexture _surface;
 	/**
 	 * Counts delivered frames; its parity picks the buffer passed to CopyNewFrame, and after the
 	 * increment (frames+1)%2 names that same buffer for computeAvgRowsValues.
 	 */
 	protected int frames= 0;
 	/**
 	 * Mode that initCamera applies; overwritten by the constructor and by every setFocusMode call.
 	 */
 	protected String saved_focus_mode = "infinity";
 	protected Fragment _parent= null;
    /**
     * Five row-brightness averages stored when the last center autofocus started; compared on each
     * check to detect a scene change.
     */
    protected float[] _avgRowsValuesLastFocus;
    /**
     * Averages from the previous check, used while waiting for the image to hold steady.
     */
    protected float[] _avgRowsValuesPrev;
    /**
     * Set by the timer thread; once true, onPreviewFrame runs the focus logic on every frame until
     * tracking is lost.
     */
    protected boolean _checkfocus;
    protected Timer _focusTimer;
    /**
     * Consecutive steady checks; 8 trigger an autofocus, and a non-steady check takes one away,
     * never below 0.
     */
    protected int _nframesSteady;
    /**
     * True between a detected scene change and the autofocus that follows it.
     */
    protected boolean _focusStep1;
    /**
     * Tracking state seen at the last focus check, so focus modes switch only when it changes.
     */
    protected boolean _isTracking;
    protected boolean _focusAtCenterActive;
    protected boolean _tapToFocusActive;
    /**
     * Index of the opened camera; stays 0 until openCamera finds a back-facing one.
     */
    protected int _cameraID;
    
      
	public CameraManager(Fragment parent)
	{
		_camera = null;
		_surface = null;
		frames = 0;
		// Replaces the field's initial value with the literal "null", which setFocusMode handles
		// like FOCUS_MODE_CENTER; initCamera does not, and falls through to its supported-mode
		// checks.
		saved_focus_mode = "null";
		_parent = parent;
	}
    
	/**
	 * Applies every setting and starts the preview; requires onCreate to have run, since it writes
	 * into _frameData and binds _surface. Does nothing when no camera is open.
	 */
	protected void initCamera() throws IOException
	{
 		if(_camera==null)return;	
 		_camera.setPreviewTexture(_surface);
 		Camera.Parameters parameters = _camera.getParameters(); 
 		//set framerate
 		List<int[]> fpsRanges=parameters.getSupportedPreviewFpsRange();
 		int minFps = 0;
 		int maxFps=0;
        if(fpsRanges.size()>0)
        {
	        // Keeps the range with the highest maximum, ties broken by the highest minimum; e.g.
	        // of [15000,30000], [30000,30000] and [7000,24000] it keeps 30000..30000. With an
	        // empty list the driver default stays.
	        for(int i=0;i<fpsRanges.size();i++){
	                if(fpsRanges.get(i)[1]>maxFps||(fpsRanges.get(i)[1]==maxFps&&fpsRanges.get(i)[0]>minFps)){
	                        maxFps=fpsRanges.get(i)[1];
	                        minFps=fpsRanges.get(i)[0];
	                }
	        }
	        parameters.setPreviewFpsRange(minFps, maxFps);
        }
          
        //set focus
        List<String> focusModes = parameters.getSupportedFocusModes();
       	// Stops any running focus sweep before the mode changes; failures are ignored.
       	try{
       	    _camera.cancelAutoFocus();
       	} catch (Exception e) {}
 		
 		_tapToFocusActive = false;
 		_focusAtCenterActive = false;
 		// Falls back in order: the custom center modes (auto plus timer), the saved mode if
 		// supported, continuous video, then auto; with none supported the driver's mode stays.
 		if(saved_focus_mode==FOCUS_MODE_CENTER)
 		{
 			if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
 	             parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
 			_focusAtCenterActive = true;
 		}
 		else if(saved_focus_mode==FOCUS_MODE_CENTER_W_TAP)
 		{
 			if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
  	             parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
 			_tapToFocusActive = true;
 			_focusAtCenterActive = true;
 		}
 		else if(focusModes.contains(saved_focus_mode))
 		{
 	           parameters.setFocusMode(saved_focus_mode);
 		} 
 		else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
		{
	           parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} 
 		else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
 		{
	           parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
 		} 
          if(parameters.isAutoExposureLockSupported()) parameters.setAutoExposureLock(false);
          if(parameters.isAutoWhiteBalanceLockSupported()) parameters.setAutoWhiteBalanceLock(false);
          
          List<String> colorEffects = parameters.getSupportedColorEffects();
          // Each of these loops sets an option only when the driver lists it, so unsupported
          // values never reach setParameters.
          if(colorEffects!=null){
	          for(int i=0;i<colorEffects.size();i++)
	          {
	          	  if(colorEffects.get(i).equals(Camera.Parameters.EFFECT_NONE))
	          		  parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
	          }
          }
          List<String> banding_modes = parameters.getSupportedAntibanding();
          if(banding_modes!=null){
	          for(int i=0;i<banding_modes.size();i++)
	          {
	          	  if(banding_modes.get(i).equals(Camera.Parameters.ANTIBANDING_OFF))
	          		  parameters.setAntibanding(Camera.Parameters.ANTIBANDING_OFF);
	          }
          }
          // The focus timer runs only for the center modes; otherwise any earlier timer is
          // stopped.
          if(!_focusAtCenterActive)
          {
        	  if(_focusTimer!=null)
        		  _focusTimer.cancel();
          }
          else
          {
        	  createFocusTimer();
          }
 		
        //set preview size
        int resolutionWidth=640;
        int resolutionHeight=480;
        float minAspectDiff=9999;
        float currentAspectDiff;
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();	
        if(previewSizes.size()>0){
         for(int i=0;i<previewSizes.size();i++){
        	 Log.e("BradavanSDK", "w="+previewSizes.get(i).width+" h="+previewSizes.get(i).height); 
                 int current_width=previewSizes.get(i).width;
                 int current_height=previewSizes.get(i).height;
                 // Picks the size closest to 4:3 with width from 640 up to ObjectiveCameraWidth();
                 // e.g. 960x720 (difference 0) beats 1280x720 (|1.333-1.778| = 0.444). The strict
                 // comparison keeps the first of equally close sizes.
                 currentAspectDiff=Math.abs(1.3333333333333333333333333333333f-(float)current_width/current_height);
                 if(currentAspectDiff<minAspectDiff&&current_width>=640&&current_width<=ARNativeWrapper.ObjectiveCameraWidth()){
                         minAspectDiff=currentAspectDiff;
                         resolutionWidth=current_width;
                         resolutionHeight=current_height;
                 }
         }
        }
         parameters.setPreviewSize(resolutionWidth,resolutionHeight);
         Log.e("BradavanSDK","Requested resolution:"+resolutionWidth+" x "+resolutionHeight);
         List<String> scene_modes = parameters.getSupportedSceneModes();
         if(scene_modes!=null){
	         for(int i=0;i<scene_modes.size();i++)
	         {
	         	  if(scene_modes.get(i).equals(Camera.Parameters.SCENE_MODE_AUTO))
	         		  parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
	         }
         }
         List<String> white_balance_modes = parameters.getSupportedWhiteBalance();
         if(white_balance_modes!=null){
	         for(int i=0;i<white_balance_modes.size();i++)
	         {
	         	  if(white_balance_modes.get(i).equals(Camera.Parameters.WHITE_BALANCE_AUTO))
	         		  parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
	         }
         }
         
         _camera.setParameters(parameters); 
 		 
    	 // Reads the parameters back so the buffers and the native side use the preview size in
    	 // effect.
    	 Camera.Parameters param = _camera.getParameters();
         
         int frameWidth = param.getPreviewSize().width;
         int frameHeight = param.getPreviewSize().height;
         param.getPreviewFormat();
         
         // Sized for 12 bits per pixel, as in the default NV21 preview format: 640x480 needs
         // 460800 bytes. A smaller buffer would not receive frames.
         _frameData[0]=ByteBuffer.allocate(frameWidth*frameHeight*3/2);
         _frameData[1]=ByteBuffer.allocate(frameWidth*frameHeight*3/2);
         
         // The native side learns the frame size before any frame is copied.
         ARNativeWrapper.SetCameraOriginalSize(frameWidth,frameHeight);
         ARNativeWrapper.InitProjectionMatrix(60, 48);
         
         // Resets the parity so the first frame maps to buffer 0.
         frames = 0;
         // Both arrays are queued so the camera can fill one while the other is processed; with
         // setPreviewCallbackWithBuffer, frames arrive only in queued buffers.
         _camera.addCallbackBuffer(_frameData[0].array());
         _camera.addCallbackBuffer(_frameData[1].array());
         _camera.setPreviewCallbackWithBuffer(this);
         _camera.startPreview();
	}
	
	/**
	 * Sets _checkfocus on the timer thread every 500 ms, starting after 500 ms. A previous timer
	 * is cancelled first.
	 */
	protected void createFocusTimer()
	{
		if(_focusTimer!=null)
			_focusTimer.cancel();
		_focusTimer = new Timer();
	    _focusTimer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	        	_checkfocus = true;
	        }
	    }, 500, 500);
	}
	
	///////////////////////////////////////////////////
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Camera.Parameters param = camera.getParameters();
        param.getPreviewFormat();
        
	    // Buffers are queued and returned in order 0,1,0,1, so parity names the array just filled;
	    // e.g. with frames=4 this is buffer 0, frames becomes 5, and computeAvgRowsValues reads
	    // (5+1)%2 = 0.
	    ARNativeWrapper.CopyNewFrame(_frameData[frames%2],_frameData[frames%2].arrayOffset());
	    boolean backgroundModified=ARNativeWrapper.ImageProcessing();
        
        // isRecognitionRunning returns true here, so the model-view matrix is updated whenever
        // ImageProcessing reports true.
        if(isRecognitionRunning()&&backgroundModified)
      	{
      			ARNativeWrapper.UpdateModelViewMatrix();
        }
	    // Returns the filled array to the queue; without this the camera runs out of buffers and
	    // frame delivery stops.
	    _camera.addCallbackBuffer(data);
		frames++;
		
		// Focus logic starts once the timer has fired and continues every frame while a scene
		// change is pending.
		if(_checkfocus|_focusStep1)
		{
			// Entering tracking hands focus to continuous video and drops any pending center
			// focus; leaving it switches back to auto and clears _checkfocus, so the next check
			// waits for the timer.
			if (ARNativeWrapper.IsTracking ()) {
				if (!_isTracking) {
					_nframesSteady = 0;
					_focusStep1 = false;
					_isTracking = true;
					try{
				       	    _camera.cancelAutoFocus();
				       	} catch (Exception e) {
				       	}
					param = _camera.getParameters();
			        param.setFocusMode (Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			        _camera.setParameters (param);
 				}
			} else {
				if (_isTracking) {
					param = _camera.getParameters();
			        param.setFocusMode (Camera.Parameters.FOCUS_MODE_AUTO);
			        _camera.setParameters (param);
					_isTracking = false;
					_checkfocus = false;
				}
				// Brightness checks run only while not tracking.
				computeAvgRowsValues ();
			}
		}
	}
	
	/**
	 * Drives the two-stage center focus: a mean change above 10 from the last-focus averages
	 * starts stage one, and eight steady checks (mean change under 3 from the previous check) then
	 * trigger an autofocus on the central area.
	 */
	protected void computeAvgRowsValues()
	{
		int width=ARNativeWrapper.CameraWidth();
		int height=ARNativeWrapper.CameraHeight();
		
		float[] avgRowsValues = new float[5];
		
		float deltaAvgPrevAvg;
		float deltaRowsAvgLastFocus=0;
		
		for(int j=0;j<_avgRowsValuesLastFocus.length;j++){
			avgRowsValues[j]=0;
			// Rows sit at 30%, 40% ... 70% of the height and columns cover the middle three
			// fifths, read as unsigned luminance 0..255; e.g. at 640x480, j=0 reads indexes 92288
			// through 92671. Each sum is divided by the full width, and the thresholds apply to
			// that scaled value.
			for(int i=width/5;i<4.0*width/5.0;i++)
				avgRowsValues[j]+=_frameData[(frames+1)%2].get((int) (width*(0.3*height+height*0.1*j)+i)) & 0xFF;
			avgRowsValues[j]/=width;
			deltaRowsAvgLastFocus+=Math.abs(avgRowsValues[j]-_avgRowsValuesLastFocus[j]);
        }
	
		deltaRowsAvgLastFocus/=_avgRowsValuesLastFocus.length;
		if(_focusStep1)
		{
			deltaAvgPrevAvg=0;
			for(int j=0;j<_avgRowsValuesPrev.length;j++){
				deltaAvgPrevAvg+=Math.abs(avgRowsValues[j]-_avgRowsValuesPrev[j]);
			}
				deltaAvgPrevAvg/=_avgRowsValuesLastFocus.length;
				if(deltaAvgPrevAvg<3)
				{
					_nframesSteady++;
					if(_nframesSteady>=8)
					{
							try{
						       	    _camera.cancelAutoFocus();
						       	} catch (Exception e) {}
							List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
					        // Focus coordinates run from -1000 to 1000 on both axes, so this is a
					        // centered 300x300 area with the maximum weight 1000.
					        Rect rect = new Rect(-150, -150, 150, 150);//Rect has (left, top, right, bottom)
					        focusAreas.add(new Camera.Area(rect, 1000));
					        Camera.Parameters param =  _camera.getParameters();
					        param.setFocusAreas(focusAreas);
					        // A failed setParameters is logged and the autofocus is still
					        // attempted.
					        try {  
							      _camera.setParameters(param);   
				        	} catch (Exception e) {
				            e.printStackTrace();  
							}
				        	try{
						     	_camera.autoFocus(null);
				        	} catch (Exception e) {}
					        // Leaves stage one and makes the current averages the new reference
					        // for scene changes.
					        _focusStep1 = false;
						for(int p=0;p<_avgRowsValuesLastFocus.length;p++){
					        _avgRowsValuesLastFocus[p]=avgRowsValues[p];
					    }
						_nframesSteady = 0;
					}
				}
				else
				{
					// A noisy check loses one steady count instead of resetting the count.
					_nframesSteady = Math.max(_nframesSteady-1, 0);
				}
		} 
		else if(!_focusStep1)
		{
			if (deltaRowsAvgLastFocus > 10) {
				_focusStep1 = true;
			}
		}
		// Stored on every call so the next steady test compares consecutive checks.
		for(int p=0;p<_avgRowsValuesLastFocus.length;p++){
            _avgRowsValuesPrev[p]=avgRowsValues[p];
        }
		
	}

	
	///////////////////////////////////////////////////
	
	public void onCreate()
	{
		// Creates the buffer array and off-screen texture that initCamera needs and resets focus
		// state; the timer starts here only if a center mode is already active.
		_frameData= new ByteBuffer[2];
		_surface=new SurfaceTexture(0);
		 _avgRowsValuesLastFocus=new float[5];
		 _avgRowsValuesPrev=new float[5];
		 _checkfocus=false;
		 _nframesSteady = 0;
		 _focusStep1 = false;
		 _isTracking = false;
		 if(_focusAtCenterActive)
        	  createFocusTimer();
		
	}
	
	public boolean isRecognitionRunning()
	{
		return true;
	}
	
	// Maps a touch point on screen to a focus area in camera coordinates (-1000..1000)
	private Rect calculateTapArea(float x, float y, float coefficient) {
	      DisplayMetrics metrics = new DisplayMetrics();
	      WindowManager windowManager=(WindowManager) _parent.getActivity().getSystemService(Context.WINDOW_SERVICE);
	      windowManager.getDefaultDisplay().getMetrics(metrics);
	      Display display = windowManager.getDefaultDisplay();
	        int rotation = display.getRotation();
	        Camera.CameraInfo info =
	                new Camera.CameraInfo();
	        Camera.getCameraInfo(_cameraID, info);
	        int sensorOrientation = info.orientation;
	        int displayOrientation=0;
	        switch (rotation) {
	            case Surface.ROTATION_0:
	                displayOrientation = 0;
	                break;
	            case Surface.ROTATION_90:
	                displayOrientation = 90;
	                break;
	            case Surface.ROTATION_180:
	                displayOrientation = 180;
	                break;
	            case Surface.ROTATION_270:
	                displayOrientation = 270;
	                break;
	        }
	        // Angle between sensor and display; e.g. sensor 90 with rotation 0 gives 90, and with
	        // rotation 270 gives 180.
	        int relativeOrientation = (sensorOrientation + 360 - displayOrientation) % 360;

	      int focusAreaSize = 300;
	      int left;
	      int top; 
	      // Each case maps the tap into -1000..1000 along the sensor axes, centers the square on
	      // it and clamps the top-left corner to -1000..700 so the square stays in range. The
	      // (int) cast applies to x or y before the integer arithmetic.
	      switch (relativeOrientation) {
	  		  case 0:
		   	      left = clamp((int) x * 2000 / metrics.widthPixels - 1000 - focusAreaSize / 2, -1000, 1000 - focusAreaSize);
		   	      top = clamp((int) y * 2000 / metrics.heightPixels - 1000 - focusAreaSize / 2, -1000, 1000 - focusAreaSize);
		   	      break;
	  	      case 90:
		   	      // E.g. a 1080x1920 screen tapped at (540,960): left = 960*2000/1920-1000-150 =
		   	      // -150, top = 540*2000/1080-1000-150 = -150, giving (-150,-150,150,150).
		   	      left = clamp((int) y * 2000 / metrics.heightPixels - 1000 - focusAreaSize / 2, -1000, 1000 - focusAreaSize);
		   	      top = clamp((int) (metrics.widthPixels-x) * 2000 / metrics.widthPixels - 1000 - focusAreaSize / 2, -1000, 1000 - focusAreaSize);
		   	      break;
	  	      case 180:
		   	      left = clamp((int) (metrics.widthPixels-x) * 2000 / metrics.widthPixels - 1000 - focusAreaSize / 2, -1000, 1000 - focusAreaSize);
		   	      top = clamp((int) (metrics.heightPixels-y) * 2000 / metrics.heightPixels - 1000 - focusAreaSize / 2, -1000, 1000 - focusAreaSize);
		   	      break;
	  	      case 270:
	  		  // Any other angle is handled as 270.
	  		  default:
	  	          left = clamp((int) (metrics.heightPixels-y) * 2000 / metrics.heightPixels - 1000 - focusAreaSize / 2, -1000, 1000 - focusAreaSize);
	  	          top = clamp((int) x * 2000 / metrics.widthPixels - 1000 - focusAreaSize / 2, -1000, 1000 - focusAreaSize);
	  	          break;
	  	  }
	      RectF rectF = new RectF(left,top,left + focusAreaSize,top + focusAreaSize);
	      return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
	}
	
	/**
	 * Returns true for every event, so the view always consumes touches; focus runs only on
	 * release of a tap, and not while tracking.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (_tapToFocusActive) {
		     // Masking removes pointer-index bits, so only a plain final release passes.
		     if ((action & MotionEvent.ACTION_MASK) !=  MotionEvent.ACTION_UP) return true;
		     	//if tracking is active we don't do autofocus
	         if(!_isTracking)
	         {
					try{
				       	    _camera.cancelAutoFocus();
				       	} catch (Exception e) {}
						List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
				        Rect rect = calculateTapArea(event.getX(), event.getY(), 1f);
				        focusAreas.add(new Camera.Area(rect, 1000));
				        Camera.Parameters param =  _camera.getParameters();
				        param.setFocusAreas(focusAreas);
				        // Auto mode makes the autoFocus call below run one sweep over the tapped
				        // area.
				        param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				        _camera.setParameters(param);
				       	
					   //and now... autofocus!
			        try{
					     _camera.autoFocus(null);
			        } catch (Exception e) {}
	         }
		}
         
	     return true;
	}

	/**
	 * Limits value to lower..upper inclusive.
	 */
	private int clamp(int value, int lower, int upper) {
	    if (value > upper) {
	      return upper;
	    } else if (value < lower) {
	      return lower;
	    } else {
    	  return value;
    	}
	}

	/**
	 * Records the index of the first back-facing camera and opens it; returns null when there is
	 * none, leaving _cameraID unchanged.
	 */
	protected Camera openCamera()
   {
        int numberOfCameras = Camera.getNumberOfCameras();
   
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera camera=null;
        for (int i = 0; i < numberOfCameras; i++) {
                 Camera.getCameraInfo(i, info);
                 if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                	 _cameraID = i;
                     camera=Camera.open(i);
                     break;
                 }
        }
        return camera;
   }
	   
	   /**
	    * Opens and configures only when no camera is open; an IOException from the preview texture
	    * is logged and the preview does not start. Focus state is reset on every call.
	    */
	   public void onResume() {
		   
		     if(_camera==null){
		          _camera=openCamera();
		          try {
		       		initCamera();
		       	 } catch (IOException e) {
		       		e.printStackTrace();
		       	 }
		     }
		     
			 // Zeroed references mean the first brightness check whose mean row value exceeds 10
			 // enters stage one and leads to a center focus.
			 _avgRowsValuesLastFocus=new float[5];
			 _avgRowsValuesPrev=new float[5];
			 _checkfocus=false;
			 _nframesSteady = 0;
			 _focusStep1 = false;
			 _isTracking = false;
	   }
	   public void onDestroy() {
	      // Drops the buffer array and releases the texture; onCreate must run again before the
	      // next onResume.
	      _frameData= null;
	      if(_surface!=null)
	         _surface.release();
	      _surface = null;
	   }
	   /**
	    * The camera is released and set to null so the next onResume opens it again, and the
	    * focus timer stops until initCamera starts it again.
	    */
	   public void onPause() {
	      if(_focusTimer!=null)
	         _focusTimer.cancel();
	      if(_camera!=null){
	         _camera.stopPreview();
	         // Detaching the callback before release stops frames reaching onPreviewFrame after
	         // the camera is gone.
	         _camera.setPreviewCallbackWithBuffer(null);
	         _camera.release();
	         _camera=null;
	      }
	   }
	   
    /**
     * Returns true only when it switched the torch on; false means no camera, no torch support, or
     * torch already on.
     */
    public boolean enableTorch() {
       	if(_camera==null) return false;
    	Camera.Parameters parameters=_camera.getParameters();
    	List<String> flashModes = parameters.getSupportedFlashModes();
    	boolean supported=flashModes!=null&&flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    	if(!supported) return false;
    	if(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) return false;
    	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    	_camera.setParameters(parameters);
    	return true;
    }
    public boolean disableTorch() {
    	if(_camera==null) return false;
    	Camera.Parameters parameters=_camera.getParameters();
    	List<String> flashModes = parameters.getSupportedFlashModes();
    	boolean supported=flashModes!=null&&flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    	if(!supported) return false;
    	// Only torch support is checked; off is set unless it is already current, and true means
    	// the mode changed.
    	if(Camera.Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode())) return false;
    	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    	_camera.setParameters(parameters);
    	return true;
    }
    /**
     * The mode is stored for initCamera. With a camera open, it is also applied when supported,
     * and the preview restarts only when it differs from the current mode.
     */
    public void setFocusMode(String fmode) {
 		boolean focus_mode_changed=false;
 		
 		_tapToFocusActive = false;
 		_focusAtCenterActive = false;
 		saved_focus_mode=fmode;
 		
    	if(_camera==null) {
    		return;
    	}
 		
 		Camera.Parameters parameters = _camera.getParameters();
 		List<String> focusModes = parameters.getSupportedFocusModes();
 		
 		// In the two center branches focus_mode_changed is set only when the driver was not
 		// already in auto; the other branches match only when the mode differs, so an unsupported
 		// or current mode leaves the parameters unapplied.
 		if((fmode=="null"||fmode==FOCUS_MODE_CENTER)&&
 				focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
 				focus_mode_changed=!Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode());
 				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
 				_focusAtCenterActive = true;
 		}
 		else if(fmode==FOCUS_MODE_CENTER_W_TAP&&
 				focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
 				focus_mode_changed=!Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode());
 				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
 				_tapToFocusActive = true;
 				_focusAtCenterActive = true;
 		}
 		else if(fmode==Camera.Parameters.FOCUS_MODE_MACRO&&
 				focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)&&
 				!Camera.Parameters.FOCUS_MODE_MACRO.equals(parameters.getFocusMode())){
 				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
 				focus_mode_changed=true;
 		}
 		else if(fmode==Camera.Parameters.FOCUS_MODE_INFINITY&&
 				focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)&&
 				!Camera.Parameters.FOCUS_MODE_INFINITY.equals(parameters.getFocusMode())){
 				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
 				focus_mode_changed=true;
 		}
 		else if(fmode==Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO&&
 				focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)&&
 				!Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(parameters.getFocusMode())){
 				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
 				focus_mode_changed=true;
 		}
 		else if(fmode==Camera.Parameters.FOCUS_MODE_AUTO&&
 				focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)&&
 				!Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())){
 				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
 				focus_mode_changed=true;
 		}
        // Every call stops or restarts the timer, so any mode but the center ones and "null" ends
        // center focusing even when the driver mode stays.
        if(!_focusAtCenterActive)
        {
      	  if(_focusTimer!=null)
    		  _focusTimer.cancel();
        }
        else
        {
      	  createFocusTimer();
        }

 		
 		// Parameters reach the driver only on a change, with the preview stopped and restarted
 		// around them.
 		if(focus_mode_changed)
 		{
 			_camera.stopPreview();
 			_camera.setParameters(parameters);
 			_camera.startPreview();
 		}

    }
    
    /**
     * Returns an empty string when no camera is open.
     */
    public String getFocusMode() {
    	if(_camera==null) return "";
 		Camera.Parameters parameters = _camera.getParameters();
 		return parameters.getFocusMode();
    }
    
    public int getCameraOrientation() {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        // Uses _cameraID, which is 0 until openCamera finds a back camera.
        Camera.getCameraInfo(_cameraID, info);
        return info.orientation;
    }
    

}
