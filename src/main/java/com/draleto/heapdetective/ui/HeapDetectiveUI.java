/*
 * Swing window that connects to an agent by host and port, runs the command picked in the chooser
 * on a SwingWorker thread with a cancellable progress monitor, and shows the response in five
 * tabs. The fields connection, snapshot, classes and savedSnapshots are the state that the
 * handlers share; runCommand captures the connection it used, so a cancel can reconnect to that
 * same agent. A SNAPSHOT response fills the runtime table, rebuilds the class filter, runs
 * showClasses (which ends in showObjects) and appends a SavedSnapshot to the history. The class
 * filter, view chooser and count field redisplay the current snapshot without asking the agent
 * again, and a double click in the class or history table picks that class into the filter.
 */
package com.draleto.heapdetective.ui;

import com.draleto.heapdetective.client.AgentCommandType;
import com.draleto.heapdetective.client.AgentConnection;
import com.draleto.heapdetective.client.AgentResponse;
import com.draleto.heapdetective.client.AgentRuntimeResult;
import com.draleto.heapdetective.client.AgentSnapshotResult;
import com.draleto.heapdetective.client.AgentSystemPropsResult;
import com.draleto.heapdetective.jvm.JvmClassInfo;
import com.draleto.heapdetective.jvm.JvmHeapReferenceInfo;
import com.draleto.heapdetective.jvm.JvmObjectInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * The HeapDetectiveUI window: connects to an agent, issues its commands and shows their results.
 *
 */
public class HeapDetectiveUI extends JFrame {
	private static final long serialVersionUID = 4388215109583731840L;

	/**
	 * Used here only as the starting text of the port field.
	 */
	public static final int DEFAULT_PORT = 7007;

	protected JTextField hostField = new JTextField("127.0.0.1", 12);
	protected JTextField portField = new JTextField(String.valueOf(DEFAULT_PORT), 5);
	protected JButton connectButton = new JButton("Connect");
	protected JButton disconnectButton = new JButton("Disconnect");
	/**
	 * Filled in the constructor with one item per AgentCommandType value, in enum order;
	 * runCommand casts the selected item back to HeapUsageComboBoxItem.
	 */
	protected JComboBox<HeapUsageComboBoxItem> commandChooser = new JComboBox<HeapUsageComboBoxItem>();
	protected JButton runButton = new JButton("Run");

	protected DefaultTableModel runtimeModel = new DefaultTableModel(new Object[] { "Name", "Value" }, 0);
	protected DefaultTableModel propsModel = new DefaultTableModel(new Object[] { "Name", "Value" }, 0);

	protected HeapClassTableModel classModel = new HeapClassTableModel();
	protected JTable classTable = new JTable(classModel);
	/**
	 * Editable, so the selected item is either typed text (a String) or a JvmClassInfo picked from
	 * the list; it is passed as is to both the class and object models. After each snapshot the
	 * model holds "" first and then the sorted classes.
	 */
	protected JComboBox<Object> classFilter = new JComboBox<Object>(new Object[] { "" });

	protected HeapObjectTreeModel objectModel = new HeapObjectTreeModel("Heap Objects");
	protected JTree objectTree = new JTree(objectModel);
	protected JComboBox<String> viewChooser = new JComboBox<String>(ObjectViewType.getDisplayNames());
	/**
	 * Parsed in showObjects; text that is not a number shows a message and leaves the object tree
	 * as it was.
	 */
	protected JTextField countField = new JTextField("0", 5);
	protected HeapObjectTableModel detailsModel = new HeapObjectTableModel();
	protected JTable detailsTable = new JTable(detailsModel);
	/**
	 * Shows the object selected in the object tree, or the referee when a reference is selected.
	 */
	protected HeapObjRefTreeModel referrersModel = new HeapObjRefTreeModel("Referrers");

	protected HistoryTableModel historyModel = new HistoryTableModel();
	protected JTable historyTable = new JTable(historyModel);
	protected JComboBox<String> sortChooser = new JComboBox<String>(HistorySortOrder.getDisplayNames());
	protected JComboBox<String> valueTypeChooser = new JComboBox<String>(HistoryValueType.getDisplayNames());

