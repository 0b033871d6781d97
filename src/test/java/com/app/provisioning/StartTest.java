package com.app.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.app.standin.Device;
import com.app.zahinTel.R;
import com.app.zahinTel.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.Permission;

public class StartTest extends AppCase {

	@Test
	public void startOpensTheScreenAndItsSettings() throws Exception {
		start("1001", Device.entries(server));
		assertTrue(screen().contains(" | "));
		activity.findViewById(R.id.settings).performClick();
		// Robolectric records the started intent rather than launching the activity, so the test
		// checks the target's class name.
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsScreenWritesWhatTheCodeReads() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditTextPreference) settings.findPreference("pref_key_opcode")).setText("4711");
		((CheckBoxPreference) settings.findPreference("pref_key_debug")).setChecked(true);
		// The assertion below expects this constructor to load the saved operator code into the
		// static Information.opcode.
		new Information(app);
		assertEquals("4711", Information.opcode);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_debug", false));
	}

	@Test
	@SuppressWarnings("removal")
	public void refusedNetworkPermissionShowsTheReason() throws Exception {
		// Allows every permission check but rejects every listen, so only binding a socket fails,
		// with Android's EACCES wording.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkListen(int port) {
				throw new SecurityException("socket failed: EACCES (Permission denied)");
			}
		});
		try {
			start("1001", Device.entries(server));
			waitFor("Permission Denied", 5000);
		} finally {
			// The security manager is JVM-wide, so clearing it keeps later tests from running
			// under it.
			System.setSecurityManager(null);
		}
	}
}
