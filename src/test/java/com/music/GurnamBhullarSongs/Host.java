/*
 * Gives each test a repeatable environment in which tests and app code share the same service
 * objects through service(). Broadcasts are collected by record and awaited with await. Every wait
 * goes through runUntil, the only place where started intents get delivered. Constructing a Host
 * after closing the previous one acts like a restart: the singletons that would outlive it are
 * reset, a new server starts and the app's files remain.
 */
package com.music.GurnamBhullarSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.SongsServer;

/**
 * The host's part under Robolectric, which runs no services by itself: it hands each intent that
 * the app starts to the one live instance of that service class, answers bindService with
 * AudioCacheService's own binder and keeps the main looper going, with the songs stub server
 * running. Shared by the launcher and the tests.
 */
final class Host {
	final Application application = RuntimeEnvironment.getApplication();
	/**
	 * One instance per service class, shared by started intents, the bind answer and tests calling
	 * service().
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final SongsServer server;
	/**
	 * Incremented for each dispatched intent, so every onStartCommand call gets a distinct start
	 * id.
	 */
	private int startId;

	/**
	 * A fresh process: no statics left from an earlier one, and the app's files kept.
	 */
	Host() throws Exception {
		// Resetting these singletons drops the registered receivers and loaded cache maps of the
		// previous Host.
		clearStatic(LocalBroadcastManager.class, "mInstance");
		clearStatic(AudioCacheService.class, "caches");
		Audio552486_PlaylistManager.setCurrentPlaylist(null);
		// Intents queued under a previous Host must not reach this one's instances.
		shadowOf(application).clearStartedServices();
		server = new SongsServer(application.getString(R.string.songs_server), new File("stubs/songs"));
		// Creates AudioCacheService now, so bindService hands out its binder and the bound and
		// started service are one object.
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, AudioCacheService.class),
				service(AudioCacheService.class).onBind(null));
	}

	private static void clearStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The field is static, so the target object is null.
		field.set(null, null);
	}

	void close() {
		// Only the server stops; service instances and the app's files stay.
		server.stop();
	}

	/**
	 * Collects the local broadcasts of these actions.
	 */
	List<Intent> record(String... actions) {
		final List<Intent> seen = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// All of an intent's categories must be in the filter, so this lets broadcasts carrying
		// the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent);
			}
		}, filter);
		return (seen);
	}

	/**
	 * Runs until a broadcast of action is among seen, and returns the first.
	 */
	Intent await(List<Intent> seen, String action) throws Exception {
		// Returns the first match, so callers clear seen when an earlier intent of the same action
		// could match first.
		runUntil(() -> null != find(seen, action));
		return (find(seen, action));
	}

	private static Intent find(List<Intent> seen, String action) {
		for (Intent intent : seen) {
			if (action.equals(intent.getAction())) return (intent);
		}
		return (null);
	}

	/**
	 * Launches the Activity as Android's launcher would.
	 */
	Audio552486 launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(application, Audio552486.class);
		return (Robolectric.buildActivity(Audio552486.class, intent).setup().get());
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (null == service) {
			// create() runs onCreate once; later calls reuse this instance.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return ((T) service);
	}

	/**
	 * Hands on started intents and runs the main looper until done holds; fails after 10 s.
	 */
	void runUntil(BooleanSupplier done) throws Exception {
		// Polls every 10 ms so work on other threads can progress between checks.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			dispatch();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	private void dispatch() throws Exception {
		// Idling first runs posted work, which may itself start services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while (null != (intent = shadowOf(application).getNextStartedService())) {
			// Routes by the class of the intent's explicit component; idling after each call lets
			// any new starts drain in the same loop.
			service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
