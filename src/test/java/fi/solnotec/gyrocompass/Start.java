/*
 * Simulates a phone for the tests: registers sensors with the application's SensorManager shadow,
 * feeds them readings, and launches the package's launch activity as a Compass. All helpers share
 * that one SensorManager, so the sensors that phone() adds are the ones the activity listens to.
 */
package fi.solnotec.gyrocompass;

import static android.hardware.Sensor.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.SensorManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Starts the app on a phone lying flat, its top to the east: mvn -B test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

	static final int[] SENSORS = { TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD, TYPE_GYROSCOPE };

	static SensorManager sensors() {
		return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
	}

	static void phone(int... types) {
		for (int type : types)
			shadowOf(sensors()).addSensor(ShadowSensor.newInstance(type));
	}

	/**
	 * Each reading carries a new sensor of the given type and goes to the listeners registered on
	 * the shadow.
	 */
	static void send(int type, float x, float y, float z) {
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(type)).setValues(new float[] { x, y, z }).build());
	}

	/**
	 * Gravity along +z means the screen faces up; the field's horizontal part points to magnetic
	 * north.
	 */
	static void flat(float magX, float magY) {
		send(TYPE_ACCELEROMETER, 0, 0, 9.81f);
		send(TYPE_MAGNETIC_FIELD, magX, magY, -40);
	}

	static ActivityController<? extends Compass> launch() throws Exception {
		// The class comes from the manifest's launch intent; setup() takes it through create,
		// start and resume.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("fi.solnotec.gyrocompass");
		return Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Compass.class), intent).setup();
	}

	@Test
	public void start() throws Exception {
		phone(SENSORS);
		ActivityController<? extends Compass> app = launch();
		flat(-20, 0);
		Thread.sleep(3500);
		System.out.println("Viewport orientation (w, x, y, z): " + Arrays.toString(app.get().getView().getOrientation()));
		System.out.println("EULA status: " + app.get().getEULAStatus());
		app.pause().stop().destroy();
	}
}
