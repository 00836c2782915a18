package com.draleto.heapdetective.client;

import com.draleto.heapdetective.client.xml.AgentResponseParser;
import com.draleto.heapdetective.ui.AgentProgressMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Manages the connection to a heap-detective agent, and provides methods for
 * sending command and receiving response data.
 *
 */
public class AgentConnection extends Socket {

	protected String host;
	protected int port;
	
	protected PrintWriter out;
	protected BufferedReader in; 

	protected AgentResponseParser respParser;

	/**
	 * Create an agent communications instance and connect to a host:port.
	 *
	 * @param agentHost
	 * @param agentPort
	 *
	 * @throws UnknownHostException
	 * @throws IOException
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 */
	public AgentConnection(String agentHost, int agentPort)
	throws UnknownHostException, IOException,
		   ParserConfigurationException, SAXException {

		// The socket connects inside the superclass constructor, so an unreachable host fails here
		// before any stream is opened.
		super(agentHost, agentPort);

		host = agentHost;
		port = agentPort;
		
		// Autoflush is on, so each println reaches the agent at once; without it the command could
		// sit in the buffer while readResponse blocks.
		out = new PrintWriter(this.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(this.getInputStream()));

		respParser = new AgentResponseParser();
	}

	/**
	 * Generate a command string (from the given enum command(s))
	 * in XML such that it contains one cmd tag per command:
	 *
	 * <aphd-cmd tag="123"><cmd name="name1"/><cmd name="name2"/></aphd-cmd>
	 *
	 */
	protected String buildCommandString(long cmdTag, AgentCommandType... commands) {
		// The enum name is written, not the display name, so no XML escaping is needed. Example:
		// tag 123 with RUNTIME and SNAPSHOT gives <aphd-cmd tag="123"><cmd name="RUNTIME"/><cmd
		// name="SNAPSHOT"/></aphd-cmd>. With no commands, only the open and close tags are
		// written.
		StringBuilder cmdBuf = new StringBuilder();

		// Start the command
		cmdBuf.append("<").append(AgentResponseParser.XML_ELMT_COMMAND_START).
		append(" ").append(AgentResponseParser.XML_ATTR_TAG).append("=\"").append(cmdTag).append("\">");

		for (AgentCommandType command : commands) {
			cmdBuf.append("<").append(AgentResponseParser.XML_ELMT_COMMAND).
			append(" ").append(AgentResponseParser.XML_ATTR_NAME).append("=\"").append(command).append("\"/>");			
		}

		// Finish the command string
		cmdBuf.append("</").append(AgentResponseParser.XML_ELMT_COMMAND_START).append(">");

		// Return the command string
		return cmdBuf.toString();
	}

	/**
	 * Issue a command to an agent, parsing the agent's response
	 * into the supplied agent response object.
	 * 
	 * @param command: AgentCommandType enum value
	 * @param progressMon: shows the progress and tells of a cancel; may be null
	 * @return
	 * @throws IOException 
	 * @throws SAXException 
	 */
	public AgentResponse issueCommand(AgentResponse response, AgentCommandType command, AgentProgressMonitor progressMon)
	throws IOException, SAXException {
		// Process command string
		long cmdTag = System.currentTimeMillis();
		String cmdStr = buildCommandString(cmdTag, command);
		this.respParser.reset();
		this.respParser.setCmdTag(cmdTag);
		sendCommand(cmdStr);

		// Read the agent's response, parsing it as it comes in
		try {
			do {
				// One line is one response chunk, and every chunk goes into the same response object.
				// The do-while always reads at least one line even though last starts true; the loop
				// stops only when a parsed chunk leaves last set.
				String responseStr = readResponse();
				this.respParser.parse(response, responseStr, progressMon);
			} while (!response.isLast());
		} catch (SAXException e) {
			// A cancel stops the agent sending the rest of the response.
			if (e.getCause() instanceof CancellationException) {
				sendAbort();
			}
			throw e;
		}
		
		return response;
	}

	/**
	 * Issue a command to an agent, parsing the agent's response
	 * into a new agent response object.
	 * 
	 * @param command: AgentCommandType enum value
	 * @return
	 * @throws IOException 
	 * @throws SAXException 
	 */
	public AgentResponse issueCommand(AgentCommandType command)
	throws IOException, SAXException {
		return issueCommand(new AgentResponse(), command, null);
	}

	/**
	 * Send a command XML string to an agent.
	 */
	protected void sendCommand(String cmdXml) throws IOException {
		// One command per line, because the agent side is read line by line.
		out.println(cmdXml);
	}

	/**
	 * Send an "ABORT" message to an agent.
	 */
	protected void sendAbort() throws IOException {
		sendCommand(AgentResponseParser.XML_COMMAND_ABORT);
	}

	/**
	 * Read one response from the agent.
	 */
	protected String readResponse() throws IOException {
		// readLine returns null once the agent closes the stream.
		return in.readLine();
	}

	/**
	 * Close resources associated with this instance.
	 * @throws IOException 
	 */
	@Override
	public synchronized void close() throws IOException {
		super.close();
	}
	
	/**
	 * Provide a parseable way to see the host:port configuration that this
	 * connection object is using.
	 * 
	 * @return host:port
	 */
	@Override
	public String toString() {
		// Uses the values given at construction, not the resolved address.
		return host + ":" + port;
	}
}
