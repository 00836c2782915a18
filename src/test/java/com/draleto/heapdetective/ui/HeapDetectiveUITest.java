/*
 * Drives the HeapDetectiveUI window against a FakeAgent on a local port. Each test starts with a
 * fresh window already connected to that agent. It picks a command in the chooser, clicks Run,
 * waits until the Run button is enabled again, and then checks tables, trees and recorded messages
 * on the event thread. Every Swing access goes through invokeAndWait, and waiting polls a
 * condition instead of sleeping a fixed time. showMessage is overridden, so texts collect in a
 * list for the assertions rather than being shown.
 */
package com.draleto.heapdetective.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.draleto.heapdetective.client.AgentCommandType;
import com.draleto.heapdetective.client.FakeAgent;
import com.draleto.heapdetective.jvm.JvmClassInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the window, on the event thread, against a FakeAgent; needs a display (Xvfb).
 */
public class HeapDetectiveUITest {
	FakeAgent agent;
	HeapDetectiveUI window;
	/**
	 * Synchronized because showMessage adds from the event thread while the assertions read from
	 * the test thread.
	 */
	final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Canned RUNTIME and SNAPSHOT answers are registered before the window connects, so every test
	 * can run those two commands as they are. A test that needs another command or answer puts it
	 * into the map before running it.
	 */
	@BeforeEach
	public void openWindow() throws Exception {
		agent = new FakeAgent();
		// last value="1" marks the final line of a response, so this RUNTIME answer is one
		// complete line.
		agent.answers.put("RUNTIME", List.of("<aphd-resp tag=\"$TAG\">" + FakeAgent.RUNTIME + "<last value=\"1\"/></aphd-resp>"));
		// The same 123 reappears as the object tree's child count after a snapshot, and a huge
		// value such as 2000000000 makes the window ask a question before loading.
		agent.answers.put("SNAPSHOT", FakeAgent.snapshotLines(123));
		onEdt(() -> {
			// Overriding showMessage records each text instead of displaying it, which lets tests
			// run unattended and compare exact message lists.
			window = new HeapDetectiveUI() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void showMessage(String message) {
					messages.add(message);
				}
			};
			window.setVisible(true);
			// Only the port is set here; the host field keeps its default, which the connect test
			// later replaces with 127.0.0.1.
			window.portField.setText(String.valueOf(agent.getPort()));
			window.connectButton.doClick();
		});
	}

	@AfterEach
	public void closeWindow() throws Exception {
		onEdt(() -> {
			window.disconnect();
			window.dispose();
		});
		agent.close();
	}

	/**
	 * invokeAndWait blocks until run finishes and rethrows anything run throws, wrapped in
	 * InvocationTargetException, so a failed assertion inside still fails the test.
	 */
	static void onEdt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	/**
	 * Polls at most 200 times: the first check runs at once, then one every 50 ms, giving up after
	 * about 199 × 50 ms ≈ 10 s. The condition is read on the event thread; the one-element array
	 * carries its result out of the lambda, which can't assign a local.
	 */
	static void await(BooleanSupplier condition) throws Exception {
		boolean[] met = new boolean[1];
		for (int i = 0; i < 200 && !met[0]; i++) {
			Thread.sleep(i == 0 ? 0 : 50);
			onEdt(() -> met[0] = condition.getAsBoolean());
		}
		assertTrue(met[0], "timed out");
	}

	/**
	 * Selects by ordinal, so this relies on the chooser listing the commands in AgentCommandType's
	 * declaration order; it does not wait for the command to end.
	 */
	void start(AgentCommandType command) throws Exception {
		onEdt(() -> {
			window.commandChooser.setSelectedIndex(command.ordinal());
			window.runButton.doClick();
		});
	}

	/**
	 * The Run button coming back enabled is taken as the end of the command, so its results and
	 * messages can be checked afterwards.
	 */
	void run(AgentCommandType command) throws Exception {
		start(command);
		await(() -> window.runButton.isEnabled());
	}

	/** Clicks the answer of the handler's question once it is shown. */
	void answer(String choice) throws Exception {
		await(() -> findButton(choice) != null);
		onEdt(() -> findButton(choice).doClick());
	}

	/**
	 * Looks only in JDialogs that are showing, depth first through their content panes. It returns
	 * null when no such button exists, which answer's await turns into polling until the question
	 * appears.
	 */
	static JButton findButton(String text) {
		for (Window dialog : Window.getWindows()) {
			JButton button = (dialog instanceof JDialog && dialog.isShowing()) ? findButton(((JDialog) dialog).getContentPane(), text) : null;
			if (button != null) return button;
		}
		return null;
	}

	static JButton findButton(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof JButton && text.equals(((JButton) component).getText())) return (JButton) component;
			JButton button = (component instanceof Container) ? findButton((Container) component, text) : null;
			if (button != null) return button;
		}
		return null;
	}

	/**
	 * A MOUSE_CLICKED with click count 2 at (5, 5), dispatched straight to the component, so no
	 * real mouse input is needed.
	 */
	static void doubleClick(JComponent component) {
		component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
	}

	TreeNode treeRoot() {
		return (TreeNode) window.objectModel.getRoot();
	}

	@Test
	public void connectReportsBadPortRefusedAndUnknownHostThenConnects() throws Exception {
		int closedPort;
		// Binding port 0 takes a free port; closing the socket leaves nothing listening there, so
		// a connect to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Every connect attempt has failed or succeeded by the time doClick returns, as the
		// assertNull and assertNotNull checks right after the clicks show.
		onEdt(() -> {
			assertNotNull(window.connection);
			window.disconnectButton.doClick();
			assertNull(window.connection);

			window.portField.setText("port");
			window.connectButton.doClick();
			window.portField.setText(String.valueOf(closedPort));
			window.connectButton.doClick();
			window.hostField.setText("no.such.host.invalid");
			window.connectButton.doClick();
			assertNull(window.connection);

			window.hostField.setText("127.0.0.1");
			window.portField.setText(String.valueOf(agent.getPort()));
			window.connectButton.doClick();
			assertNotNull(window.connection);
		});
		// Three failures give three messages; the final, successful connect adds none.
		assertEquals(3, messages.size());
		assertTrue(messages.get(0).contains("not a number"));
		assertTrue(messages.get(1).contains("Connection refused"));
		assertTrue(messages.get(2).contains("no.such.host.invalid"));
	}

	@Test
	public void commandsReportFailedStatusAndMissingConnection() throws Exception {
		// The error can sit inside the cmd element or, as for SYSTEM_PROPS, directly in the
		// response. Both come out as '<command title> failed: <error msg>'.
		agent.answers.put("PERFORM_GC", List.of("<aphd-resp tag=\"$TAG\"><cmd name=\"PERFORM_GC\"><status value=\"0\"/>"
				+ "<error msg=\"GC refused\"/></cmd><last value=\"1\"/></aphd-resp>"));
		agent.answers.put("SYSTEM_PROPS", List.of("<aphd-resp tag=\"$TAG\"><status value=\"0\"/><error msg=\"Agent busy\"/><last value=\"1\"/></aphd-resp>"));
		run(AgentCommandType.PERFORM_GC);
		run(AgentCommandType.SYSTEM_PROPS);
		// Without a connection, running RUNTIME still re-enables Run and reports only 'Not
		// connected to an agent.'
		onEdt(() -> window.disconnect());
		run(AgentCommandType.RUNTIME);

		assertEquals(List.of("Perform Garbage Collection failed: GC refused", "System Properties failed: Agent busy",
				"Not connected to an agent."), messages);
	}

	@Test
	public void runtimeSummaryFillsTheTable() throws Exception {
		run(AgentCommandType.RUNTIME);
		onEdt(() -> {
			assertEquals(7, window.runtimeModel.getRowCount());
			// Row 0 holds the runtime time as a Date and row 1 keeps a number. Row 3 is formatted
			// with valFmt, so the expectation is formatted the same way instead of fixing the
			// separators.
			assertEquals(new java.util.Date(1700000000000L), window.runtimeModel.getValueAt(0, 1));
			assertEquals(4, window.runtimeModel.getValueAt(1, 1));
			assertEquals("Maximum Heap Size (bytes)", window.runtimeModel.getValueAt(3, 0));
			assertEquals(window.valFmt.format(8000), window.runtimeModel.getValueAt(3, 1));
		});
	}

	@Test
	public void systemPropertiesFillTheTable() throws Exception {
		agent.answers.put("SYSTEM_PROPS", List.of("<aphd-resp tag=\"$TAG\"><cmd name=\"SYSTEM_PROPS\"><prop name=\"os.name\" value=\"Linux\"/>"
				+ "<prop name=\"line.separator\" value=\"&#10;\"/></cmd><last value=\"1\"/></aphd-resp>"));
		run(AgentCommandType.SYSTEM_PROPS);
		onEdt(() -> {
			assertEquals(2, window.propsModel.getRowCount());
			// line.separator comes first although os.name came first in the response, so rows are
			// ordered by name; the &#10; reference arrives as a real newline.
			assertEquals("line.separator", window.propsModel.getValueAt(0, 0));
			assertEquals("\n", window.propsModel.getValueAt(0, 1));
			assertEquals("Linux", window.propsModel.getValueAt(1, 1));
		});
	}

	@Test
	public void garbageCollectionSaysItWasDone() throws Exception {
		agent.answers.put("PERFORM_GC", List.of("<aphd-resp tag=\"$TAG\"><cmd name=\"PERFORM_GC\"><status value=\"1\"/></cmd><last value=\"1\"/></aphd-resp>"));
		run(AgentCommandType.PERFORM_GC);
		assertEquals(List.of("Garbage collection performed."), messages);
	}

	@Test
	public void snapshotFillsClassTableAndClassFilter() throws Exception {
		run(AgentCommandType.SNAPSHOT);
		onEdt(() -> {
			// Row 7, right after the seven RUNTIME rows, is the snapshot duration.
			assertEquals("ss-dur", window.runtimeModel.getValueAt(7, 0));
			assertEquals(5, window.classTable.getRowCount());
			assertEquals("java.lang.String", window.classTable.getValueAt(0, 0));
			// prepareRenderer returns the component as drawn, so this checks the renderer's 'count
			// (percent)' text and not the model value.
			JLabel count = (JLabel) window.classTable.prepareRenderer(window.classTable.getCellRenderer(0, 1), 0, 1);
			assertEquals("120 (97.56%)", count.getText());
			// Six entries for five classes: one more than the class count.
			assertEquals(6, window.classFilter.getItemCount());

			window.classFilter.setSelectedItem("com\\.example\\..*");
			assertEquals(2, window.classTable.getRowCount());
			// The tree root's label counts the objects that the filter left: 2 here.
			assertEquals("Heap Objects (2)", ((javax.swing.tree.DefaultMutableTreeNode) treeRoot()).getUserObject());

			window.classFilter.setSelectedItem("[bad");
			assertTrue(messages.get(0).startsWith("The class filter is not a valid pattern"));

			// An empty filter shows every class again, so row 1 is java.lang.Object[]. A
			// double-click on it puts its JvmClassInfo into the filter and narrows the table and
			// the tree to one entry each.
			window.classFilter.setSelectedItem("");
			window.classTable.setRowSelectionInterval(1, 1);
			doubleClick(window.classTable);
			JvmClassInfo picked = (JvmClassInfo) window.classFilter.getSelectedItem();
			assertEquals("java.lang.Object[]", picked.getName());
			assertEquals(1, window.classTable.getRowCount());
			assertEquals(1, treeRoot().getChildCount());
		});
	}

	@Test
	public void snapshotFillsObjectTreeDetailsAndReferrers() throws Exception {
		run(AgentCommandType.SNAPSHOT);
		onEdt(() -> {
			assertEquals(123, treeRoot().getChildCount());
			// The root-objects view cuts the 123 top-level nodes down to 3.
			window.viewChooser.setSelectedIndex(ObjectViewType.ROOT_OBJECTS.ordinal());
			assertEquals(3, treeRoot().getChildCount());

			// countField limits the top-objects view, so setting 1 leaves a single node, the
			// largest object.
			window.countField.setText("1");
			window.viewChooser.setSelectedIndex(ObjectViewType.TOP_OBJECTS_SHALLOW_SIZE.ordinal());
			assertEquals(1, treeRoot().getChildCount());
			TreePath arrayPath = new TreePath(new Object[] { treeRoot(), treeRoot().getChildAt(0) });
			window.objectTree.expandPath(arrayPath);
			TreeNode array = treeRoot().getChildAt(0);
			// Expanding the array gives twelve groups of ten indices, the last being [110-119],
			// while the details report an array length of 150.
			assertEquals(12, array.getChildCount());
			assertEquals("[110-119]", array.getChildAt(11).toString());

			window.objectTree.setSelectionPath(arrayPath);
			assertEquals("Array Length", window.detailsModel.getValueAt(1, 0));
			assertEquals("150", window.detailsModel.getValueAt(1, 1));
			TreeNode referrers = (TreeNode) window.referrersModel.getRoot();
			// The array's only referrer is the class com.example.App.
			assertEquals(1, referrers.getChildCount());
			assertEquals("com.example.App", referrers.getChildAt(0).toString());
		});
	}

	@Test
	public void objectTreeShowsAnArraysLastElementAndAnObjectThatNothingRefersTo() throws Exception {
		// Array 10 is reached from a static field of class 1, and object 11 is referred to by
		// object 13 through a field. Object 13 has class tag 9, which no class element declares,
		// and object 12 has no incoming reference.
		StringBuilder line = new StringBuilder("<aphd-resp tag=\"$TAG\">" + FakeAgent.RUNTIME + "<cmd name=\"SNAPSHOT\">"
				+ "<class clstag=\"1\" name=\"com.example.App\" sprclstag=\"0\" totalinst=\"2\" totalsize=\"32\" fields=\"0\"/>"
				+ "<class clstag=\"2\" name=\"java.lang.Object[]\" sprclstag=\"0\" totalinst=\"1\" totalsize=\"512\" fields=\"0\"/>"
				+ "<arrayobj clstag=\"2\" tag=\"10\" size=\"200\" len=\"101\"/><obj clstag=\"1\" tag=\"11\" size=\"10\"/>"
				+ "<obj clstag=\"1\" tag=\"12\" size=\"10\"/><obj clstag=\"9\" tag=\"13\" size=\"10\"/>"
				+ "<ref kind=\"8\" reftag=\"1\" tag=\"10\" index=\"0\" heaproot=\"1\"/><ref kind=\"2\" reftag=\"13\" tag=\"11\" index=\"0\"/>");
		// 101 element references from array 10 to object 11, at indices 0 to 100.
		for (int i = 0; i < 101; i++) {
			line.append("<ref kind=\"3\" reftag=\"10\" tag=\"11\" index=\"").append(i).append("\"/>");
		}
		agent.answers.put("SNAPSHOT", List.of(line.append("</cmd><last value=\"1\"/></aphd-resp>").toString()));
		run(AgentCommandType.SNAPSHOT);
		onEdt(() -> {
			// One top-level node per object: array 10 and objects 11, 12 and 13.
			assertEquals(4, treeRoot().getChildCount());
			window.objectTree.expandPath(new TreePath(new Object[] { treeRoot(), treeRoot().getChildAt(0) }));
			TreeNode array = treeRoot().getChildAt(0);
			// Indices 0 to 100 make ten full groups of ten plus an eleventh, [100-100], holding
			// only the last element.
			assertEquals(11, array.getChildCount());
			assertEquals("[100-100]", array.getChildAt(10).toString());

			// Child 2 is object 12, which nothing refers to, so the referrers tree is empty.
			window.objectTree.setSelectionPath(new TreePath(new Object[] { treeRoot(), treeRoot().getChildAt(2) }));
			assertEquals(0, ((TreeNode) window.referrersModel.getRoot()).getChildCount());

			// A referrer whose class is unknown
			window.objectTree.setSelectionPath(new TreePath(new Object[] { treeRoot(), treeRoot().getChildAt(1) }));
			// The lookup of class tag 9 finds no class, so the node's label is the text null.
			assertEquals("null", ((TreeNode) window.referrersModel.getRoot()).getChildAt(0).toString());
		});
	}

	@Test
	public void snapshotsFillTheHistory() throws Exception {
		run(AgentCommandType.SNAPSHOT);
		run(AgentCommandType.SNAPSHOT);
		onEdt(() -> {
			// Two snapshots give two history columns, one per snapshot. Rows are the fixed header
			// rows plus one per class: 5 here.
			assertEquals(2, window.historyTable.getColumnCount());
			assertEquals(HistoryTableModel.CLASS_START_ROW + 5, window.historyTable.getRowCount());
			assertEquals("Total Heap Size (bytes)", window.historyModel.getRowHeader(0));
			assertTrue(window.historyTable.getDefaultRenderer(ClassHistoryInfo.class) instanceof HistoryTableCellRenderer);

			window.sortChooser.setSelectedIndex(HistorySortOrder.CLASS_NAME.ordinal());
			window.valueTypeChooser.setSelectedIndex(HistoryValueType.INSTANCE_COUNT.ordinal());
			assertEquals(HistoryValueType.INSTANCE_COUNT, window.historyModel.getValueType());
			assertEquals("com.example.App", window.historyModel.getClassInfo(HistoryTableModel.CLASS_START_ROW).getName());

			// Setting the header's resizing column makes the width change count as a user resize.
			// After the third snapshot rebuilds the columns, column 1 must keep 222 as its
			// preferred width.
			window.historyTable.getTableHeader().setResizingColumn(window.historyTable.getColumnModel().getColumn(1));
			window.historyTable.getColumnModel().getColumn(1).setWidth(222);
			window.historyTable.getTableHeader().setResizingColumn(null);

			// A double-click on a class row of the history puts that class into the class filter.
			window.historyTable.setRowSelectionInterval(HistoryTableModel.CLASS_START_ROW + 1, HistoryTableModel.CLASS_START_ROW + 1);
			doubleClick(window.historyTable);
			assertEquals("com.example.Node", window.classFilter.getSelectedItem().toString());
		});
		run(AgentCommandType.SNAPSHOT);
		onEdt(() -> {
			assertEquals(3, window.historyTable.getColumnCount());
			assertEquals(222, window.historyTable.getColumnModel().getColumn(1).getPreferredWidth());
		});
	}

	@Test
	public void largeSnapshotAskedToSummarizeLeavesObjectsEmpty() throws Exception {
		// With 2000000000 objects the window asks before loading. Summarizing fills the class
		// table and one history column, leaves the object tree empty and reports nothing.
		agent.answers.put("SNAPSHOT", FakeAgent.snapshotLines(2000000000));
		start(AgentCommandType.SNAPSHOT);
		answer("Yes, But Just Summarize Usage");
		await(() -> window.runButton.isEnabled());
		onEdt(() -> {
			assertEquals(5, window.classTable.getRowCount());
			assertEquals(1, window.historyTable.getColumnCount());
			assertEquals(0, treeRoot().getChildCount());
		});
		assertEquals(List.of(), messages);
	}

	@Test
	public void cancelReportsAndConnectsAgain() throws Exception {
		agent.answers.put("SNAPSHOT", FakeAgent.snapshotLines(2000000000));
		start(AgentCommandType.SNAPSHOT);
		// Declining sends <ABORT>, reports the cancel and connects again. A connections count of 2
		// covers the setup connection plus the new one, over which RUNTIME then works without
		// another message.
		answer("No, Cancel Snapshot");
		await(() -> window.runButton.isEnabled());
		assertEquals(List.of("Take JVM Snapshot cancelled."), messages);
		assertTrue(agent.awaitReceived("<ABORT>"));
		assertEquals(2, agent.connections);

		run(AgentCommandType.RUNTIME);
		onEdt(() -> assertEquals(7, window.runtimeModel.getRowCount()));
		assertEquals(1, messages.size());
	}
}
