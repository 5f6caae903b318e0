/*
 * Also holds the helpers that the activity tests share: launch, call and settle. call matches a
 * method only by name and parameter count; it turns a word into an int where the parameter is int
 * and passes every other word as a String. settle counts the SDK as done only after three passes
 * in a row find the AsyncTask pool idle.
 */
package com.elremex.doraemon_mm;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.SdkServer;

/**
 * The start, doing the hosts' part: starts the SDK's server stand-in, launches UnityPlayerNativeActivity as
 * Android does, makes the game scripts' calls given in -Dcalls by name on it, as Unity does, then pauses and
 * destroys it. Not a test: mvn -B test -Dtest=Start -Dcalls="Login:player1;_Buy:1000001;UpLoadData:level:3"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		ActivityController<UnityPlayerNativeActivity> controller = launch();
		// Calls are split on ';' and each call on ':' with limit -1, so trailing empty words stay:
		// "UpLoadData:start:" gives three words, the last one empty.
		for (String call : System.getProperty("calls", "").split(";")) {
			if (!call.isEmpty()) {
				Object result = call(controller.get(), call.split(":", -1));
				System.out.println(call + (result == null ? "" : " returns " + result));
			}
		}
		// The whole lifecycle is run down so that the work done on destroy happens, and settle
		// lets its requests finish.
		controller.pause().stop().destroy();
		settle();
	}

	static ActivityController<UnityPlayerNativeActivity> launch() throws Exception {
		// The server stub is started before setup, which runs create, start and resume, so
		// requests made during start-up find it.
		SdkServer.start();
		return Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	}

	/** Calls the activity's method named by the first word with the others, then waits for the SDK. */
	static Object call(UnityPlayerNativeActivity activity, String... words) throws Exception {
		// The first public method, inherited ones included, whose name and parameter count match
		// is used; getMethods has no fixed order, so overloads with the same count are ambiguous.
		for (Method method : UnityPlayerNativeActivity.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(words[0]) && types.length == words.length - 1) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < args.length; i++) {
					// Integer.valueOf throws on a word that is not a number; parameters of any
					// type other than int or String make invoke fail.
					args[i] = types[i] == int.class ? (Object) Integer.valueOf(words[i + 1]) : words[i + 1];
				}
				Object result = method.invoke(activity, args);
				settle();
				return result;
			}
		}
		throw new NoSuchMethodException(words[0]);
	}

	/** Waits until the SDK's requests are answered and the main looper has run what they left. */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Each pass idles the main looper first, which runs onPostExecute callbacks that may start
		// new tasks; a busy pass resets the count, so idle, idle, busy, idle, idle, idle ends
		// after six passes, 20 ms apart.
		for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		}
	}
}
