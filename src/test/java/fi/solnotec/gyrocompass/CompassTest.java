/*
 * Drives the compass activity under Robolectric with the helpers from Start and checks its EULA
 * status, its sensor listening across pause and resume, and the (w, x, y, z) quaternion its view
 * ends up with. Each test adds its own sensors and launches its own activity, and the After method
 * pauses it.
 */
package fi.solnotec.gyrocompass;

import static android.hardware.Sensor.*;
import static fi.solnotec.gyrocompass.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

	// a phone lying flat, its top to magnetic north, east, south and west
	private static final float[][] TOP_TO = { { 1, 0, 0, 0 }, { 0.7071f, 0, 0, -0.7071f },
			{ 0, 0, 0, 1 }, { 0.7071f, 0, 0, 0.7071f } };

	private ActivityController<? extends Compass> app;

	@After
	public void stopTimer() {
		// Pausing halts the view's turning, so no activity keeps changing its view after its test.
		app.pause();
	}

	@Test
	public void eulaAcceptanceLastsAndRejectionCloses() throws Exception {
		app = launch();
		// The status starts at 0, an accepted 1 must survive destroy and relaunch, and setting 0
		// must finish the activity.
		assertEquals(0, app.get().getEULAStatus());
		app.get().setEULAStatus(1);
		assertEquals(1, app.get().getEULAStatus());
		app.pause().stop().destroy();
		app = launch();
		assertEquals(1, app.get().getEULAStatus());
		app.get().setEULAStatus(0);
		assertTrue(app.get().isFinishing());
	}

	@Test
	public void launchListensToTheThreeSensorsUntilPaused() throws Exception {
		phone(SENSORS);
		app = launch();
		for (int type : SENSORS)
			assertTrue(shadowOf(sensors()).hasListener(app.get(), sensors().getDefaultSensor(type)));
		app.pause();
		assertFalse(shadowOf(sensors()).hasListener(app.get()));
		app.resume();
		assertTrue(shadowOf(sensors()).hasListener(app.get()));
	}

	@Test
	public void timerTurnsTheViewportOnlyWhileResumed() throws Exception {
		phone(SENSORS);
		app = launch();
		// Field (-20, 0) puts north to the phone's left, so its top faces east, TOP_TO[1]; the
		// wait lets the view settle there.
		flat(-20, 0);
		Thread.sleep(4000);
		assertArrayEquals(TOP_TO[1], app.get().getView().getOrientation(), 1e-4f);
		send(TYPE_GYROSCOPE, 0, 0, -1);
		app.pause();
		Thread.sleep(50);
		float[] look = app.get().getView().getOrientation();
		Thread.sleep(500);
		// Zero tolerance: any turn after pause fails.
		assertArrayEquals(look, app.get().getView().getOrientation(), 0);
	}

	@Test
	public void withoutGyroEachUpdateTakesTheAttitudeInScreenAxes() throws Exception {
		phone(TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD);
		app = launch();
		for (int rotation = 0; rotation < 4; rotation++) {
			shadowOf(app.get().getWindowManager().getDefaultDisplay()).setRotation(rotation);
			for (int top = 0; top < 2; top++) { // top to the north, then east
				// top 0 gives field (0, 20), north ahead; top 1 gives (-20, 0), east. Display
				// rotation 1 with north ahead expects TOP_TO[1].
				flat(-20 * top, 20 - 20 * top);
				app.get().updateView();
				assertArrayEquals(TOP_TO[(rotation + top) % 4], app.get().getView().getOrientation(), 1e-4f);
			}
		}
	}

	@Test
	public void gyroTurnsTheViewportAheadOfTheField() throws Exception {
		phone(SENSORS);
		Thread.sleep(1100); // a fresh start for the library
		app = launch();
		flat(0, 20);
		// A rate of -1 about z turns clockwise seen from above, toward east, while the field still
		// says north, so a negative z part shows the gyro leading.
		send(TYPE_GYROSCOPE, 0, 0, -1);
		app.get().updateView();
		Thread.sleep(100);
		app.get().updateView();
		assertTrue(app.get().getView().getOrientation()[3] < 0);
	}
}
