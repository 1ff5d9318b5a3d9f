/*
 * The start: stands in for the Android device that runs the SDK, on Robolectric. It starts the SDK
 * server and Play store stand-ins, launches the manifest's launcher activity (TestActivity), and
 * performs taps: a view id name clicks that view on the top screen, id=text types into it. After
 * each it runs the main looper and waits for background work; it opens the activities and starts
 * the services the app asks for, and hands a finished activity's result to the one that started
 * it. It prints each toast and SDK log line as it comes, and at the end the top screen.
 * Run it with: mvn -q test -Dtest=Host -Dtaps="button1 et_account=bob et_password=pw btn_login"
 * Tests use it the same way, without the printing.
 */
package com.jalneria.gp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalneria.gp.TestActivity;
import com.jalneria.gp.callback.EYOUSDKCaller;
import com.jalneria.gp.db.DatabaseManager;
import com.jalneria.gp.service.PayListener;
import com.jalneria.gp.utils.GameUtil;
import com.jalneria.gp.utils.LogUtil;
import com.jalneria.gp.utils.MResource;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Host {
	private static final long QUIET_MS = 300, LIMIT_MS = 20000;
	public SdkServer server;
	public PlayStore play;
	public final List<String> toasts = new ArrayList<String>();
	public final List<String> logs = new ArrayList<String>();
	private Application app;
	private boolean echo;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private final List<Object> intentSenders = new ArrayList<Object>();
	private int logsSeen;
	private final Map<WebView, String> browsed = new HashMap<WebView, String>();

	@Test
	public void start() throws Exception {
		echo = true;
		launch();
		String taps = System.getProperty("taps", "").trim();
		try {
			tap(taps.length() == 0 ? new String[0] : taps.split("\\s+"));
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
		}
		Activity top = top();
		System.out.println("screen: " + top.getClass().getSimpleName());
		printTexts(top.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + dialog.getClass().getSimpleName());
		}
	}

	/**
	 * Starts the app as in a new process, with the stand-ins, and shows TestActivity.
	 */
	public Host launch() throws Exception {
		app = RuntimeEnvironment.getApplication();
		GameUtil.AUTO_LOGIN = true;
		GameUtil.PAY_STATE = 0;
		clearStatic(DatabaseManager.class, "instance");
		clearStatic(EYOUSDKCaller.class, "mSDKCallback");
		clearStatic(PayListener.class, "onPayListener");
		server = SdkServer.start(setting("server_url"), setting("game_id"), setting("client_secret"));
		play = PlayStore.install(app);
		open(TestActivity.class, new Intent(app, TestActivity.class), -1);
		return this;
	}

	private String setting(String name) {
		return app.getString(MResource.getIdByName(app, "string", name));
	}

	private static void clearStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	public void tap(String... taps) {
		for (String tap : taps) {
			String name = tap.contains("=") ? tap.substring(0, tap.indexOf('=')) : tap;
			View view = top().findViewById(MResource.getIdByName(app, "id", name));
			if (view == null) {
				throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getSimpleName());
			}
			if (tap.contains("=")) {
				((TextView) view).setText(tap.substring(tap.indexOf('=') + 1));
			} else {
				view.performClick();
			}
			settle();
		}
	}

	/**
	 * Runs the app until the main looper and the SDK's background threads have been quiet for a while.
	 */
	public void settle() {
		long end = System.currentTimeMillis() + LIMIT_MS, quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < QUIET_MS) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || appThreadsRunning();
			shadowOf(Looper.getMainLooper()).idle();
			busy |= report() | startServices() | openActivities() | answerPurchase() | browse() | closeFinished();
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** @return whether another thread is running the SDK's code */
	private static boolean appThreadsRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.jalneria.gp.")
						&& !frame.getClassName().startsWith(Host.class.getPackage().getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean report() {
		boolean any = false;
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (int i = toasts.size(); i < shown.size(); i++) {
			toasts.add(toastText(shown.get(i)));
			echo("toast: " + toasts.get(i));
			any = true;
		}
		List<ShadowLog.LogItem> items = ShadowLog.getLogs();
		for (int i = logsSeen; i < items.size(); i++) {
			ShadowLog.LogItem item = items.get(i);
			if (LogUtil.TAG.equals(item.tag) || "AppsFlyer".equals(item.tag)) {
				logs.add(item.msg);
				echo("log: " + item.msg);
				any = true;
			}
		}
		logsSeen = items.size();
		return any;
	}

	private static String toastText(Toast toast) {
		try {
			Object shadow = Shadow.extract(toast);
			Field text = shadow.getClass().getDeclaredField("text");
			text.setAccessible(true);
			return String.valueOf(text.get(shadow));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private boolean startServices() {
		boolean any = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getComponent() != null) {
				try {
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent()
							.getClassName());
					// Unlike Android, which creates a started service once and sends later starts
					// to that same instance's onStartCommand, each intent here builds a new
					// service and runs onCreate again, always with flags 0 and startId 1.
					Robolectric.buildService(type, intent).create().startCommand(0, 1);
					any = true;
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return any;
	}

	@SuppressWarnings("unchecked")
	private boolean openActivities() {
		boolean any = false;
		for (ShadowActivity.IntentForResult started; (started = shadowOf(top()).getNextStartedActivityForResult()) != null;) {
			if (started.intent.getComponent() != null) {
				try {
					open((Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName()),
							started.intent, started.requestCode);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				any = true;
			}
		}
		return any;
	}

	private void open(Class<? extends Activity> type, Intent intent, int requestCode) {
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		echo("open: " + type.getSimpleName());
		stack.add(Robolectric.buildActivity(type, intent).setup());
		requestCodes.add(requestCode);
		intentSenders.add(null);
	}

	/** A purchase screen the app launched goes to the Play store stand-in. */
	private boolean answerPurchase() {
		int i = stack.size() - 1;
		ShadowActivity.IntentSenderRequest request = shadowOf(top()).getLastIntentSenderRequest();
		if (request == null || request == intentSenders.get(i)) {
			return false;
		}
		intentSenders.set(i, request);
		play.answer(top(), request.requestCode);
		return true;
	}

	/**
	 * The browser: a page the top screen's WebView loads is fetched here; a redirect is offered to
	 * the WebView's client.
	 */
	private boolean browse() {
		WebView web = find(top().getWindow().getDecorView(), WebView.class);
		String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
		if (url == null || url.equals(browsed.get(web))) {
			return false;
		}
		browsed.put(web, url);
		try {
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			page.setInstanceFollowRedirects(false);
			// Unlike a real WebView, the page is never rendered. Only a 3xx answer's Location is
			// used: it is offered to shouldOverrideUrlLoading and loaded when the client declines,
			// and any other answer ends browsing.
			String location = page.getResponseCode() / 100 == 3 ? page.getHeaderField("Location") : null;
			page.disconnect();
			if (location != null && !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location)) {
				web.loadUrl(location);
			}
		} catch (Exception e) {
			echo("page " + url + " failed: " + e);
		}
		return true;
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private boolean closeFinished() {
		// Only the top screen is checked for finishing. On a real device, an activity that
		// finishes below the top is also removed from the stack.
		if (stack.size() < 2 || !top().isFinishing()) {
			return false;
		}
		int i = stack.size() - 1;
		ActivityController<? extends Activity> closed = stack.remove(i);
		int requestCode = requestCodes.remove(i);
		intentSenders.remove(i);
		ShadowActivity result = shadowOf(closed.get());
		closed.pause().stop().destroy();
		echo("closed: " + closed.get().getClass().getSimpleName() + ", result " + result.getResultCode());
		if (requestCode >= 0) {
			shadowOf(top()).callOnActivityResult(requestCode, result.getResultCode(), result.getResultIntent());
		}
		stack.get(i - 1).resume();
		return true;
	}

	private void echo(String line) {
		if (echo) {
			System.out.println(line);
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