	/**
	 * Null while disconnected; runCommand refuses to run then.
	 */
	protected AgentConnection connection;
	/**
	 * The latest SNAPSHOT result; showClasses and showObjects do nothing while it is null.
	 */
	protected AgentSnapshotResult snapshot;
	/**
	 * The current snapshot's classes sorted by name, ascending; a new Vector replaces it at each
	 * snapshot.
	 */
	protected Vector<JvmClassInfo> classes = new Vector<JvmClassInfo>();
	/**
	 * Gains one entry for each successful snapshot; this class only ever appends to it.
	 */
	protected ArrayList<SavedSnapshot> savedSnapshots = new ArrayList<SavedSnapshot>();
	/**
	 * Integer format with the default locale's grouping, used for the heap sizes and the class
	 * table's Long cells.
	 */
	protected NumberFormat valFmt = NumberFormat.getIntegerInstance();

	public HeapDetectiveUI() {
		super("Heap Detective");
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		for (AgentCommandType command : AgentCommandType.values()) {
			commandChooser.addItem(new HeapUsageComboBoxItem(command));
		}
		JPanel connectBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		connectBar.add(new JLabel("Host:"));
		connectBar.add(hostField);
		connectBar.add(new JLabel("Port:"));
		connectBar.add(portField);
		connectBar.add(connectButton);
		connectBar.add(disconnectButton);
		connectBar.add(new JLabel("   Command:"));
		connectBar.add(commandChooser);
		connectBar.add(runButton);

		classFilter.setEditable(true);
		// Widens the filter to 400 pixels and keeps its own height.
		classFilter.setPreferredSize(new Dimension(400, classFilter.getPreferredSize().height));
		JPanel snapshotBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		snapshotBar.add(new JLabel("Class Filter:"));
		snapshotBar.add(classFilter);
		snapshotBar.add(new JLabel("   Objects:"));
		snapshotBar.add(viewChooser);
		snapshotBar.add(new JLabel("Count:"));
		snapshotBar.add(countField);

		JPanel bars = new JPanel(new GridLayout(2, 1));
		bars.add(connectBar);
		bars.add(snapshotBar);

		classModel.setTable(classTable);
		classTable.setAutoCreateRowSorter(true);
		classTable.setDefaultRenderer(Long.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// The count and size cells also show their share of all classes
				double share = classModel.getValuePercentage(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column));
				// A negative share means the cell gets no percentage; otherwise a value of 2048
				// with a share of 0.25 shows as "2,048 (25.00%)" in a locale that groups with
				// commas.
				setText(valFmt.format(value) + (share < 0 ? "" : String.format(" (%.2f%%)", share * 100)));
				setHorizontalAlignment(RIGHT);
				return this;
			}
		});

		objectTree.setCellRenderer(new ObjectTreeCellRenderer());
		objectTree.setShowsRootHandles(true);
		objectTree.setRowHeight(20);
		objectTree.setLargeModel(true);
		detailsModel.setTable(detailsTable);
		JTree referrersTree = new JTree(referrersModel);
		referrersTree.setShowsRootHandles(true);
		JSplitPane objectDetails = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(detailsTable), new JScrollPane(referrersTree));
		JSplitPane objectPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(objectTree), objectDetails);
		// The object tree takes 60% of extra width; details and referrers split extra height
		// evenly.
		objectPane.setResizeWeight(0.6);
		objectDetails.setResizeWeight(0.5);

		historyModel.setTable(historyTable);
		// With auto resize off, columns keep their preferred widths and the table scrolls sideways
		// as snapshots add columns.
		historyTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		historyTable.setDefaultRenderer(ClassHistoryInfo.class, new HistoryTableCellRenderer());
		// The row header model takes its row count and labels from historyModel, and sits in the
		// scroll pane's row header so the labels stay in view while the history scrolls sideways.
		HistoryRowHeaderModel rowHeaderModel = new HistoryRowHeaderModel(historyModel);
		historyModel.setRowHeaderModel(rowHeaderModel);
		JTable rowHeader = new JTable(rowHeaderModel);
		rowHeader.setPreferredScrollableViewportSize(new Dimension(300, 0));
		JScrollPane historyScroll = new JScrollPane(historyTable);
		historyScroll.setRowHeaderView(rowHeader);
		JPanel historyBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		historyBar.add(new JLabel("Sort By:"));
		historyBar.add(sortChooser);
		historyBar.add(new JLabel("   Values:"));
		historyBar.add(valueTypeChooser);
		JPanel historyPane = new JPanel(new BorderLayout());
		historyPane.add(historyBar, BorderLayout.NORTH);
		historyPane.add(historyScroll, BorderLayout.CENTER);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Runtime", new JScrollPane(new JTable(runtimeModel)));
		tabs.addTab("System Properties", new JScrollPane(new JTable(propsModel)));
		tabs.addTab("Classes", new JScrollPane(classTable));
		tabs.addTab("Objects", objectPane);
		tabs.addTab("History", historyPane);

		getContentPane().add(bars, BorderLayout.NORTH);
		getContentPane().add(tabs, BorderLayout.CENTER);
		setSize(1100, 750);

		connectButton.addActionListener(e -> connect());
		disconnectButton.addActionListener(e -> disconnect());
		runButton.addActionListener(e -> runCommand());
		// Typed text fires a second, "comboBoxEdited", event that is left out
		classFilter.addActionListener(e -> {
			if ("comboBoxChanged".equals(e.getActionCommand())) showClasses();
		});
		viewChooser.addActionListener(e -> showObjects());
		countField.addActionListener(e -> showObjects());
		sortChooser.addActionListener(e -> {
			// toEnum maps by index, so the chooser's display names must stay in the enum's order.
			historyModel.setSortOrder(HistorySortOrder.toEnum(sortChooser.getSelectedIndex()));
			showHistory();
		});
		valueTypeChooser.addActionListener(e -> {
			historyModel.setValueType(HistoryValueType.toEnum(valueTypeChooser.getSelectedIndex()));
			showHistory();
		});
		classTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Picking a class sets the filter's selected item, which fires "comboBoxChanged"
				// and so reruns showClasses.
				if (e.getClickCount() == 2) pickClass(classModel.getSelectedClass());
			}
		});
		historyTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) pickClass(historyModel.getSelectedClass());
			}
		});
		objectTree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				// The root holds the results already; other nodes are filled when opened
				if (objectModel.getNode(e.getPath()) != null) objectModel.expand(e.getPath());
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
		// The details table gets whatever object the node holds; the referrers tree gets the
		// referee of a reference, the object itself for an object, and null for any other node.
		objectTree.addTreeSelectionListener(e -> {
			Object nodeObj = objectModel.getNodeObject(e.getNewLeadSelectionPath());
			detailsModel.setObject(nodeObj);
			referrersModel.setObject((nodeObj instanceof JvmHeapReferenceInfo) ? ((JvmHeapReferenceInfo) nodeObj).getReferee()
					: (nodeObj instanceof JvmObjectInfo) ? (JvmObjectInfo) nodeObj : null);
		});
		// Widths that the user sets are kept when the history gains a column
		historyTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnMarginChanged(ChangeEvent e) {
				// A resizing column is set only while the user drags a header edge, so width
				// changes made by code are not stored. Widths are stored by model index so
				// restoreHistoryWidths can reapply them after the columns change.
				if (historyTable.getTableHeader().getResizingColumn() != null) {
					historyModel.setColumnWidth(historyTable.getTableHeader().getResizingColumn().getModelIndex(),
							historyTable.getTableHeader().getResizingColumn().getWidth());
				}
			}

			public void columnAdded(TableColumnModelEvent e) {
			}

			public void columnRemoved(TableColumnModelEvent e) {
			}

			public void columnMoved(TableColumnModelEvent e) {
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});
	}

	/**
	 * Disconnects first so the window holds at most one connection. The port is parsed before the
	 * connection is built, so a bad port makes no attempt; on any failure connection stays null.
	 * NumberFormatException is caught ahead of Exception because it is a subclass.
	 */
	protected void connect() {
		disconnect();
		try {
			connection = new AgentConnection(hostField.getText().trim(), Integer.parseInt(portField.getText().trim()));
			setTitle("Heap Detective - " + connection);
		} catch (NumberFormatException e) {
			showMessage("The port is not a number: " + portField.getText());
		} catch (Exception e) {
			showMessage("Cannot connect to " + hostField.getText() + ":" + portField.getText() + ": " + e);
		}
	}

	/**
	 * A failing close is ignored: the connection is dropped and the title reset either way.
	 */
	protected void disconnect() {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				// closing anyway
			}
			connection = null;
			setTitle("Heap Detective");
		}
	}

	/**
	 * A cancelled command leaves the rest of its response on the connection, so the window
	 * connects again to the same agent.
	 */
	protected void reconnect(AgentConnection cancelled) {
		// connect reads the text fields, so the cancelled connection's address and port are copied
		// into them first; the fields may have been edited since the command started.
		// getHostAddress puts the numeric address in the host field.
		disconnect();
		hostField.setText(cancelled.getInetAddress().getHostAddress());
		portField.setText(String.valueOf(cancelled.getPort()));
		connect();
	}

	protected void runCommand() {
		if (connection == null) {
			showMessage("Not connected to an agent.");
			return;
		}
		// Captured so the worker and a later reconnect use the connection the command ran on, even
		// if the field changes meanwhile.
		final AgentConnection conn = connection;
		final AgentCommandType command = ((HeapUsageComboBoxItem) commandChooser.getSelectedItem()).getUsageType();
		final AgentProgressMonitor monitor = new AgentProgressMonitor(this, AgentCommandType.getDisplayName(command));
		// Disabled until done runs, so the window runs one command at a time.
		runButton.setEnabled(false);
		new SwingWorker<AgentResponse, Object>() {
			@Override
			protected AgentResponse doInBackground() throws Exception {
				// Runs off the event thread; the monitor passes its updates back to the event
				// thread itself.
				return conn.issueCommand(new AgentResponse(), command, monitor);
			}

			@Override
			protected void done() {
				// done runs on the event thread, so it may touch the Swing components.
				monitor.close();
				runButton.setEnabled(true);
				try {
					showResponse(command, get());
				} catch (ExecutionException e) {
					// get wraps what issueCommand threw in an ExecutionException; a cancel comes
					// out of the parser as a SAXException whose cause is a CancellationException,
					// hence the two getCause calls, as AgentConnectionTest checks.
					if (e.getCause().getCause() instanceof CancellationException) {
						showMessage(AgentCommandType.getDisplayName(command) + " cancelled.");
						// The rest of the cancelled response is still unread on the connection, so
						// a fresh one is opened.
						reconnect(conn);
					} else {
						showMessage(AgentCommandType.getDisplayName(command) + " failed: " + e.getCause());
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag that get cleared.
					Thread.currentThread().interrupt();
				}
			}
		}.execute();
	}

	protected void showResponse(AgentCommandType command, AgentResponse response) {
		// A failed response, or the first result with status 0, shows its error and nothing else
		// is displayed.
		if (response.getStatus() == 0) {
			showMessage(AgentCommandType.getDisplayName(command) + " failed: " + response.getErrorMsg());
			return;
		}
		for (int i = 0; i < response.resultCount(); i++) {
			if (response.getResult(i).getStatus() == 0) {
				showMessage(AgentCommandType.getDisplayName(command) + " failed: " + response.getResult(i).getErrorMsg());
				return;
			}
		}
		// There is no default case, so a command not listed here shows nothing.
		switch (command) {
		case RUNTIME:
			showRuntime(response);
			break;
		case SYSTEM_PROPS:
			propsModel.setRowCount(0);
			for (Map.Entry<String, String> prop : ((AgentSystemPropsResult) response.getResult(command)).listAll()) {
				propsModel.addRow(new Object[] { prop.getKey(), prop.getValue() });
			}
			break;
		case PERFORM_GC:
			showMessage("Garbage collection performed.");
			break;
		case SNAPSHOT:
			// A snapshot response also carries a RUNTIME result, so showRuntime works here. It
			// clears the runtime table, so the snapshot's metrics must be added after it.
			snapshot = (AgentSnapshotResult) response.getResult(command);
			showRuntime(response);
			for (Map.Entry<String, Object> metric : snapshot.getAllMetrics()) {
				runtimeModel.addRow(new Object[] { metric.getKey(), metric.getValue() });
			}
			classes = new Vector<JvmClassInfo>();
			// A snapshot without classes leaves the list empty instead of null.
			if (snapshot.getClasses() != null) classes.addAll(snapshot.getClasses());
			JvmClassInfo.sortByClassName(classes, SortOrder.ASCENDING);
			// The filter list keeps "" at index 0, as in the starting model, followed by the
			// sorted classes; showClasses is then called directly to redisplay.
			Vector<Object> filterItems = new Vector<Object>(classes);
			filterItems.add(0, "");
			classFilter.setModel(new DefaultComboBoxModel<Object>(filterItems));
			showClasses();

			// Appended before setResults so the history model gets a list that includes this
			// snapshot; the saved widths are then reapplied to its columns.
			savedSnapshots.add(new SavedSnapshot(response));
			historyModel.setResults(savedSnapshots, response, classes);
			restoreHistoryWidths();
			break;
		}
	}

	protected void showRuntime(AgentResponse response) {
		// Needs a RUNTIME result in the response. The last update time is read as epoch
		// milliseconds for the Date.
		AgentRuntimeResult runtime = (AgentRuntimeResult) response.getResult(AgentCommandType.RUNTIME);
		runtimeModel.setRowCount(0);
		runtimeModel.addRow(new Object[] { "Last Update", new Date(runtime.getLastUpdate()) });
		runtimeModel.addRow(new Object[] { "Available CPUs", runtime.getAvailableProcessors() });
		runtimeModel.addRow(new Object[] { "Total Heap Size (bytes)", valFmt.format(runtime.getTotalHeapSize()) });
		runtimeModel.addRow(new Object[] { "Maximum Heap Size (bytes)", valFmt.format(runtime.getMaxHeapSize()) });
		runtimeModel.addRow(new Object[] { "Free Heap Size (bytes)", valFmt.format(runtime.getFreeHeapSize()) });
		runtimeModel.addRow(new Object[] { "Total Classes", runtime.getTotalClasses() });
		runtimeModel.addRow(new Object[] { "Total Threads", runtime.getTotalThreads() });
	}

	/**
	 * Shows the snapshot's classes and objects that pass the class filter: a picked class, or
	 * typed text as a pattern on the whole class name.
	 */
	protected void showClasses() {
		if (snapshot == null) return;
		try {
			// Typed filter text that is not a valid pattern stops here, before showObjects, so
			// both views keep their old content.
			classModel.setResults(snapshot, classes, classFilter.getSelectedItem());
		} catch (PatternSyntaxException e) {
			showMessage("The class filter is not a valid pattern: " + e.getDescription());
			return;
		}
		for (int i = 0; i < classTable.getColumnCount(); i++) {
			// Preferred width is the column's weight times the wider of the table and the window:
			// a weight of 0.5 in a 1100-pixel window gives 550.
			classTable.getColumnModel().getColumn(i).setPreferredWidth(
					(int) (classModel.getColumnWidthWeight(i) * Math.max(classTable.getWidth(), getWidth())));
		}
		showObjects();
	}

	protected void showObjects() {
		if (snapshot == null) return;
		int count;
		try {
			count = Integer.parseInt(countField.getText().trim());
		} catch (NumberFormatException e) {
			showMessage("The count is not a number: " + countField.getText());
			return;
		}
		ObjectViewType view = ObjectViewType.toEnum(viewChooser.getSelectedIndex());
		// The roots view shows heap roots and every other view shows all heap objects; the copy
		// into a new list means the sorts below do not reorder the snapshot's own collection.
		Collection<JvmObjectInfo> objects = (view == ObjectViewType.ROOT_OBJECTS) ? snapshot.getHeapRoots() : snapshot.getHeapObjects();
		ArrayList<JvmObjectInfo> results = (objects == null) ? null : new ArrayList<JvmObjectInfo>(objects);
		// Only the two top-object views are sorted, largest first; other views keep the snapshot's
		// order. A snapshot with no objects passes null to the model.
		if (results != null && view == ObjectViewType.TOP_OBJECTS_RETAINED_SIZE) {
			JvmObjectInfo.sortByRetainedSize(results, SortOrder.DESCENDING);
		} else if (results != null && view == ObjectViewType.TOP_OBJECTS_SHALLOW_SIZE) {
			JvmObjectInfo.sortBySize(results, SortOrder.DESCENDING);
		}
		try {
			objectModel.setResults(results, classFilter.getSelectedItem(), count);
		} catch (PatternSyntaxException e) {
			showMessage("The class filter is not a valid pattern: " + e.getDescription());
		}
	}

	protected void pickClass(JvmClassInfo classInfo) {
		// A null class, when no row is selected, is ignored.
		if (classInfo != null) classFilter.setSelectedItem(classInfo);
	}

	protected void showHistory() {
		// Nothing is shown until a snapshot has been saved.
		if (!savedSnapshots.isEmpty()) {
			historyModel.applyFilters();
			restoreHistoryWidths();
		}
	}

	protected void restoreHistoryWidths() {
		for (int i = 0; i < historyTable.getColumnCount(); i++) {
			int width = historyModel.getColumnWidth(i);
			// Columns without a stored width, where getColumnWidth returns 0 or less, get 150
			// pixels.
			historyTable.getColumnModel().getColumn(i).setPreferredWidth(width > 0 ? width : 150);
		}
	}

	protected void showMessage(String message) {
		// The dialog's title is the window's, which names the connection while one is open.
		JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.INFORMATION_MESSAGE);
	}

	public static void main(String[] args) {
		// The window is built and shown on the event thread, as Swing requires.
		SwingUtilities.invokeLater(() -> new HeapDetectiveUI().setVisible(true));
	}
}
