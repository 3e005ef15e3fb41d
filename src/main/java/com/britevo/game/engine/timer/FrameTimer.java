/*
 * Runs a fixed-rate game loop on its own thread that drives a stack of game states, of which only
 * the top one is active. Other threads push or pop states, schedule frame triggers and queue UI
 * runnables under m_sync. The loop applies those queued changes at the start of the next frame, so
 * state callbacks run on the loop thread. Each frame it applies stack changes, handles the back
 * button and fires due triggers. It then sleeps to fill the frame, parks while paused, runs queued
 * UI runnables, processes input and ticks the top state. Pause reasons are bit flags, and the loop
 * resumes only once every reason is cleared.
 */
package com.britevo.game.engine.timer;

import com.britevo.game.engine.Constants;
import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.IEngineActivityChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

public class FrameTimer implements IEngineActivityChangeListener {
	/**
	 * Each reason is its own bit so reasons combine: ACTIVITY and MENU give 0x03, and
	 * resume(PAUSE_REASON_MENU) then leaves 0x01, so the timer stays paused.
	 */
	public static final int PAUSE_REASON_NONE = 0x00;
	public static final int PAUSE_REASON_ACTIVITY = 0x01;
	public static final int PAUSE_REASON_MENU = 0x02;
	public static final int PAUSE_REASON_SURFACE_VIEW = 0x04;


	private EngineActivity activity;
	private Thread m_timerThread = null;
	/**
	 * The stack changes at once when a state is pushed or popped, but that state's callbacks wait
	 * until the loop applies the matching entry in m_stateModificationList.
	 */
	private Stack<StateData> m_stateStack = new Stack<StateData>();
	private List<StateModification> m_stateModificationList = new ArrayList<StateModification>();
	/**
	 * Runnables from any thread are run by the loop thread, once per frame after the sleep and
	 * repeatedly while paused.
	 */
	private List<Runnable> m_synchronizedUiEventList = new CopyOnWriteArrayList<Runnable>();
	private long m_lastTick = 0;

	private boolean m_running = false;
	private boolean m_paused = false;
	private boolean m_stateListModified = false;
	private boolean m_synchronizedUiEventListModified = false;
	private boolean m_backButtonHit = false;
	private int m_pauseReasonStatus = PAUSE_REASON_NONE;
	private final Object m_sync = new Object();

	private int m_fps = 0;
	private int m_fpsSinceLastTick = 0;
	private long m_fpsLastTick = 0;

	private enum Action {
		ADDED,
		REMOVED
	}

	/**
	 * The frame counter advances only while this state is on top, so trigger delays count frames
	 * in which the state is active.
	 */
	private class StateData {
		public int timerFrameCount = 0;
		/**
		 * Ordered by trigger frame, earliest at the head.
		 */
		public Queue<TimerTriggerData> timerQueue = new PriorityQueue<TimerTriggerData>(1);
		public IState state;
		
		public StateData(IState newState) {
			state = newState;	
		}
	}

	/**
	 * For ADDED, the neighbour is the state that was on top before the push; for REMOVED, it is
	 * the state exposed by the pop, or null if the stack is now empty.
	 */
	private class StateModification {
		public Action action;
		public StateData changedState, neighbourState;

		public StateModification(StateData newChangedState, StateData newNeighbourState, Action newAction) {
			changedState = newChangedState;
			neighbourState = newNeighbourState;
			action = newAction;
		}
	}

	private class TimerTriggerData implements Comparable<TimerTriggerData> {
		public int frame;
		public ITimerTrigger trigger;
		
		public TimerTriggerData(int newFrame, ITimerTrigger newTrigger) {
			frame = newFrame;
			trigger = newTrigger;
		}

		@Override
		public int compareTo(TimerTriggerData another) {
			return frame < another.frame ? -1 : frame > another.frame ? 1 : 0;
		}
	}

