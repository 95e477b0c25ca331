/*
 * Stand-in for the part of Android that runs services, which Robolectric (the app's host here)
 * leaves to the caller: every service that the app starts is created once and handed its start
 * intents in order, until it stops itself after its last intent or with stopSelf(); a later start
 * creates it anew.
 */
package com.qualelia.mcbruninho.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Services are kept by class name until they stop. runStartedServices empties the application's
 * queue of started services and hands each intent over at once, so a start has no effect until it
 * is called. await repeats that and idles the main looper, polling every five milliseconds until
 * its condition holds.
 */
public final class AndroidHost {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	private int startId;

	/** Hands each intent that the app started since the last call to its service. */
	public void runStartedServices() {
		final Application application = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			final String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if ((controller != null) && hasStopped(name, controller.get())) {
				controller.destroy();
				controller = null;
			}
			if (controller == null) {
				controller = Robolectric.buildService(serviceClass(name), intent).create();
				services.put(name, controller);
			}
			lastStartIds.put(name, ++startId);
			final ShadowService shadow = shadowOf(controller.get());
			final int stopSelfId = shadow.getStopSelfId();
			ReflectionHelpers.setField(shadow, "selfStopped", false);
			controller.get().onStartCommand(intent, 0, startId);
			// stopSelf() with no start id: Android destroys the service at once, and the intents
			// it still had queued are never handled
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == stopSelfId)) {
				controller.destroy();
				services.remove(name);
			}
		}
	}

	private boolean hasStopped(String name, Service service) {
		final ShadowService shadow = shadowOf(service);
		return shadow.isStoppedBySelf() && (shadow.getStopSelfId() == lastStartIds.get(name));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running instance of a service, or null. */
	public <T extends Service> T service(Class<T> type) {
		final ServiceController<? extends Service> controller = services.get(type.getName());
		return (controller == null) ? null : type.cast(controller.get());
	}

	/** Runs services and the main thread until condition holds; fails after ten seconds. */
	public void await(String what, BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Destroys every running service. */
	public void stopAll() {
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		services.clear();
	}
}
