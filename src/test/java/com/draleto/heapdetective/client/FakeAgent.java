/*
 * Plays the agent for client tests: a ServerSocket on a free port whose acceptor thread hands each
 * connection to its own thread. That thread records each line it reads and, if the line holds a
 * command tag and name with a registered answer, writes back the answer's lines with "$TAG"
 * replaced by the command's tag. Tests fill answers before connecting and read received or
 * awaitReceived afterwards; snapshotLines and RUNTIME supply ready-made XML.
 */
package com.draleto.heapdetective.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A ServerSocket on this machine that answers each command with the lines a test gives, "$TAG"
 * in them standing for the command's tag. It records every line it reads.
 */
public class FakeAgent implements AutoCloseable {
	/**
	 * Keyed by command name; synchronized because the test thread writes it while serving threads
	 * read it.
	 */
	public final Map<String, List<String>> answers = Collections.synchronizedMap(new HashMap<String, List<String>>());
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Incremented only on the acceptor thread, and volatile so a test thread sees the latest
	 * count.
	 */
	public volatile int connections;
	protected final ServerSocket server;
	/**
	 * Captures the decimal tag and the command name from the start of a request line.
	 */
	private static final Pattern COMMAND = Pattern.compile("tag=\"(\\d+)\"><cmd name=\"(\\w+)\"");

	public FakeAgent() throws IOException {
		// Port 0 lets the system pick a free port; getPort reports it.
		server = new ServerSocket(0);
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					// The loop ends when close() makes accept throw.
					Socket socket = server.accept();
					connections++;
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				// closed
			}
		});
		// A daemon thread does not keep the JVM alive after the tests.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			// Lines without a matching command, such as "<ABORT>", are only recorded; a known
			// command gets every line of its answer, each flushed by println.
			for (String line; (line = in.readLine()) != null;) {
				received.add(line);
				Matcher m = COMMAND.matcher(line);
				if (m.find() && answers.containsKey(m.group(2))) {
					for (String answer : answers.get(m.group(2))) {
						out.println(answer.replace("$TAG", m.group(1)));
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Waits up to five seconds for a line that the agent reads. */
	public boolean awaitReceived(String line) throws InterruptedException {
		// 100 checks 50 ms apart give the five seconds.
		for (int i = 0; i < 100 && !received.contains(line); i++) {
			Thread.sleep(50);
		}
		return received.contains(line);
	}

	@Override
	public void close() throws IOException {
		// Only the listening socket is closed; connections already accepted end when their client
		// closes.
		server.close();
	}

	/**
	 * A RUNTIME command element for a test to wrap in its own response.
	 */
	public static final String RUNTIME = "<cmd name=\"RUNTIME\"><prop name=\"rt-time\" value=\"1700000000000\"/>"
			+ "<prop name=\"cpus\" value=\"4\"/><prop name=\"total-heap\" value=\"2000\"/><prop name=\"max-heap\" value=\"8000\"/>"
			+ "<prop name=\"free-heap\" value=\"500\"/><prop name=\"total-classes\" value=\"5\"/><prop name=\"total-threads\" value=\"1\"/></cmd>";

	/**
	 * A snapshot over three lines: a class App whose static fields hold a Node (which holds
	 * another) and an Object[150] whose first 120 elements are Strings, one thread, and the
	 * references between them.
	 */
	public static List<String> snapshotLines(int totalObjs) {
		// Two Nodes, tags 0x10 and 0x11, and the Object[150] with tag 0x12.
		StringBuilder objs = new StringBuilder("<obj clstag=\"2\" tag=\"10\" size=\"18\"/><obj clstag=\"2\" tag=\"11\" size=\"18\"/>"
				+ "<arrayobj clstag=\"3\" tag=\"12\" size=\"268\" len=\"150\"/>");
		// Class App's fields at index 0 and 1 hold Node 0x10 and the array as heap roots, Node
		// 0x10 holds 0x11, and the thread 6 is the third root.
		StringBuilder refs = new StringBuilder("<ref kind=\"8\" reftag=\"1\" tag=\"10\" index=\"0\" heaproot=\"1\"/>"
				+ "<ref kind=\"8\" reftag=\"1\" tag=\"12\" index=\"1\" heaproot=\"1\"/><ref kind=\"2\" reftag=\"10\" tag=\"11\" index=\"0\"/>"
				+ "<ref kind=\"26\" tag=\"6\" clstag=\"5\" size=\"120\" heaproot=\"1\"/>");
		// 120 Strings with tags 0x13 to 0x8a, each the array's element at index i.
		for (int i = 0; i < 120; i++) {
			String tag = Long.toHexString(0x13 + i);
			objs.append("<obj clstag=\"4\" tag=\"").append(tag).append("\" size=\"20\"/>");
			refs.append("<ref kind=\"3\" reftag=\"12\" tag=\"").append(tag).append("\" index=\"").append(i).append("\"/>");
		}
		// Only the third line has last value "1". total-refs is 124: the 4 fixed refs plus 120
		// element refs; the test passes totalObjs 123, which is 3 + 120.
		return List.of(
				"<aphd-resp tag=\"$TAG\">" + RUNTIME + "<cmd name=\"SNAPSHOT\"><prop name=\"ss-time\" value=\"1700000000000\"/>"
				+ "<prop name=\"total-roots\" value=\"3\"/><prop name=\"total-objs\" value=\"" + totalObjs + "\"/>"
				+ "<prop name=\"total-refs\" value=\"124\"/><prop name=\"ss-dur\" value=\"7\"/>"
				+ "<class clstag=\"1\" name=\"com.example.App\" sprclstag=\"0\" totalinst=\"0\" totalsize=\"0\" fields=\"2\">"
				+ "<field defclass=\"com.example.App\" fldtag=\"a1\" name=\"head\" index=\"0\"/>"
				+ "<field defclass=\"com.example.App\" fldtag=\"a2\" name=\"cache\" index=\"1\"/></class>"
				+ "<class clstag=\"2\" name=\"com.example.Node\" sprclstag=\"0\" totalinst=\"2\" totalsize=\"48\" fields=\"1\">"
				+ "<field defclass=\"com.example.Node\" fldtag=\"a3\" name=\"next\" index=\"0\"/></class>"
				+ "<class clstag=\"3\" name=\"java.lang.Object[]\" sprclstag=\"0\" totalinst=\"1\" totalsize=\"616\" fields=\"0\"/>"
				+ "<class clstag=\"4\" name=\"java.lang.String\" sprclstag=\"0\" totalinst=\"120\" totalsize=\"3840\" fields=\"0\"/>"
				+ "<class clstag=\"5\" name=\"java.lang.Thread\" sprclstag=\"0\" totalinst=\"0\" totalsize=\"0\" fields=\"0\"/>"
				+ "<thread thrdtag=\"6\" name=\"main\" state=\"1\"/></cmd><last value=\"0\"/></aphd-resp>",
				"<aphd-resp tag=\"$TAG\"><cmd name=\"SNAPSHOT\">" + objs + "</cmd><last value=\"0\"/></aphd-resp>",
				"<aphd-resp tag=\"$TAG\"><cmd name=\"SNAPSHOT\">" + refs + "</cmd><last value=\"1\"/></aphd-resp>");
	}
}