	private class FrameTimerRunnable implements Runnable {
		public void run() {
			// m_running is set only here and cleared by stop(), which ends the while loop below.
			if (m_running) {
				throw new IllegalStateException("Already running");
			}

			m_running = true;
			m_lastTick = System.currentTimeMillis();
			m_fpsLastTick = System.currentTimeMillis();
			StateData activeState = null;
			int frameCount = 0;

			if (!m_stateStack.isEmpty()) {
				activeState = m_stateStack.peek();
			}

			while (m_running) {
				synchronized (m_sync) {
					// Handle the state stack modifications
					if (m_stateListModified) {
						processStateModificationList();

						if (!m_stateStack.isEmpty()) {
							activeState = m_stateStack.peek();
						} else {
							activeState = null;
						}
					}

					// Handle back-button hit
					if (m_backButtonHit) {
						m_backButtonHit = false;
						processBackButtonHit();
					}

					// Process timer queue
					if (activeState != null) {
						// The counter is raised before triggers fire, so a trigger added at count
						// 5 with framesFromNow 1 gets frame 6 and fires on the next pass.
						frameCount = activeState.timerFrameCount + 1;
						activeState.timerFrameCount = frameCount;

						if (!activeState.timerQueue.isEmpty()) {
							TimerTriggerData timerData = activeState.timerQueue.peek();

							// Fires every trigger that is due. A trigger added from onTrigger
							// lands at least one frame past the current count, so this loop cannot
							// spin on it.
							while (timerData != null && timerData.frame <= frameCount) {
								activeState.timerQueue.poll();
								timerData.trigger.onTrigger(frameCount);
								timerData = activeState.timerQueue.peek();
							}
						}
					}
				} // synchronized

				// Timer
				long sleepTime = System.currentTimeMillis() - m_lastTick;

				if (!m_paused) {
					if (sleepTime < Constants.MS_PER_FRAME) {
						// Looped because Thread.sleep can return early on an interrupt, which is
						// swallowed. For example, with a 20 ms frame and 6 ms of work, it sleeps
						// 14 ms.
						while (sleepTime < Constants.MS_PER_FRAME) {
							try {
								Thread.sleep(Constants.MS_PER_FRAME - sleepTime);
							} catch (InterruptedException ex) { }

							sleepTime = System.currentTimeMillis() - m_lastTick;
						}
					} else {
						// The frame overran its time, so there is no sleep; the thread only
						// yields.
						Thread.yield();
					}
				}

				// Taken before the pause block below, so time spent paused counts against the next
				// frame, which then does not sleep.
				m_lastTick = System.currentTimeMillis();

				synchronized (m_sync) {
					if (m_paused) {
						// The sound is resumed after the pause only if it was enabled when the
						// pause began, and not when a stop ended the pause.
						boolean soundWasEnabledBeforePause = activity.soundManager.soundIsEnabled();
						if (soundWasEnabledBeforePause) {
							activity.soundManager.pause();
						}

						// Queued UI events still run while paused, so the UI can act on the game
						// without resuming the loop. A stop ends the wait too.
						while (m_paused && m_running) {
							if (m_synchronizedUiEventListModified) {
								processSynchronizedUiEventList();	
							}

							try {
								// Rechecked because a queued event may have resumed or stopped the
								// timer, and waiting then could miss the notify.
								if (m_paused && m_running) {
									m_sync.wait();
								}
							} catch (InterruptedException ex) { }
						}

						if (soundWasEnabledBeforePause && m_running) {
							activity.soundManager.resume();
						}
					}
					// Events queued while running are handled here, before user input and the
					// state's tick.
					if (m_synchronizedUiEventListModified) {
						processSynchronizedUiEventList();	
					}
					
					// A stopped timer ticks no state: the back button may have stopped it.
					if (activeState != null && m_running) {
						// Process user input events
						activity.uiEventQueue.processEventQueue();

						// Process active state's tick event
						activeState.state.onTick(frameCount);
					}
				}
			}
		}
	}

	public FrameTimer(EngineActivity engineActivity) {
		activity = engineActivity;
		// Registers so that a new activity is passed on to the stacked states.
		activity.addEngineActivityChangedListener(this);
	}

	public boolean isRunning() {
		// m_timerThread is set before the thread starts, so a second start() throws even before
		// the loop has set m_running.
		return m_timerThread != null || m_running;
	}

	public void notifyBackButtonHit() {
		m_backButtonHit = true;
	}

	public void start() {
		if (isRunning()) {
			throw new IllegalStateException("FrameTimer already started");
		}

		m_timerThread = new Thread(new FrameTimerRunnable(), "FrameTimer");
		// The new thread reuses the process-wide default uncaught exception handler when one is
		// set.
		Thread.UncaughtExceptionHandler currentUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (currentUncaughtExceptionHandler != null) {
			m_timerThread.setUncaughtExceptionHandler(currentUncaughtExceptionHandler);
		}
		m_timerThread.start();
	}

	public void stop() {
		// The loop reads this flag without the lock at the top of each pass.
		m_running = false;
		// Wakes a loop thread parked while paused, so that it ends.
		synchronized(m_sync) {
			m_sync.notifyAll();
		}

		try {
			// The join is skipped when stop() runs on the loop thread, as it does from the
			// back-button exit, since a thread cannot join itself. Otherwise it waits at most 5 s.
			if (m_timerThread != null && m_timerThread != Thread.currentThread()) {
				m_timerThread.join(5000);
			}
		} catch (InterruptedException ex) { }

		m_timerThread = null;

		// End/stop all the states
		synchronized(m_sync) {
			// Pops from the top down, clearing triggers and calling stop on each state.
			while (!m_stateStack.isEmpty()) {
				StateData stateData = m_stateStack.pop();
				stateData.timerQueue.clear();
				stateData.state.stop();
			}
		}
	}

