/*
 * Checks how HistoryTableModel turns saved snapshots into change columns. Each snapshot is made by
 * parsing a hand-built agent response through AgentResponseParser. The cases cover growth,
 * shrinking, a class that starts at zero, a class absent before, and an unchanged zero class. The
 * last test confirms that a missing or empty history gives no columns while the class rows remain.
 */
package com.draleto.heapdetective.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.draleto.heapdetective.client.AgentCommandType;
import com.draleto.heapdetective.client.AgentResponse;
import com.draleto.heapdetective.client.AgentSnapshotResult;
import com.draleto.heapdetective.client.FakeAgent;
import com.draleto.heapdetective.client.xml.AgentResponseParser;
import com.draleto.heapdetective.jvm.JvmClassInfo;

import java.util.ArrayList;
import java.util.Vector;

import org.junit.jupiter.api.Test;

public class HistoryTableModelTest {

	/** A response with a RUNTIME result and a snapshot of classes A, B and C. */
	static AgentResponse snapshot(String... classTotals) throws Exception {
		StringBuilder xml = new StringBuilder("<aphd-resp tag=\"0\">" + FakeAgent.RUNTIME + "<cmd name=\"SNAPSHOT\">");
		// Arguments come in triples of name, totalsize and totalinst, so their count must be a
		// multiple of three. Class tags are hex of i + 1: 1, 4, 7, a.
		for (int i = 0; i < classTotals.length; i += 3) {
			xml.append(String.format("<class clstag=\"%x\" name=\"%s\" totalsize=\"%s\" totalinst=\"%s\"/>",
					i + 1, classTotals[i], classTotals[i + 1], classTotals[i + 2]));
		}
		AgentResponse response = new AgentResponse();
		new AgentResponseParser().parse(response, xml.append("</cmd></aphd-resp>").toString(), null);
		return response;
	}

	@Test
	public void changesAgainstPriorSnapshot() throws Exception {
		ArrayList<SavedSnapshot> saved = new ArrayList<SavedSnapshot>();
		// Prior snapshot: A at size 100 and 10 instances; B and Z at zero; C absent.
		saved.add(new SavedSnapshot(snapshot("A", "100", "10", "B", "0", "0", "Z", "0", "0")));
		AgentResponse current = snapshot("A", "150", "5", "B", "40", "2", "C", "30", "3", "Z", "0", "0");
		saved.add(new SavedSnapshot(current));
		Vector<JvmClassInfo> classes = new Vector<JvmClassInfo>(((AgentSnapshotResult) current.getResult(AgentCommandType.SNAPSHOT)).getClasses());

		HistoryTableModel model = new HistoryTableModel();
		model.setResults(saved, current, classes);

		// Two saved snapshots give two columns, and column 1 compares the current snapshot with
		// the prior one.
		assertEquals(2, model.getColumnCount());
		int row = model.getClassBaseRow();
		assertEquals("A", model.getClassInfo(row).getName());
		assertEquals("B", model.getClassInfo(row + 1).getName());
		assertEquals("C", model.getClassInfo(row + 2).getName());

		// A went from 100 to 150 bytes, so +50 is +50%. Instances went from 10 to 5, so −5 is
		// −50%.
		ClassHistoryInfo a = (ClassHistoryInfo) model.getValueAt(row, 1);
		assertEquals(50, a.getSizeChange());
		assertEquals(50f, a.getSizePctChange(), 0.001f);
		assertEquals(-5, a.getInstanceChange());
		assertEquals(-50f, a.getInstancePctChange(), 0.001f);

		ClassHistoryInfo b = (ClassHistoryInfo) model.getValueAt(row + 1, 1);
		assertEquals(40, b.getSizeChange());
		// B's prior size and count were 0, so the float division gives infinity; C, absent before,
		// also shows infinite change.
		assertTrue(Float.isInfinite(b.getSizePctChange()));
		assertTrue(Float.isInfinite(b.getInstancePctChange()));

		ClassHistoryInfo c = (ClassHistoryInfo) model.getValueAt(row + 2, 1);
		assertEquals(30, c.getSizeChange());
		assertEquals(3, c.getInstanceChange());
		assertTrue(Float.isInfinite(c.getSizePctChange()));

		ClassHistoryInfo z = (ClassHistoryInfo) model.getValueAt(row + 3, 1);
		assertEquals(0, z.getSizeChange());
		// Z stayed at 0, and 0/0 in float is NaN.
		assertTrue(Float.isNaN(z.getSizePctChange()));
	}

	@Test
	public void noSavedSnapshotGivesNoColumns() throws Exception {
		AgentResponse current = snapshot("B", "40", "2", "A", "150", "5");
		Vector<JvmClassInfo> classes = new Vector<JvmClassInfo>(((AgentSnapshotResult) current.getResult(AgentCommandType.SNAPSHOT)).getClasses());

		HistoryTableModel model = new HistoryTableModel();
		// Both a null list and an empty one give no columns, but the two classes still get rows
		// after the header rows.
		model.setResults(null, current, classes);
		assertEquals(0, model.getColumnCount());
		model.setResults(new ArrayList<SavedSnapshot>(), current, classes);
		assertEquals(0, model.getColumnCount());
		assertEquals(HistoryTableModel.CLASS_START_ROW + 2, model.getRowCount());
	}
}
