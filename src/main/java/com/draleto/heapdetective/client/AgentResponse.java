package com.draleto.heapdetective.client;

import java.util.ArrayList;

/**
 * Encapsulates the response data from an agent that comes about after issuing an
 * enumerated command.
 *
 */
public class AgentResponse {

	/**
	 * Starts true, so a chunk that never sets it ends the read loop in issueCommand after one
	 * line.
	 */
	protected boolean last = true;		// True if last response in the set from the agent
	
	/**
	 * 1 means success and 0 means failure; resetStatus restores 1.
	 */
	protected int status = 1;			// Just a boolean indicating success - use 0 as fail
	protected String errorMsg = null;	// A possible error message string

	protected ArrayList<AgentResult> results;
	
	/**
	 * Constructor
	 */
	public AgentResponse() {
		// Presized to one slot per command type, since setResult keeps at most one result per
		// command.
		results = new ArrayList<AgentResult>(AgentCommandType.getDisplayNames().length);
	}
	
	/**
	 * Reset status to success and clear the error message.
	 */
	public void resetStatus() {
		status = 1;
		errorMsg = null;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the errorMsg
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * @param errorMsg the errorMsg to set
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	// - - - - - - - - - - - - - - - - - - - - - - - 
	// Add, set, fetch and delete individual results
	// - - - - - - - - - - - - - - - - - - - - - - - 
	
	/**
	 * Clear all results.
	 */
	public void clearResults() {
		results.clear();
	}
	
	/**
	 * Total results available.
	 */
	public int resultCount() {
		return results.size();
	}

	/**
	 * Add a result for a command.
	 * 
	 * @param result
	 */
	public void addResult(AgentResult result) {
		results.add(result);
	}

	/**
	 * Set a result, replacing any pre-existing result of the same
	 * command.
	 * 
	 * @param result
	 */
	public void setResult(AgentResult result) {
		// A null result is ignored rather than stored.
		if (result == null) return;
		
		for (int r = 0; r < results.size(); r++) {
			// Commands are matched by enum identity. Only the first match is replaced, so
			// duplicates added through addResult stay.
			if (results.get(r).getCommand() == result.getCommand()) {
				results.set(r, result);
				return;
			}
		}
		addResult(result);
	}
	
	/**
	 * Find the first result associated with the posted command.
	 * 
	 * @param command
	 * @return
	 */
	public AgentResult getResult(AgentCommandType command) {
		AgentResult result;

		for (int r = 0; r < results.size(); r++) {
			result = results.get(r);
			if (result.getCommand() == command)
				return result;
		}

		return null;
	}

	/**
	 * Remove the first result associated with the posted command.
	 * 
	 * @param command
	 * @return
	 */
	public AgentResult removeResult(AgentCommandType command) {
		AgentResult result, res = null;

		for (int r = 0; r < results.size(); r++) {
			result = results.get(r);
			if (result.getCommand() == command) {
				// Removing inside the loop is safe only because of the break that follows.
				results.remove(r);
				res = result;
				break;
			}
		}

		return res;
	}

	/**
	 *	Allow direct access to results in the list.
	 *
	 * @param index
	 * @return
	 */
	public AgentResult getResult(int index) {
		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index >= this.resultCount())
			return null;
		
		return results.get(index);
	}	
}
