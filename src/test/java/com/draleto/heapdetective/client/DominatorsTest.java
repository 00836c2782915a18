/*
 * Parses hand-built snapshot XML with AgentResponseParser and checks dominators, retained sizes
 * and printHierarchy output. Tags and sizes in the XML are hex: size "20" is 32 bytes, and tag
 * "100000010" is 0x100000010. parseSnapshot builds a small graph with one shared child, one
 * unreachable object and one empty array, and the other tests build a 50000-object chain and a
 * snapshot with no dominator run.
 */
package com.draleto.heapdetective.client;

import static org.junit.jupiter.api.Assertions.*;

import com.draleto.heapdetective.client.xml.AgentResponseParser;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

public class DominatorsTest {

	/**
	 * Roots R1 and R2 (held by static fields only) share the child S; R1 holds the chain A to the
	 * leaf B; U reaches S but no root reaches U. Heap tags lie past 2^31.
	 */
	static AgentSnapshotResult parseSnapshot() throws Exception {
		// Each object's tag is "1000000" plus a two-digit suffix, so object i of the tests below
		// has tag 0x100000010 + i.
		String obj = "<obj clstag=\"2\" tag=\"1000000%s\" size=\"%s\"/>";
		String ref = "<ref kind=\"%s\" reftag=\"%s\" tag=\"1000000%s\" index=\"0\"%s/>";
		String xml = "<aphd-resp tag=\"0\"><cmd name=\"SNAPSHOT\">"
				+ "<class clstag=\"1\" name=\"App\" sprclstag=\"0\" totalinst=\"0\" totalsize=\"0\" fields=\"3\">"
				+ "<field defclass=\"App\" fldtag=\"a1\" name=\"r1\" index=\"0\"/><field defclass=\"App\" fldtag=\"a2\" name=\"r2\" index=\"2\"/>"
				+ "<mthd mthdtag=\"b1\" name=\"main\" sig=\"()V\" lvars=\"1\"><lvar name=\"args\" sig=\"[S\" slot=\"0\"/></mthd></class>"
				+ "<class clstag=\"2\" name=\"Node\" sprclstag=\"0\" totalinst=\"6\" totalsize=\"252\" fields=\"0\"/>"
				+ "<thread thrdtag=\"3\" name=\"main\" state=\"1\"/>"
				+ String.format(obj, "10", "10") + String.format(obj, "11", "20") + String.format(obj, "12", "40")
				+ String.format(obj, "13", "8") + String.format(obj, "14", "4") + String.format(obj, "15", "80")
				+ "<arrayobj clstag=\"2\" tag=\"100000016\" size=\"10\" len=\"0\"/>"
				+ String.format(ref, 8, "1", "10", " heaproot=\"1\"") + String.format(ref, 8, "1", "11", " heaproot=\"1\"")
				+ String.format(ref, 2, "100000010", "12", "") + String.format(ref, 2, "100000011", "12", "")
				+ String.format(ref, 2, "100000010", "13", "") + String.format(ref, 2, "100000013", "14", "")
				+ String.format(ref, 2, "100000015", "12", "") + String.format(ref, 8, "1", "16", " heaproot=\"1\"")
				+ "</cmd></aphd-resp>";
		return parse(xml);
	}

	static AgentSnapshotResult parse(String xml) throws Exception {
		AgentResponse response = new AgentResponse();
		new AgentResponseParser().parse(response, xml, null);
		return (AgentSnapshotResult) response.getResult(AgentCommandType.SNAPSHOT);
	}

	@Test
	public void dominatorsAndRetainedSizes() throws Exception {
		AgentSnapshotResult snapshot = parseSnapshot();
		Dominators dominators = new Dominators(snapshot, snapshot.getBaseObjTag());
		dominators.generate();
		dominators.computeRetainedSizes();

		// Tag of object 0, R1; objects 0 to 6 are the suffixes 10 to 16.
		long base = 0x100000010L;
		int root = dominators.rootIndex;
		// R1, R2 and the array are held by roots; S (object 2) is reached from R1, R2 and U, so
		// the root dominates it too; A (3) is dominated by R1, B (4) by A, and the entry for the
		// unreachable U (5) is 0.
		int[] expectedDom = { root, root, root, dominators.getObjectIndex(base), dominators.getObjectIndex(base + 3), 0, root };
		for (int i = 0; i < expectedDom.length; i++) {
			assertEquals(expectedDom[i], dominators.dom[dominators.getObjectIndex(base + i)], "dom of object " + i);
		}
		// R1 retains itself, A and B: 0x10 + 0x8 + 0x4 = 28, but not the shared S. U retains only
		// its own 0x80 = 128, and the empty array its 0x10 = 16.
		long[] expectedRetained = { 16 + 8 + 4, 32, 64, 8 + 4, 4, 128, 16 };
		for (int i = 0; i < expectedRetained.length; i++) {
			assertEquals(expectedRetained[i], snapshot.getHeapObject(base + i).getRetainedSize(), "retained size of object " + i);
		}
	}

