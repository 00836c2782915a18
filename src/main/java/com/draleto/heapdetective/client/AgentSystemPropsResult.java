/*
 * Keeps the system properties of a SYSTEM_PROPS response in a TreeMap, so listAll returns them
 * sorted by name; adding an existing name replaces its value, and get returns null for an unknown
 * one.
 */
package com.draleto.heapdetective.client;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Wraps system properties fetched from an agent.
 *
 */
public class AgentSystemPropsResult extends AgentResult {

	protected TreeMap<String, String> props;

	/**
	 * Constructor
	 */
	public AgentSystemPropsResult() {
		super(AgentCommandType.SYSTEM_PROPS);
		props = new TreeMap<String, String>();
	}
	
	public void add(String prop, String value) {
		this.props.put(prop, value);
	}
	
	public String get(String prop) {
		return this.props.get(prop);
	}
	
	public Set<Map.Entry<String, String>> listAll() {
		return this.props.entrySet();
	}
}
