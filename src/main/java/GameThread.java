final class GameThread implements Runnable {

	private GameThread() {
	}

	public GameThread(Display2 screen) {
		this.screen = screen;
		// Set before the thread starts, so that a stop() that comes first still ends the loop.
		this.running = true;
	}

	private Display2 screen;
	public volatile boolean running;
	private volatile boolean stopping;

	public final void run() {
		while (this.running) {
			Display2.tick();

			try {
				Thread.sleep(250L);
			} catch (InterruptedException e) {
			}
		}

		// Clearing this flag lets stop() return once the loop has ended.
		this.stopping = false;
	}

	public final void stop() {
		if (!this.running) {
			return;
		}

		this.stopping = true;
		this.running = false;

		// Blocks the caller until the loop finishes its current tick and sleep, up to about 250
		// ms.
		while (this.stopping) {
			try {
				Thread.sleep(250L);
			} catch (InterruptedException e) {
			}
		}
	}
}
