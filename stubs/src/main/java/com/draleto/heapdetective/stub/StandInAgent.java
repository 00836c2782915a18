/*
 * STAND-IN for the heap agent, which can't be had here. Not part of the product.
 *
 * A Java agent (java -javaagent:heapdetective-standin-agent.jar=PORT ...) that listens on
 * 127.0.0.1:PORT and answers the client's commands, one line each, from its own JVM's real data.
 * Its heap snapshot holds the objects reachable by reflection from the static fields of the
 * program's own classes (reading a static field initializes its class), bounded by MAX_OBJECTS.
 */
package com.draleto.heapdetective.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInAgent {
	public static final int DEFAULT_PORT = 7007;
	public static final int MAX_OBJECTS = 100000;

	// Reference kind codes, as the client's JvmHeapReferenceKind numbers them
	static final int FIELD = 0x02, ARRAY_ELEMENT = 0x03, STATIC_FIELD = 0x08, THREAD = 0x1a;

	static final Pattern TAG = Pattern.compile("<aphd-cmd tag=\"(\\d+)\">");
	static final Pattern COMMAND = Pattern.compile("<cmd name=\"(\\w+)\"/>");
	static final String ABORT = "<ABORT>";

	static Instrumentation inst;

	public static void premain(String args, Instrumentation instrumentation) throws IOException {
		inst = instrumentation;
		// Open every package of the boot modules to this agent, so their fields can be read
		Set<Module> self = Set.of(StandInAgent.class.getModule());
		for (Module module : ModuleLayer.boot().modules()) {
			Map<String, Set<Module>> opens = new HashMap<String, Set<Module>>();
			for (String pkg : module.getPackages()) {
				opens.put(pkg, self);
			}
			if (inst.isModifiableModule(module)) {
				inst.redefineModule(module, Set.of(), Map.of(), opens, Set.of(), Map.of());
			}
		}

		int port = (args == null || args.isEmpty()) ? DEFAULT_PORT : Integer.parseInt(args);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					daemon(() -> serve(socket));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}

	static void daemon(Runnable run) {
		Thread thread = new Thread(run, "stand-in agent");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Answers the commands of one connection in turn. A reader thread takes the lines in, so that
	 * an ABORT stops the response being sent.
	 */
	static void serve(Socket socket) {
		BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
		AtomicBoolean abort = new AtomicBoolean();
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream());
			daemon(() -> {
				try {
					for (String line; (line = in.readLine()) != null;) {
						if (line.equals(ABORT)) {
							abort.set(true);
						} else {
							commands.add(line);
						}
					}
				} catch (IOException e) {
					// the connection is gone
				}
				// An ABORT never enters the queue, so here it marks the end of the connection
				commands.add(ABORT);
			});
			for (String command; !(command = commands.take()).equals(ABORT);) {
				abort.set(false);
				Matcher tag = TAG.matcher(command);
				String cmdTag = tag.find() ? tag.group(1) : "0";
				List<String> blocks = new ArrayList<String>();
				for (Matcher name = COMMAND.matcher(command); name.find();) {
					blocks.addAll(answer(name.group(1)));
				}
				for (int i = 0; i < blocks.size() && !abort.get(); i++) {
					out.println("<aphd-resp tag=\"" + cmdTag + "\">" + blocks.get(i)
							+ "<last value=\"" + (i == blocks.size() - 1 ? 1 : 0) + "\"/></aphd-resp>");
					out.flush();
				}
			}
		} catch (IOException | InterruptedException e) {
			// the connection is gone
		}
	}

	/**
	 * The cmd blocks that answer one command, each sent as one response line.
	 */
	static List<String> answer(String command) {
		switch (command) {
		case "RUNTIME":
			return List.of(runtime());
		case "SYSTEM_PROPS":
			StringBuilder props = new StringBuilder("<cmd name=\"SYSTEM_PROPS\">");
			for (String name : System.getProperties().stringPropertyNames()) {
				props.append(prop(name, System.getProperty(name)));
			}
			return List.of(props.append("</cmd>").toString());
		case "PERFORM_GC":
			System.gc();
			return List.of("<cmd name=\"PERFORM_GC\"><status value=\"1\"/></cmd>");
		case "SNAPSHOT":
			return new Snapshot().take();
		default:
			return List.of("<cmd name=\"" + esc(command) + "\"><status value=\"0\"/><error msg=\"Unknown command\"/></cmd>");
		}
	}

	static String runtime() {
		Runtime rt = Runtime.getRuntime();
		return "<cmd name=\"RUNTIME\">" + prop("rt-time", System.currentTimeMillis()) + prop("cpus", rt.availableProcessors())
				+ prop("total-heap", rt.totalMemory()) + prop("max-heap", rt.maxMemory()) + prop("free-heap", rt.freeMemory())
				+ prop("total-classes", inst.getAllLoadedClasses().length)
				+ prop("total-threads", Thread.getAllStackTraces().size()) + "</cmd>";
	}

	static String prop(String name, Object value) {
		return "<prop name=\"" + esc(name) + "\" value=\"" + esc(value) + "\"/>";
	}

	static String esc(Object value) {
		StringBuilder text = new StringBuilder();
		for (char ch : String.valueOf(value).toCharArray()) {
			switch (ch) {
			case '&': text.append("&amp;"); break;
			case '<': text.append("&lt;"); break;
			case '>': text.append("&gt;"); break;
			case '"': text.append("&quot;"); break;
			default:
				// Line breaks as character references, so that a response stays on one line
				if (ch < 0x20) text.append("&#").append((int) ch).append(';');
				else text.append(ch);
			}
		}
		return text.toString();
	}

	/**
	 * One heap snapshot: the walk, then its tags, classes first, then threads, then objects.
	 */
	static class Snapshot {
		final List<Object> objects = new ArrayList<Object>();
		final IdentityHashMap<Object, Integer> objectIndex = new IdentityHashMap<Object, Integer>();
		// Each reference: kind, referrer (a class for STATIC_FIELD, else an object index), referee
		// object index, field or element index
		final List<Object[]> refs = new ArrayList<Object[]>();
		// Classes sent, with their instance count and total size
		final LinkedHashMap<Class<?>, long[]> classes = new LinkedHashMap<Class<?>, long[]>();
		final HashMap<Class<?>, List<Field>> fieldLists = new HashMap<Class<?>, List<Field>>();

		List<String> take() {
			long start = System.currentTimeMillis();
			ClassLoader appLoader = ClassLoader.getSystemClassLoader();
			for (Class<?> cls : inst.getAllLoadedClasses()) {
				if (cls.getClassLoader() != appLoader || cls.getName().startsWith(StandInAgent.class.getPackageName())) continue;
				List<Field> fields = fields(cls);
				for (int i = 0; i < fields.size(); i++) {
					int root = Modifier.isStatic(fields.get(i).getModifiers()) ? reach(read(fields.get(i), null)) : -1;
					if (root >= 0) {
						classes.putIfAbsent(cls, new long[2]);
						refs.add(new Object[] { STATIC_FIELD, cls, root, i });
					}
				}
			}
			// Breadth first through instance fields and array elements; objects grows as it goes
			for (int from = 0; from < objects.size(); from++) {
				Object obj = objects.get(from);
				if (obj instanceof Object[]) {
					Object[] array = (Object[]) obj;
					for (int i = 0; i < array.length; i++) {
						link(ARRAY_ELEMENT, from, array[i], i);
					}
				} else if (!obj.getClass().isArray()) {
					List<Field> fields = fields(obj.getClass());
					for (int i = 0; i < fields.size(); i++) {
						if (!Modifier.isStatic(fields.get(i).getModifiers())) link(FIELD, from, read(fields.get(i), obj), i);
					}
				}
				long[] totals = classes.computeIfAbsent(obj.getClass(), cls -> new long[2]);
				totals[0]++;
				totals[1] += inst.getObjectSize(obj);
			}
			List<Thread> threads = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
			for (Thread thread : threads) {
				classes.putIfAbsent(thread.getClass(), new long[2]);
			}

			HashMap<Class<?>, Long> classTags = new HashMap<Class<?>, Long>();
			for (Class<?> cls : classes.keySet()) {
				classTags.put(cls, classTags.size() + 1L);
			}
			long threadBase = classTags.size() + 1L;
			long objectBase = threadBase + threads.size();

			StringBuilder head = new StringBuilder(runtime()).append("<cmd name=\"SNAPSHOT\">")
					.append(prop("ss-time", start))
					.append(prop("total-roots", refs.stream().filter(ref -> ref[0].equals(STATIC_FIELD)).count() + threads.size()))
					.append(prop("total-objs", objects.size()))
					.append(prop("total-refs", refs.size() + threads.size()));
			long fieldTag = 1;
			for (Map.Entry<Class<?>, long[]> entry : classes.entrySet()) {
				Class<?> cls = entry.getKey();
				List<Field> fields = fields(cls);
				head.append("<class clstag=\"").append(hex(classTags.get(cls))).append("\" name=\"").append(esc(cls.getTypeName()))
						.append("\" sprclstag=\"").append(hex(classTags.getOrDefault(cls.getSuperclass(), 0L)))
						.append("\" totalinst=\"").append(entry.getValue()[0]).append("\" totalsize=\"").append(entry.getValue()[1])
						.append("\" fields=\"").append(fields.size()).append("\">");
				for (int i = 0; i < fields.size(); i++) {
					head.append("<field defclass=\"").append(esc(fields.get(i).getDeclaringClass().getTypeName()))
							.append("\" fldtag=\"").append(hex(fieldTag++)).append("\" name=\"").append(esc(fields.get(i).getName()))
							.append("\" index=\"").append(i).append("\"/>");
				}
				head.append("</class>");
			}
			StringBuilder tail = new StringBuilder("<cmd name=\"SNAPSHOT\">");
			for (int i = 0; i < threads.size(); i++) {
				head.append("<thread thrdtag=\"").append(hex(threadBase + i)).append("\" name=\"").append(esc(threads.get(i).getName()))
						.append("\" state=\"").append(threads.get(i).getState().ordinal()).append("\"/>");
				tail.append("<ref kind=\"").append(THREAD).append("\" tag=\"").append(hex(threadBase + i))
						.append("\" clstag=\"").append(hex(classTags.get(threads.get(i).getClass())))
						.append("\" size=\"").append(inst.getObjectSize(threads.get(i))).append("\" heaproot=\"1\"/>");
			}

			StringBuilder body = new StringBuilder("<cmd name=\"SNAPSHOT\">");
			for (int i = 0; i < objects.size(); i++) {
				Object obj = objects.get(i);
				boolean isArray = obj.getClass().isArray();
				body.append(isArray ? "<arrayobj" : "<obj").append(" clstag=\"").append(hex(classTags.get(obj.getClass())))
						.append("\" tag=\"").append(hex(objectBase + i)).append("\" size=\"").append(hex(inst.getObjectSize(obj)));
				body.append(isArray ? "\" len=\"" + Array.getLength(obj) + "\"/>" : "\"/>");
			}

			for (Object[] ref : refs) {
				boolean isStatic = ref[0].equals(STATIC_FIELD);
				long referrer = isStatic ? classTags.get((Class<?>) ref[1]) : objectBase + (Integer) ref[1];
				tail.append("<ref kind=\"").append(ref[0]).append("\" reftag=\"").append(hex(referrer))
						.append("\" tag=\"").append(hex(objectBase + (Integer) ref[2])).append("\" index=\"").append(ref[3])
						.append(isStatic ? "\" heaproot=\"1\"/>" : "\"/>");
			}
			head.append(prop("ss-dur", System.currentTimeMillis() - start)).append("</cmd>");
			return List.of(head.toString(), body.append("</cmd>").toString(), tail.append("</cmd>").toString());
		}

		/**
		 * The index of an object to report, taking a new one in while there is room; -1 for null,
		 * Class, ClassLoader and Thread objects, and once the walk is full.
		 */
		int reach(Object obj) {
			if (obj == null || obj instanceof Class || obj instanceof ClassLoader || obj instanceof Thread) return -1;
			Integer index = objectIndex.get(obj);
			if (index == null && objects.size() < MAX_OBJECTS) {
				index = objects.size();
				objects.add(obj);
				objectIndex.put(obj, index);
			}
			return index == null ? -1 : index;
		}

		void link(int kind, int from, Object to, int index) {
			int toIndex = reach(to);
			if (toIndex >= 0) refs.add(new Object[] { kind, from, toIndex, index });
		}

		/**
		 * The fields that references index: the reference fields of the class and its
		 * superclasses, superclasses first, then its own static reference fields.
		 */
		List<Field> fields(Class<?> cls) {
			List<Field> fields = fieldLists.get(cls);
			if (fields == null) {
				fields = new ArrayList<Field>();
				if (cls.getSuperclass() != null) {
					for (Field field : fields(cls.getSuperclass())) {
						if (!Modifier.isStatic(field.getModifiers())) fields.add(field);
					}
				}
				for (Field field : cls.getDeclaredFields()) {
					if (!field.getType().isPrimitive()) fields.add(field);
				}
				fieldLists.put(cls, fields);
			}
			return fields;
		}

		/**
		 * A field that reflection can't open reads as null, and is skipped.
		 */
		static Object read(Field field, Object obj) {
			try {
				return field.trySetAccessible() ? field.get(obj) : null;
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				return null;
			}
		}

		static String hex(long value) {
			return Long.toHexString(value);
		}
	}
}
