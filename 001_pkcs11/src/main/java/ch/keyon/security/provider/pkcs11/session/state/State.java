/*
 * Holds one integer state value that threads can set, query and block on. setState changes it
 * under the object's monitor and wakes every waiter with notifyAll, then sends observers a
 * StateChange with the old and new values outside the monitor. The wait methods loop on wait()
 * until the state matches, so a spurious wakeup does not end them early.
 */
package ch.keyon.security.provider.pkcs11.session.state;

import java.util.Observable;

public class State extends Observable {
	static public final int STOPPED = 0;
	static public final int STARTING_UP = 1;
	static public final int RUNNING = 2;
	static public final int SHUTTING_DOWN = 3;
	static public final int ERROR = 4;

	private int m_state;

	public State(final int initialState) {
		m_state = initialState;
	}

	public State() {
		this(STOPPED);
	}

	public void setState(int state) {
		// Starting from the new value means no event is sent when nothing changes. With state
		// RUNNING, setState(RUNNING) leaves oldState at 2, so the later test is false.
		int oldState = state;
		synchronized (this) {
			if (m_state != state) {
				oldState = m_state;
				m_state = state;
				this.notifyAll();
			}
		}
		if (oldState != state) {
			// Observable delivers to observers only after setChanged, so this call must come
			// first.
			this.setChanged();
			notifyObservers(new StateChange(oldState, state));
		}
	}

	/**
	 * Get the currentState of this State object.
	 *
	 * @return The current State.
	 */
	public synchronized int getState() {
		return m_state;
	}

	/**
	 * Translate a state value to a readable string.
	 *
	 * @param state State to be translated to a string.
	 * @return The string representation of the state.
	 */
	static public String getString(int state) {
		switch (state) {
		case STOPPED:
			return "stopped";
		case STARTING_UP:
			return "starting up";
		case RUNNING:
			return "running";
		case SHUTTING_DOWN:
			return "shutting down";
		case ERROR:
			return "error";
		default:
			return "unknown state " + state;
		}
	}

	public synchronized boolean hasState(int state) {
		return m_state == state;
	}

	@Override
	public String toString() {
		synchronized (this) {
			return getString(m_state);
		}
	}

	/**
	 * Returns the current state as soon as it equals any listed value. With an empty array it
	 * never returns, and an interrupt does not end the wait.
	 */
	public int waitForMultipleStates(int[] states) {
		synchronized (this) {
			for (;;) {
				for (int i = 0; i < states.length; i++) {
					if (m_state == states[i]) {
						return m_state;
					}
				}
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.getMessage();
				}
			}
		}
	}

	public void waitForState(int state) {
		synchronized (this) {
			while (m_state != state) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.getMessage();
				}
			}
		}
	}

	public int waitForTransientStateToComplete() {
		synchronized (this) {
			while ((m_state == STARTING_UP) || (m_state == SHUTTING_DOWN)) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.getMessage();
				}
			}
			return m_state;
		}
	}
}
