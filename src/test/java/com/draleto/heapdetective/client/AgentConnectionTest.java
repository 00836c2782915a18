/*
 * Tests AgentConnection against a FakeAgent on this machine: a snapshot sent over three lines, a
 * response whose tag differs from the command's, and a cancel during a snapshot.
 */
package com.draleto.heapdetective.client;

import static org.junit.jupiter.api.Assertions.*;

import com.draleto.heapdetective.jvm.JvmArrayHeapObjectInfo;
import com.draleto.heapdetective.ui.AgentProgressMonitor;

import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

public class AgentConnectionTest {

	@Test
	public void snapshotOverSeveralLinesParsesIntoOneResultWithArrayElements() throws Exception {
		try (FakeAgent agent = new FakeAgent()) {
			agent.answers.put("SNAPSHOT", FakeAgent.snapshotLines(123));
			AgentConnection conn = new AgentConnection("127.0.0.1", agent.getPort());
			AgentResponse response = conn.issueCommand(AgentCommandType.SNAPSHOT);
			conn.close();

			// One result for the RUNTIME part and one for the SNAPSHOT part of the first line.
			assertEquals(2, response.resultCount());
			AgentSnapshotResult snapshot = (AgentSnapshotResult) response.getResult(AgentCommandType.SNAPSHOT);
			assertEquals(123, snapshot.getHeapObjects().size());
			// Tag 0x12 is the Object[150]; its element i refers to the String with tag 0x13 + i.
			JvmArrayHeapObjectInfo array = (JvmArrayHeapObjectInfo) snapshot.getHeapObject(0x12);
			assertEquals(0x13 + 7, array.getElement(7).getReferee().getTag());
			// Only 120 elements were sent, indices 0 to 119, so index 120 is empty.
			assertNull(array.getElement(120));
			assertEquals(119, array.getMaxFilledIndex());
			assertEquals(3, snapshot.getHeapRoots().size());
		}
	}

	@Test
	public void responseWithAnotherTagIsRefused() throws Exception {
		try (FakeAgent agent = new FakeAgent()) {
			// A fixed tag "1" instead of "$TAG", so the reply does not carry the command's own
			// tag.
			agent.answers.put("RUNTIME", List.of("<aphd-resp tag=\"1\">" + FakeAgent.RUNTIME + "</aphd-resp>"));
			AgentConnection conn = new AgentConnection("127.0.0.1", agent.getPort());
			assertThrows(ResponseTagMismatchException.class, () -> conn.issueCommand(AgentCommandType.RUNTIME));
			conn.close();
		}
	}

	@Test
	public void cancelEndsTheCommandAndAbortsTheAgent() throws Exception {
		try (FakeAgent agent = new FakeAgent()) {
			agent.answers.put("SNAPSHOT", FakeAgent.snapshotLines(123));
			AgentConnection conn = new AgentConnection("127.0.0.1", agent.getPort());
			// Reports a cancel from the first progress check onward.
			AgentProgressMonitor cancelled = new AgentProgressMonitor(null, "test") {
				@Override
				public boolean isUserCancelled() {
					return true;
				}
			};
			SAXException e = assertThrows(SAXException.class,
					() -> conn.issueCommand(new AgentResponse(), AgentCommandType.SNAPSHOT, cancelled));
			// The cancel reaches the caller as a SAXException caused by a CancellationException,
			// which is what HeapDetectiveUI checks for.
			assertInstanceOf(CancellationException.class, e.getCause());
			// The cancelled client sends an "<ABORT>" line to the agent.
			assertTrue(agent.awaitReceived("<ABORT>"));
			conn.close();
		}
	}
}
