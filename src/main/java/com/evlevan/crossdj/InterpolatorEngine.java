package com.evlevan.crossdj;

/**
 * Moves a value linearly from one end to another over a duration, on a worker thread. The
 * listener hears every new value and the end of the run from that thread, and the stop from the
 * thread calling stop.
 */
public class InterpolatorEngine {

	public interface Listener {
		void interpolatorNewValue(InterpolatorEngine engine, double value);

		void interpolatorFinished(InterpolatorEngine engine);

		void interpolatorStopped(InterpolatorEngine engine);
	}

	private static final long TICK_MS = 20;

	/**
	 * True from start until the run reaches its end or is stopped.
	 */
	public volatile boolean isFading = false;
	private final Listener listener;
	private volatile Thread worker;

	public InterpolatorEngine(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Ends any run in progress, without telling the listener, and starts a new one from from. A
	 * duration of 0 gives the end value at once. False, and no run, for a negative duration.
	 */
	public synchronized boolean start(final double from, final double to, final double durationMs) {
		endRun();
		if (!(durationMs >= 0)) {
			return false;
		}
		isFading = true;
		worker = new Thread("InterpolatorEngine") {
			@Override
			public void run() {
				final long startTime = System.currentTimeMillis();
				double progress = 0;
				while (progress < 1.0) {
					final long elapsed = System.currentTimeMillis() - startTime;
					progress = durationMs > 0 ? Math.min(1.0, elapsed / durationMs) : 1.0;
					if (worker != this) {
						return;
					}
					listener.interpolatorNewValue(InterpolatorEngine.this, from + (to - from) * progress);
					if (progress < 1.0) {
						try {
							Thread.sleep(TICK_MS);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				synchronized (InterpolatorEngine.this) {
					if (worker != this) {
						return;
					}
					worker = null;
					isFading = false;
				}
				listener.interpolatorFinished(InterpolatorEngine.this);
			}
		};
		worker.start();
		return true;
	}

	/**
	 * Ends the run in progress, if any, then tells the listener it stopped. With waitForEnd, returns
	 * only once the worker has quit, so no value of that run follows.
	 */
	public void stop(boolean waitForEnd) {
		final Thread running;
		synchronized (this) {
			running = endRun();
		}
		if (waitForEnd && running != null && running != Thread.currentThread()) {
			try {
				running.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		listener.interpolatorStopped(this);
	}

	/**
	 * Detaches and interrupts the worker; returns it, or null when none ran.
	 */
	private Thread endRun() {
		final Thread running = worker;
		worker = null;
		isFading = false;
		if (running != null) {
			running.interrupt();
		}
		return running;
	}
}
