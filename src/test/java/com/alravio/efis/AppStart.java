/*
 * Runs the app's whole start in one JUnit test, which main can also start outside a build tool,
 * turning the outcome into an exit code. The test launches the app through AppHost and screenshots
 * the splash. It waits for the EULA and screenshots it, clicks agree, waits for the main screen,
 * runs it for a set time, screenshots it and closes the host.
 */
package com.alravio.efis;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command: runs the app under Robolectric, the host here, from its launcher intent on, the way a
 * device does: splash, EULA (the user taps "I Agree"), then the main screen running for a while. Each screen it
 * shows is written to target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static void main(String[] args) {
		// JUnitCore still honours the class's RunWith, so the test runs under Robolectric when
		// started from main too.
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit status is 0 only when every test passed, so a shell can check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		System.out.println("screen: " + host.screenshot("splash"));
		ActivityEula eula = host.waitFor(ActivityEula.class, 5000);
		System.out.println("screen: " + host.screenshot("eula"));
		eula.agreeButton.performClick();
		host.waitFor(ActivityMain.class, 1000);
		// The main screen's run time comes from the system property efis.run.ms, and is 5000 when
		// it is unset; for example, -Defis.run.ms=20000 gives 20000.
		host.run(Long.getLong("efis.run.ms", 5000));
		System.out.println("screen: " + host.screenshot("main"));
		host.close();
	}
}
