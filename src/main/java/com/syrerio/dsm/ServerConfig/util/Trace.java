/*
 * Static facade over a single FileTracer held in a static field. An instance call to initFile
 * creates and opens the tracer; until then every static tr method does nothing. TRACE_CLASSES
 * lists the components, and its length sizes the tracer's flag array.
 */
package com.syrerio.dsm.ServerConfig.util;

/**
 * Static trace facade that forwards messages to a file tracer once one is initialized.
 *
 */

public class Trace {
	private static String       RAS_COMPONENT     = "tsm.admin.center.ServerConfig";
	private static FileTracer   _fTracer;
	/**
	 * Package-private so FileTracer can size and bounds-check its flags; CONFIG is the index of
	 * the single entry.
	 */
	static String[] TRACE_CLASSES = {
	        "com.syrerio.dsm.ServerConfig",
	};
	// IDs identifying trace classes
    public static int      CONFIG            = 0;

	private int         _traceId          = -1;
	private Object      _obj              = null;
	private String      _method           = null;
	private StringBuffer _traceBuffer     = null;
	
	public Trace() {
		// Clears the shared tracer reference, so the next initFile builds a new FileTracer, whose
		// constructor closes the previous writer.
		_fTracer = null;
	}
	
	public void initFile(String fileName) {
		// Only the first initFile after a reset takes effect; later calls keep the current file
		// and ignore the new name.
		if (_fTracer == null) {
			_fTracer = new FileTracer(fileName);
			_fTracer.init();
		}
	}
	
	public void initWebSphere() 
	{
	}

	static public void trFFDC(int traceId, Object klass, String methodName,
				String message) {
		if (_fTracer != null) {
			_fTracer.trFFDC(traceId, klass, methodName, message);
		}
	}
	
	static public void trFFDC(int traceId, Object klass, String methodName,
				Throwable exception) {
		if (_fTracer != null) {
			_fTracer.trFFDC(traceId, klass, methodName, exception);
		}
	}

	static public void trEntry(int traceId, Object klass, String methodName) {
		if (_fTracer != null) {
			_fTracer.trEntry(traceId, klass, methodName);
		}		
	}

	static public void trEntry(int traceId, Object klass, String methodName,
					String message) {
		if (_fTracer != null) {
			_fTracer.trEntry(traceId, klass, methodName, message);
		}				
	}

	static public void trPrintf(int traceId, Object klass, String methodName,
					 String message) {
		if (_fTracer != null) {
			_fTracer.trPrintf(traceId, klass, methodName, message);
		}				
	}

	static public void trExit(int traceId, Object klass, String methodName) {
		if (_fTracer != null) {
			_fTracer.trExit(traceId, klass, methodName);
		}				
	}

	static public void trExit(int traceId, Object klass, String methodName,
					int rc) {
		if (_fTracer != null) {
			_fTracer.trExit(traceId, klass, methodName, rc);
		}				
	}

	static public void trExit(int traceId, Object klass, String methodName,
					String message) {
		if (_fTracer != null) {
			_fTracer.trExit(traceId, klass, methodName, message);
		}				
	}

	public boolean trStart(int traceId, Object klass, String methodName,
					String message) {
		boolean active = false;
		_traceBuffer = null;
        return active;
	}

	/**
	 * Text is added only while a buffer exists; otherwise it is dropped.
	 */
	public void trAppend(String message) {
		if (_traceBuffer != null) {
			_traceBuffer.append(message);
		}
	}
        
    /**
     * Sends the buffered text as one trPrintf line, so it reaches the file only if a tracer is
     * set.
     */
    public void trEnd() {
    	if (_traceBuffer != null)
    		trPrintf(_traceId, _obj, _method, _traceBuffer.toString());
    }

}
