package com.app.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.app.provisioning.IncomingInformation;
import com.app.provisioning.Transport_Type;
import com.app.zahinTel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way its host does, with the stand-in server running: MainActivity under
 * Robolectric on Wi-Fi, appfile.txt listing the stand-in's loopback entries, and the settings a
 * user would have typed (-Dopcode, -Dusername, -Dpassword). It prints the screen each time it
 * changes for -Dseconds, then stops the provisioning chain and ends. Not part of the test run:
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		try (StandInServer server = new StandInServer()) {
			Device.prepare(RuntimeEnvironment.getApplication(),
					System.getProperty("opcode", "1001"), System.getProperty("username", "alice"),
					System.getProperty("password", "secret"), Device.entries(server));
			Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
			long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 8);
			String shown = "";
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				String now = Device.screen(app);
				if (!now.equals(shown))
					System.out.println("screen: " + (shown = now));
				Thread.sleep(100);
			}
			if (Transport_Type.provInfo == null)
				Transport_Type.provInfo = new IncomingInformation();
		}
	}
}
