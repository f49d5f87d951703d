/*
 * Compass is an activity that keeps the latest accelerometer, magnetometer and gyroscope readings,
 * remapped to the current display rotation, and hands them to a native routine. onResume registers
 * the three sensor listeners and starts a timer, and onPause cancels and unregisters them.
 * onSensorChanged writes the sensor fields, and the timer task reads them through updateView,
 * which queues the native call on the view. EULA acceptance is kept in private shared preferences
 * under one boolean key and is exposed to callers as 1 or 0.
 */
package fi.solnotec.gyrocompass;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.rightware.kanzi.KanziActivity;

import java.util.Timer;
import java.util.TimerTask;

public class Compass extends KanziActivity implements SensorEventListener {

	private static final String TAG = Compass.class.getSimpleName();

	/** Periodically triggers viewport updates */
	private Timer timer;
	private SensorManager mSensorManager;

	// whether the user has accepted the EULA; persisted in shared preferences
	private boolean  eulaSigned   = false;
	private String eulaSignedKey  = "eulasigned";
	private WindowManager mWindowManager;
	private Display mDisplay;

	/**
	 * The starting values put gravity along z and the magnetic field along x, so native updates
	 * that run before any event arrives still get non-zero vectors.
	 */
	private float mAccX = 0;
	private float mAccY = 0;
	private float mAccZ = 1;
	private float mMagX = 1;
	private float mMagY = 0;
	private float mMagZ = 0;
	private float mGyroX = 0;
	private float mGyroY = 0;
	private float mGyroZ = 0;

	private float quat[] = new float[4];

	private Sensor mAccelerometer;
	private Sensor mGyroscope;
	private Sensor mMagnetometer;
	/**
	 * This stays 0 when all three sensors exist and becomes -999.9f if any one is missing; it is
	 * passed as noGyro on every update.
	 */
	private float mNoGyro = 0.f;

	private long mSensorTimeStamp;
	private long mCpuTimeStamp;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate called.");		

		// Restore preferences
		SharedPreferences settings =
				getSharedPreferences(getPackageName(), MODE_PRIVATE);
		eulaSigned = settings.getBoolean(eulaSignedKey, false);

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mDisplay = mWindowManager.getDefaultDisplay();

		// get a reference to a Sensor Manager
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

		// All three checks set the same value, so the flag does not say which sensor is absent.
		if(mGyroscope == null) {
			mNoGyro = -999.9f;
		}
		if(mAccelerometer == null) {
			mNoGyro = -999.9f;
		}
		if(mMagnetometer == null) {
			mNoGyro = -999.9f;
		}
	}

	@Override
	protected void onPause() {
		// A cancelled Timer cannot be scheduled again, so the field is cleared and onResume builds
		// a new one.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;

		}

		mSensorManager.unregisterListener(this);
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		if(timer == null) {
			timer = new Timer();
			// The first update runs after 3000 ms, then repeats with a 10 ms delay between runs.
			timer.schedule(new UpdateTimeTask(this),3000,10);
		}
		mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_FASTEST);
		mSensorManager.registerListener(this, mMagnetometer,
				SensorManager.SENSOR_DELAY_FASTEST);
		mSensorManager.registerListener(this, mGyroscope,
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	/**
	 * Returns 1 if the EULA has been accepted, 0 otherwise.
	 */
	public int getEULAStatus() {
		if (eulaSigned)
			return 1;
		else
			return 0;
	}

	/**
	 * Records the EULA decision; a rejection (0) closes the activity.
	 */
	public void setEULAStatus(int status) {
		Log.i(TAG, "eula: " + status);
		// Any non-zero status counts as acceptance. A rejection is not written to preferences, so
		// only acceptance persists.
		if (status == 0) {
			eulaSigned = false;
			// EULA rejected, close the application
			finish();
		}
		else {
			SharedPreferences settings =
			getSharedPreferences(getPackageName(), MODE_PRIVATE);
			settings.edit().putBoolean(eulaSignedKey, true).commit();

			eulaSigned = true;
		}
	}

	public void updateView() {    	
		Runnable task = new Runnable() {
			public void run() {
				// Only quat elements 1 to 3 are passed; element 0 is not sent.
				updateKanziViewport(mAccX, mAccY, mAccZ, mMagX, mMagY, mMagZ, mGyroX, mGyroY, mGyroZ, mNoGyro, quat[1], quat[2], quat[3], "notused");
			}
		};
		// The native call is queued on the view rather than run on the timer's own thread.
		getView().queueEvent(task);
	}

	class UpdateTimeTask extends TimerTask {
		Compass compass;

		public UpdateTimeTask(Compass compass) {
			this.compass = compass;
		}

		public void run() {
			compass.updateView();
		}
	}

	// 	Load the native library for AHRS
	static {
		try 
		{
			// If loading fails, the error is only printed; a later call to a native method would
			// then throw UnsatisfiedLinkError.
			System.loadLibrary("ahrs");
		}
		catch (UnsatisfiedLinkError e) 
		{
			System.err.println("Native code library failed to load.\n" + e);
		}
	}

	public native void updateKanziViewport(float accX, float accY, float accZ, 
			float magX, float magY, float magZ, float gyroX, float gyroY, float gyroZ, float noGyro, 
			float q1, float q2, float q3, String currentTime);

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	} 

	@Override
	public void onSensorChanged(SensorEvent event) {

		float sideways=0;
		float forward=0;
		// The rotation turns about the screen normal, so z is used unchanged in every case.
		float top  = event.values[2]; 
		// physical +x to right, +y to top and +z to display up
		// screen +x to right, +y to top and +z to screen up

		switch (mDisplay.getRotation()) {
		case Surface.ROTATION_0:
			sideways  = event.values[0];
			forward   = event.values[1];  
			break;
		case Surface.ROTATION_90:
			sideways = -event.values[1];
			forward = event.values[0];
			break;
		case Surface.ROTATION_270:
			sideways = event.values[1];
			forward = -event.values[0];
			break;
		case Surface.ROTATION_180:
			sideways = -event.values[0];
			forward = -event.values[1];
			break;
		}


		// The remapped triple is stored only in the fields for the event's sensor type; a
		// gyroscope event also records its event timestamp and the CPU time.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mAccX = sideways;
			mAccY = forward;
			mAccZ = top;
		}
		else
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mMagX = sideways;
			mMagY = forward;
			mMagZ = top;
		} else
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			mGyroX = sideways;
			mGyroY = forward;
			mGyroZ = top;
			mSensorTimeStamp = event.timestamp;
			mCpuTimeStamp = System.nanoTime();
		}
	}
}
