/*
 * Lets tests run started and bound services in the JVM. The host state is static, so reset must
 * run at the start of each test. start() delivers an intent to the one live instance of its class
 * and bindable() registers a bound one. runAll() keeps starting recorded services and waiting
 * until no new service start or AsyncTask appears. awaitWorkers() drains the worker loopers, the
 * AsyncTask thread and the main looper in that order, then destroys services that stopped
 * themselves.
 */
package com.altero.mcbruninhofullsongalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The part of Android's host that Robolectric leaves out: Robolectric records the services that
 * the app starts or binds but runs none of them. This creates each one, as Android would, with the
 * intent it was given, keeps one live instance per service class until the service stops itself,
 * waits for IntentService workers and AsyncTasks, and runs the main looper.
 */
final class ServiceHost {
	/**
	 * One controller per service class in creation order; an entry is dropped once its service
	 * stops itself, so the next start builds a fresh instance.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> live = new LinkedHashMap<>();
	/**
	 * Intents passed to bindable, compared with filterEquals, which ignores extras.
	 */
	private static final Set<Intent.FilterComparison> bound = new HashSet<>();
	/**
	 * Counts every AsyncTask handed to the executor, so runAll can tell whether a round launched
	 * new ones.
	 */
	private static final AtomicInteger asyncTasksStarted = new AtomicInteger();
	/**
	 * A single thread runs all AsyncTasks one after another, so an empty task submitted later
	 * waits for every earlier one.
	 */
	private static final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
	/**
	 * The start id given to onStartCommand, rising from 1 after each reset.
	 */
	private static int lastStartId;

	private ServiceHost() {
	}

	static void reset() {
		live.clear();
		bound.clear();
		// A new application per test, but LocalBroadcastManager's one instance is static.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		lastStartId = 0;
		// AsyncTasks go to the single thread above, each counted before it is queued.
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			asyncTasksStarted.incrementAndGet();
			asyncTasks.execute(command);
		});
	}

	@SuppressWarnings("unchecked")
	private static <T extends Service> ServiceController<T> controller(Class<T> cls, Intent intent) {
		// Later intents reach the existing instance; only the first intent is given to
		// buildService, and create() runs onCreate once.
		ServiceController<T> controller = (ServiceController<T>) live.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls, intent).create();
			live.put(cls, controller);
		}
		return controller;
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T start(Intent intent) {
		try {
			// The class comes from the intent's component, so an intent without a component throws
			// here.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T service = controller(cls, intent).get();
			// onStartCommand is called directly with flags 0 and the next start id.
			service.onStartCommand(intent, 0, ++lastStartId);
			return service;
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static <T extends Service> T bindable(Class<T> cls) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, cls);
		// Shares the live instance with start(), so a service that is both bound and started is
		// one object.
		T service = controller(cls, intent).get();
		bound.add(new Intent.FilterComparison(intent));
		// Later binds to an intent equal to this one are answered with this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(app, cls), service.onBind(intent));
		return service;
	}

	static void runAll() {
		Application app = RuntimeEnvironment.getApplication();
		int asyncSeen;
		do {
			// Taken before the round, so tasks launched during it force another round.
			asyncSeen = asyncTasksStarted.get();
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				// Robolectric records a bind among the starts; a bound service is not started.
				if (!bound.contains(new Intent.FilterComparison(next))) {
					start(next);
				}
			}
			// The loop repeats while starts are still waiting or new tasks appeared; for example,
			// a task whose result starts a service takes two rounds.
			awaitWorkers();
		} while (shadowOf(app).peekNextStartedService() != null || asyncSeen != asyncTasksStarted.get());
	}

	static void awaitWorkers() {
		for (ServiceController<? extends Service> controller : live.values()) {
			if (controller.get() instanceof IntentService) {
				// IntentService keeps its worker looper in the private field mServiceLooper;
				// idling it waits until that service's queued intents are handled.
				Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
				shadowOf(looper).idle();
			}
		}
		try {
			// Blocks until every AsyncTask queued before it has finished.
			asyncTasks.submit(() -> { }).get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Idled after the workers so the results they posted, such as local broadcasts, are
		// delivered.
		shadowOf(Looper.getMainLooper()).idle();
		// Iterates over a copy because entries are removed inside the loop.
		for (Class<?> cls : new ArrayList<>(live.keySet())) {
			ServiceController<? extends Service> controller = live.get(cls);
			// Only services that stopped themselves are destroyed and forgotten; the rest stay
			// live for later intents.
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				live.remove(cls);
				controller.destroy();
			}
		}
	}
}
