package com.zenlara.android.scorepredict;

import android.app.Application;

import com.zenlara.android.scorepredict.stubs.StubServer;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

// Runs each test against a fresh stand-in server (stubs/) and a fresh app database.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	protected StubServer server;
	protected Application app;

	@Before
	public void startApp() throws Exception
	{
		// DataHelper is a process-wide singleton; each test's app gets its own database.
		Field instance = DataHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	// A registered user of the stand-in's data, as the sign-in screens save one.
	protected void signIn(int userId, String userName, String password, int league)
	{
		Tools.saveLoginDetails(app, userId, userName, password, "", league, true, false);
		Tools.setConsentNeeded(app, false);
	}

	// The app works on its own threads and hands results to the main thread: run the main looper
	// until the condition holds.
	protected static void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}
}