	/**
	 * Reasons accumulate by OR. The call blocks until the loop thread is parked in m_sync.wait(),
	 * so it must not be called from that thread.
	 */
	public void pause(int reason) {
		synchronized(m_sync) {
			m_pauseReasonStatus |= reason;
			m_paused = true;
		}

		waitForThreadPause();
	}
	
	public void resume(int reason) {
		boolean resume = false;

		synchronized(m_sync) {
			// Clears only the given bits; the loop wakes only if it was paused and no reason bit
			// remains.
			m_pauseReasonStatus &= ~reason;

			if (m_paused && m_pauseReasonStatus == PAUSE_REASON_NONE) {
				resume = true;
			}

			if (resume) {
				m_paused = false;
				m_sync.notifyAll();
			}
		}

		if (resume) {
			waitForThreadResume();
		}
	}

	private void waitForThreadPause() {
		if (m_timerThread != null) {
			if (m_timerThread == Thread.currentThread()) {
				throw new IllegalStateException("Cannot be called from FrameTimer thread");
			}

			// Polls every 100 ms. It also gives up if a resume clears m_paused in the meantime.
			while (m_paused && m_timerThread.getState() != Thread.State.WAITING) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) { }
			}
		}
	}
	
	private void waitForThreadResume() {
		if (m_timerThread != null) {
			// A queued UI event resumes on the loop thread itself, which is not parked, so there is
			// nothing to wait for.
			if (m_timerThread == Thread.currentThread()) {
				return;
			}

			// Polls every 100 ms and resends notifyAll whenever the thread still shows WAITING. It
			// stops once the thread leaves that state or a new pause begins.
			while (!m_paused && m_timerThread.getState() == Thread.State.WAITING) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) { }

				if (m_timerThread.getState() == Thread.State.WAITING) {
					synchronized(m_sync) {
						m_sync.notifyAll();
					}
				}
			}
		}
	}

	public void addActiveState(IState newState) {
		synchronized(m_sync) {
			StateData newStateData = new StateData(newState);
			StateData currentStateData = (m_stateStack.isEmpty()) ? null : m_stateStack.peek();
			// Pushed at once, so peekActiveState and addTimerTrigger see the new state before its
			// start() is called.
			m_stateStack.add(newStateData);
			m_stateModificationList.add(new StateModification(newStateData, currentStateData, Action.ADDED));
			m_stateListModified = true;
		}
	}

	public boolean popActiveState() {
		synchronized(m_sync) {
			if (!m_stateStack.isEmpty()) {
				StateData currentStateData = m_stateStack.pop();
				StateData newStateData = (m_stateStack.isEmpty()) ? null : m_stateStack.peek();
				m_stateModificationList.add(new StateModification(currentStateData, newStateData, Action.REMOVED));
				m_stateListModified = true;

				// Returns true only if a state remains under the popped one, and false on an empty
				// stack.
				return m_stateStack.size() > 0;
			}

			return false;
		}
	}

	public IState peekActiveState() {
		synchronized(m_sync) {
			if (!m_stateStack.isEmpty()) {
				return m_stateStack.peek().state;
			} 

			return null;
		}
	}

	public void addTimerTrigger(ITimerTrigger trigger, IState state, int framesFromNow) {
		synchronized(m_sync) {
			// A zero or negative delay is rejected. A state not on the stack gets no trigger and
			// raises no error.
			if (framesFromNow <= 0) {
				throw new IllegalArgumentException("Trigger frame must be > 0");
			}

			StateData stateData = findStateData(state);

			if (stateData != null) {
				// The frame is relative to the state's own counter: a counter of 40 and a delay of
				// 3 fire at frame 43.
				int triggerFrame = stateData.timerFrameCount + framesFromNow;
				TimerTriggerData timerData = new TimerTriggerData(triggerFrame, trigger);
				stateData.timerQueue.offer(timerData);
			}
		}
	}

	public void clearTimerTriggers(IState state) {
		synchronized(m_sync) {
			StateData stateData = findStateData(state);

			if (stateData != null) {
				stateData.timerQueue.clear();
			}
		}
	}

	public void queueSynchronizedUiEvent(Runnable runnable) {
		synchronized(m_sync) {
			// The flag lets the loop skip the list when nothing is queued.
			m_synchronizedUiEventList.add(runnable);
			m_synchronizedUiEventListModified = true;
		}
	}

	public int getFPS() {
		return m_fps;
	}

	public String getStateTrace() {
		StringBuilder strBuilder = new StringBuilder();

		synchronized (m_sync) {
			// Stack iterates from bottom to top, so the active state comes last, one line each
			// with its frame count.
			for (StateData stateData : m_stateStack) {
				if (strBuilder.length() > 0) {
					strBuilder.append("\n");
				}

				strBuilder.append(stateData.state.getClass().getName());
				strBuilder.append(" - ");
				strBuilder.append(stateData.timerFrameCount);
			}
		}

		return strBuilder.toString();
	}

	public String getStateModificationListTrace() {
		StringBuilder strBuilder = new StringBuilder();

		synchronized (m_sync) {
			for (StateModification sm : m_stateModificationList) {
				if (strBuilder.length() > 0) {
					strBuilder.append("\n");
				}

				strBuilder.append(sm.action);
				strBuilder.append(" -> ");
				// A missing state prints as "null".
				strBuilder.append((sm.changedState == null || sm.changedState.state == null) ? null : sm.changedState.state.getClass().getCanonicalName());
				strBuilder.append(", ");
				strBuilder.append((sm.neighbourState == null || sm.neighbourState.state == null) ? null : sm.neighbourState.state.getClass().getCanonicalName());
			}
		}

		return strBuilder.toString();
	}

	private void processSynchronizedUiEventList() {
		// Takes a snapshot and clears the list under the lock, then runs it. Runnables queued
		// during the run set the flag again and are handled on the next pass of this loop.
		while (m_synchronizedUiEventListModified) {
			Runnable[] uiEventList = null;

			synchronized(m_sync) {
				uiEventList = m_synchronizedUiEventList.toArray(new Runnable[m_synchronizedUiEventList.size()]);
				m_synchronizedUiEventList.clear();
				m_synchronizedUiEventListModified = false;
			}

			for (Runnable eventRunnable : uiEventList) {
				eventRunnable.run();
			}
		}
	}

	private void processBackButtonHit() {
		boolean exitGame = false;
		IState activeState = peekActiveState();

		if (activeState != null) {
			// A true result means the back button leaves the active state.
			if (activeState.onBackButtonExit()) {
				exitGame = true;
			}
		}

		if (exitGame) {
			// Leaving the last state stops the timer and ends the activity. No later frame applies
			// the removal, so it is applied here and the state's stop runs.
			if (!popActiveState()) {
				processStateModificationList();
				stop();
				activity.finish();
			}
		}
	}

	private void processStateModificationList() {
		// Uses the same snapshot-and-clear pattern, so callbacks that push or pop states are
		// handled on a later pass of this loop.
		while (m_stateListModified) {
			StateModification[] modificationList = null;

			synchronized(m_sync) {
				modificationList = m_stateModificationList.toArray(new StateModification[m_stateModificationList.size()]);
				m_stateModificationList.clear();
				m_stateListModified = false;
			}

			for (StateModification modification : modificationList) {
				StateData changedStateData = modification.changedState;
				StateData neighborStateData = modification.neighbourState;

				switch (modification.action) {
					// The old top is paused before the new state starts.
					case ADDED:
						if (neighborStateData != null) {
							neighborStateData.state.pause(changedStateData.state);
						}
						if (changedStateData != null) {
							changedStateData.state.start();
						}
						break;

					case REMOVED:
						// Triggers are dropped and the state is stopped before the exposed state
						// resumes, so a stopped state never fires a trigger.
						if (changedStateData != null) {
							changedStateData.timerQueue.clear();
							changedStateData.state.stop();
						}
						if (neighborStateData != null) {
							neighborStateData.state.resume(changedStateData.state);
						}
						break;

					default:
						break;
				}
			}
		}
	}

	private StateData findStateData(IState state) {
		synchronized(m_sync) {
			for (StateData stateData : m_stateStack) {
				// Matches by reference, not equals().
				if (stateData.state == state) {
					return stateData;
				}
			}

			return null;
		}
	}

	@Override
	public void onEngineActivityChanged(EngineActivity engineActivity) {
		activity = engineActivity;

		for (int i = 0; i < m_stateStack.size(); i++) {
			StateData stateData = m_stateStack.elementAt(i);
			stateData.state.onEngineActivityChanged(engineActivity);
		}

		if (m_stateListModified) {
			for (StateModification sm : m_stateModificationList) {
				if (sm.changedState != null) {
					sm.changedState.state.onEngineActivityChanged(engineActivity);
				}
				if (sm.neighbourState != null) {
					sm.neighbourState.state.onEngineActivityChanged(engineActivity);
				}
			}
		}
	}
}
