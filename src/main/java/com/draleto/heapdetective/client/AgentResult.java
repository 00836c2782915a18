package com.draleto.heapdetective.client;

/**
 * The result of one command in an agent response. Status and error message mean what they
 * mean on AgentResponse: 1 is success, 0 is failure.
 *
 */
public class AgentResult {

	protected AgentCommandType command;
	protected int status = 1;
	protected String errorMsg = null;

	/**
	 * Constructor
	 */
	public AgentResult(AgentCommandType command) {
		this.command = command;
	}

	public AgentCommandType getCommand() {
		return command;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