	@Test
	public void printHierarchyPrintsALineForEachElement() throws Exception {
		StringWriter out = new StringWriter();
		parseSnapshot().printHierarchy(new PrintWriter(out, true));
		String text = out.toString();

		assertEquals(2, count(text, "JvmClassInfo:"));
		assertEquals(2, count(text, "JvmFieldInfo:"));
		assertEquals(1, count(text, "JvmMethodInfo:"));
		assertEquals(1, count(text, "JvmMethodLocalVarInfo:"));
		assertEquals(1, count(text, "JvmThreadInfo:"));
		assertEquals(7, count(text, "HeapObjectInfo:"));
		// The array's line prints its size in decimal: 16 for size "10".
		assertTrue(text.contains("tag=100000016, size=16, retainsize=0, totalsize=-1, len=0\n"));
		// Seventeen non-empty lines: one for each of the 14 elements counted above plus 3 more.
		assertEquals(3 + 2 + 2 + 1 + 1 + 1 + 7, text.lines().filter(line -> !line.isEmpty()).count());

		out = new StringWriter();
		new AgentSnapshotResult().printHierarchy(new PrintWriter(out, true));
		// A snapshot with nothing in it still prints two non-empty lines.
		assertEquals(2, out.toString().lines().filter(line -> !line.isEmpty()).count());

		out = new StringWriter();
		parseSnapshot().getThreads().iterator().next().printHierarchy(new PrintWriter(out, true), 0);
		assertTrue(out.toString().startsWith("com.draleto.heapdetective.jvm.JvmThreadInfo: name=main"));
	}

	@Test
	public void dominatorsOfALongChain() throws Exception {
		// Object i (tag 0x10 + i) refers to object i + 1, and only the first is a heap root.
		int length = 50000;
		StringBuilder xml = new StringBuilder("<aphd-resp tag=\"0\"><cmd name=\"SNAPSHOT\">"
				+ "<class clstag=\"1\" name=\"Node\" sprclstag=\"0\" totalinst=\"0\" totalsize=\"0\" fields=\"0\"/>");
		for (int i = 0; i < length; i++) {
			xml.append("<obj clstag=\"1\" tag=\"").append(Integer.toHexString(0x10 + i)).append("\" size=\"10\"/>");
		}
		xml.append("<ref kind=\"8\" reftag=\"1\" tag=\"10\" index=\"0\" heaproot=\"1\"/>");
		for (int i = 1; i < length; i++) {
			xml.append("<ref kind=\"2\" reftag=\"").append(Integer.toHexString(0xf + i)).append("\" tag=\"")
					.append(Integer.toHexString(0x10 + i)).append("\" index=\"0\"/>");
		}
		AgentSnapshotResult snapshot = parse(xml.append("</cmd></aphd-resp>").toString());

		Dominators dominators = new Dominators(snapshot, snapshot.getBaseObjTag());
		dominators.generate();
		dominators.computeRetainedSizes();
		// In a chain each object's dominator is the one just before it.
		assertEquals(dominators.getObjectIndex(0x10 + length - 2), dominators.dom[dominators.getObjectIndex(0x10 + length - 1)]);
		// The head retains every link: 50000 objects of 0x10 = 16 bytes each.
		assertEquals(16L * length, snapshot.getHeapObject(0x10).getRetainedSize());
	}

	@Test
	public void lazyRetainedSizeCountsEachChildOnce() throws Exception {
		// 10 alone holds 11 and 12, and 11 is sized first; the class of 13 was never sent
		String xml = "<aphd-resp tag=\"0\"><cmd name=\"SNAPSHOT\">"
				+ "<class clstag=\"1\" name=\"App\" sprclstag=\"0\" totalinst=\"3\" totalsize=\"112\" fields=\"0\"/>"
				+ "<obj clstag=\"1\" tag=\"10\" size=\"10\"/><obj clstag=\"1\" tag=\"11\" size=\"20\"/>"
				+ "<obj clstag=\"1\" tag=\"12\" size=\"40\"/><obj clstag=\"9\" tag=\"13\" size=\"8\"/>"
				+ "<ref kind=\"2\" reftag=\"10\" tag=\"11\" index=\"0\"/><ref kind=\"2\" reftag=\"10\" tag=\"12\" index=\"1\"/>"
				+ "</cmd></aphd-resp>";
		AgentSnapshotResult snapshot = parse(xml);

		// Sized without Dominators: object 11 retains only its own 0x20 = 32.
		assertEquals(32, snapshot.getHeapObject(0x11).getRetainedSize());
		// Object 10 retains 0x10 + 0x20 + 0x40 = 112, counting 11 once even though its size was
		// already computed.
		assertEquals(16 + 32 + 64, snapshot.getHeapObject(0x10).getRetainedSize());
		// An object whose class is unknown still retains its own 0x8 = 8.
		assertEquals(8, snapshot.getHeapObject(0x13).getRetainedSize());
	}

	private static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so a match at the end of the text still
		// counts; part is taken as a regular expression.
		return text.split(part, -1).length - 1;
	}
}
