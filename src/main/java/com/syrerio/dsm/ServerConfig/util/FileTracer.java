/*
 * Appends timestamped trace lines to one file for debugging. The constructor closes any writer
 * left open by an earlier instance and picks the path, and init then opens the file and switches
 * every component on. Each tr method builds a "class.method(): ..." line and hands it to Output,
 * which writes nothing until a writer is open. These methods do not consult traceId or the
 * component flags.
 */
package com.syrerio.dsm.ServerConfig.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes trace output to a file for debugging.
 *
 */
public class FileTracer {

	/**
	 * The writer and file name are static, so a new FileTracer closes and replaces the ones set by
	 * any earlier instance.
	 */
	private static PrintWriter _writer = null;
	private static String _fileName  = null;

	/**
	 * One flag per entry of Trace.TRACE_CLASSES, indexed by trace id.
	 */
	private boolean[]          _componentActive;		
	
	/**
	 * All components stay inactive until init() succeeds. With no file name the trace goes to the
	 * temp directory.
	 */
	public FileTracer(String fileName) {
		_componentActive = new boolean[Trace.TRACE_CLASSES.length];
		for (int i = 0; i < Trace.TRACE_CLASSES.length; i++)
		    _componentActive[i] = false;
		if (_writer != null) _writer.close();
		_writer = null;
		if (fileName == null) 
			_fileName = new File(System.getProperty("java.io.tmpdir"), "tsmtrace.txt").getPath();
		else
			_fileName = fileName;
	}

	// Trace initialization	 	 	 	 	 
	public void init() {
		try {
			// Passing true opens the file in append mode, so lines from earlier runs are kept.
			// _writer is assigned only if FileWriter succeeds, so a failure leaves it null and
			// makes every later Output call do nothing.
			_writer = new PrintWriter(new FileWriter(_fileName,true));
			System.out.println("TRACE FILE: "+_fileName);
			Output("-- Tracing has started --",null);
			// Flags are switched on only after the file is open and the start line is written. If
			// opening fails, they stay false.
			for (int i = 0; i < Trace.TRACE_CLASSES.length; i++)
			    _componentActive[i] = true;
		} catch (Exception e) {
			System.out.println("ERROR: Unable to open trace file - " + _fileName);
			e.printStackTrace(System.out);
		}
	}

	public boolean isEntryExitActive(int traceId) {
		boolean result = false;
		// Returns false while no file is open, or for an id outside the array, such as -1, or 1
		// when only one class exists.
		if (_writer == null) return result;
		if (traceId >= 0 && traceId < Trace.TRACE_CLASSES.length)
			result = _componentActive[traceId];
		return result;
	}	

	/**
	 * Uses the same test as isEntryExitActive, so entry/exit, FFDC and general tracing share one
	 * flag per component.
	 */
	public boolean isFFDCActive(int traceId) {
		boolean result = false;
		if (_writer == null) return result;
		if (traceId >= 0 && traceId < Trace.TRACE_CLASSES.length)
			result = _componentActive[traceId];
		return result;
	}	

	public boolean isTraceActive(int traceId) {
		boolean result = false;
		if (_writer == null) return result;
		if (traceId >= 0 && traceId < Trace.TRACE_CLASSES.length)
			result = _componentActive[traceId];
		return result;
	}	

	public void trFFDC(int traceId, Object klass, String methodName,
				String message) {
		String msg = GetClassName(klass) + "." + methodName + "(): FFDC - " + message;
		Output(msg,null);		
	}

	public void trFFDC(int traceId, Object klass, String methodName,
				Throwable exception) {
		String msg = GetClassName(klass) + "." + methodName + "(): FFDC";
		Output(msg,exception);		
	}

	public void trEntry(int traceId, Object klass, String methodName) {
		String msg = GetClassName(klass) + "." + methodName + "(): enter";
		Output(msg,null);
	}	 

	public void trEntry(int traceId, Object klass, String methodName,
					String message) {
		String msg = GetClassName(klass) + "." + methodName + "(): enter, " + message;
		Output(msg,null);		
	}	 

	public void trPrintf(int traceId, Object klass, String methodName,
					 String message) {
		String msg = GetClassName(klass) + "." + methodName + "(): " + message;
		Output(msg,null);		
	}	 

	public void trExit(int traceId, Object klass, String methodName){
		String msg = GetClassName(klass) + "." + methodName + "(): exit";
		Output(msg,null);		
	}	 

	public void trExit(int traceId, Object klass, String methodName, int rc){
		String msg = GetClassName(klass) + "." + methodName + "(): exit, rc=" + rc;
		Output(msg,null);		
	}	 

	public void trExit(int traceId, Object klass, String methodName,
				String message){
		String msg = GetClassName(klass) + "." + methodName + "(): exit, " + message;
		Output(msg,null);		
	}	 

	// Returns the string itself, the object's full class name, or "NULL"
	private String GetClassName(Object klass) {
		String name;
		if (klass == null)
			name = "NULL";
		else if (klass instanceof String)
			name = klass.toString();
		else
			name = klass.getClass().getName();
		return name;
	}

	/**
	 * Static because it uses the shared writer. Each message is prefixed with Date.toString(), and
	 * any stack trace follows on later lines. Flushing after every message keeps the file current
	 * if the process ends abruptly. Write errors are ignored.
	 */
	private static void Output(String message, Throwable exc) {
		if (_writer == null)
			return;
		String msg = new Date() + " " + message;
		try {
			_writer.println(msg);
			if (exc != null) 
				exc.printStackTrace(_writer);
			_writer.flush();
		} catch (Exception e) {
		}
	}
}
