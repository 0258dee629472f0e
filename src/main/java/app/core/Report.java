/*
 * Pairs an event name with named values so a listener can log or forward them; each Param value is
 * an Object, so numbers arrive boxed.
 */
package app.core;

import java.util.List;

/**
 * One reported event: its name and its params, in the order they were added.
 */
public class Report {
	
	public final String name;
	
	public final List<Param> params;
	
	public Report(final String name, final List<Param> params) {
		this.name = name;
		this.params = params;
	}
	
	public static class Param {
		
		public final String name;
		
		public final Object value;
		
		public Param(final String name, final Object value) {
			this.name = name;
			this.value = value;
		}
	}
}
