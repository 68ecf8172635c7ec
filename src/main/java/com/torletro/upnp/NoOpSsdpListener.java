package com.torletro.upnp;

/**
 * No-op implementation.
 *
 */
final class NoOpSsdpListener implements SsdpListener {
	/**
	 * The owner is kept but unused; every callback ignores its argument.
	 */
	final SsdpClient owner;

	NoOpSsdpListener(SsdpClient ow) {
		super();
		owner = ow;
	}

	/**
	 * No-op implementation.
	 */
	@Override
	public final void alive(String usn) {
		// nothing to do
	}

	/**
	 * No-op implementation.
	 */
	@Override
	public final void depart(String usn) {
		// nothing to do
	}

	/**
	 * No-op implementation.
	 */
	@Override
	public final void update(String usn) {
		// nothing to do
	}

	/**
	 * No-op implementation.
	 */
	@Override
	public final void response(String usn) {
		// nothing to do
	}
}
