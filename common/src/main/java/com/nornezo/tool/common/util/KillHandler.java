/*
 * Registers itself as the JVM handler for a named signal as soon as it is constructed, using TERM
 * unless another name is given. Each delivered signal is then forwarded to the listener, and
 * signals are ignored when the listener is null.
 */
package com.nornezo.tool.common.util;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class KillHandler implements SignalHandler {

	String signalName;
	HandlerListener listener;

	public static String SIGNAL_TERM = "TERM";

	public static String SIGNAL_BUS = "BUS";

	public KillHandler(HandlerListener handlerListener) {
		this(SIGNAL_TERM, handlerListener);
	}

	public KillHandler(String signalName, HandlerListener listener) {
		this.signalName = signalName;
		this.listener = listener;
		Signal signal = new Signal(signalName);
		Signal.handle(signal, this);
	}

	@Override
	public void handle(Signal signal) {
		if (listener != null) {
			listener.handle(signal);
		}
	}

	public static interface HandlerListener {
		public void handle(Signal signal);
	}
}
