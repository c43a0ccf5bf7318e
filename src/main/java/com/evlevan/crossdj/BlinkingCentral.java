/*
 * Drives blinking UI clients from one repeating Handler timer. Every 250 ms it flips a fast state
 * and sends it to fast clients, and every second tick it flips a slow state for normal clients, so
 * each slow phase lasts 500 ms. Clients join one of two synchronized sets; on removal they get the
 * opposite of their current state and finishTransition.
 */
package com.evlevan.crossdj;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BlinkingCentral {
	private static final int FREQUENCY_BLINK = 500;
	private static final int FAST_FREQUENCY_BLINK = 250;
	public static BlinkingCentral blinkingCentral = new BlinkingCentral();

	int samplePeriod = 0;

	Runnable scheduledRunnable = new Runnable() {
		@Override
		public void run() {
			updateBlink();
		}
	};
	/**
	 * Bound to the looper of the thread that creates this object.
	 */
	private Handler scheduledHandler = new Handler();

	Set<BlinkingClient> clientList = Collections.synchronizedSet(new HashSet<BlinkingClient>());
	Set<BlinkingClient> fastClientList = Collections.synchronizedSet(new HashSet<BlinkingClient>());

	boolean onState = false;
	boolean onFastState = false;

	public BlinkingCentral() {
		scheduledHandler.postDelayed(scheduledRunnable, FAST_FREQUENCY_BLINK);
	}

	public interface BlinkingClient {
		void doBlink(boolean on);

		void finishTransition();
	}

	private void updateBlink() {
		scheduledHandler.removeCallbacks(scheduledRunnable);
		// Counts milliseconds modulo 500, going 0, 250, 0, so the slow state flips on every second
		// tick.
		samplePeriod %= FREQUENCY_BLINK;

		onFastState = !onFastState;
		if (samplePeriod == 0) {
			onState = !onState;

			// The copy lets clients register or unregister during doBlink.
			for (BlinkingClient client : clientList.toArray(new BlinkingClient[0])) {
				client.doBlink(onState);
			}
		}

		for (BlinkingClient fastClient : fastClientList.toArray(new BlinkingClient[0])) {
			fastClient.doBlink(onFastState);
		}
		samplePeriod += FAST_FREQUENCY_BLINK;
		scheduledHandler.postDelayed(scheduledRunnable, FAST_FREQUENCY_BLINK);
	}

	private boolean registerClientInternal(BlinkingClient client, Set<BlinkingClient> associatedSet) {
		boolean isInMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
		boolean added = false;
		if (client != null) {
			if (!isInMainThread) {
				Log.w("BlinkingCentral", "We're not in the main thread :" +
						Thread.currentThread().getName());
			}

			added = associatedSet.add(client);
		}

		return added;
	}

	public boolean registerClient(BlinkingClient client) {
		return registerClientInternal(client, clientList);
	}

	public boolean registerFastClient(BlinkingClient client) {
		return registerClientInternal(client, fastClientList);
	}

	public boolean unRegisterClient(BlinkingClient client) {
		boolean removed = false;
		if (client != null) {
			boolean isInMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
			if (!isInMainThread) {
				Log.w("BlinkingCentral", "We're not in the main thread :" +
						Thread.currentThread().getName());
			}
			// A client in the fast set gets the opposite of the fast state, and any other client
			// the opposite of the slow state.
			client.doBlink(fastClientList.contains(client) ? !onFastState : !onState); // immediately show opposite state
			client.finishTransition();
			// Removal tries the normal set first, then the fast set.
			removed = clientList.remove(client);
			if (!removed) {
				removed = fastClientList.remove(client);
			}
		}
		return removed;
	}
}
