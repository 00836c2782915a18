/*
 * Keeps a compact record of one agent response: runtime and snapshot totals as plain fields, plus
 * each class's total size and instance count keyed by class name. The constructor reads both the
 * RUNTIME and SNAPSHOT results from the response, and the getters only return stored values.
 */
package com.draleto.heapdetective.ui;

import com.draleto.heapdetective.client.AgentCommandType;
import com.draleto.heapdetective.client.AgentResponse;
import com.draleto.heapdetective.client.AgentRuntimeResult;
import com.draleto.heapdetective.client.AgentSnapshotResult;
import com.draleto.heapdetective.jvm.JvmClassInfo;

import java.util.Collection;
import java.util.HashMap;

public class SavedSnapshot {
  protected int totalClasses;
  protected int totalThreads;
  protected long totalHeapSize;
  protected long freeHeapSize;
  protected long totalInstanceCount;
  protected int totalHeapRefs;

  protected long snapshotTime;
  protected HashMap<String, ClassHistoryInfo> classResults;

  public SavedSnapshot(AgentResponse response) {
    AgentRuntimeResult runtime = (AgentRuntimeResult) response.getResult(AgentCommandType.RUNTIME);
    AgentSnapshotResult snapshot = (AgentSnapshotResult) response.getResult(AgentCommandType.SNAPSHOT);

    totalClasses = runtime.getTotalClasses();
    totalThreads = runtime.getTotalThreads();
    totalHeapSize = runtime.getTotalHeapSize();
    freeHeapSize = runtime.getFreeHeapSize();

    // The snapshot time is the agent's last JVM update time, not the time this object is built.
    snapshotTime = snapshot.getLastJvmUpdate();
    totalInstanceCount = snapshot.getTotalInstanceCount();
    totalHeapRefs = snapshot.getTotalHeapRefs();

    Collection<JvmClassInfo> classes = snapshot.getClasses();

    // Classes sharing a name collapse to one entry, the last one put.
    classResults = new HashMap<String, ClassHistoryInfo>(classes.size());
    for (JvmClassInfo classInfo : classes) {
      // Only the total size and instance count are kept; the JvmClassInfo itself is not held.
      classResults.put(classInfo.getName(), new ClassHistoryInfo(classInfo
          .getTotalSize(), classInfo.getTotalInstances()));
    }
  }

  public int getTotalClasses() {
    return (totalClasses);
  }

  public int getTotalThreads() {
    return (totalThreads);
  }

  public long getTotalHeapSize() {
    return (totalHeapSize);
  }

  public long getFreeHeapSize() {
    return (freeHeapSize);
  }

  public long getTotalInstanceCount() {
    return (totalInstanceCount);
  }

  /**
   * The int count is widened to long on return.
   */
  public long getTotalHeapRefs() {
    return (totalHeapRefs);
  }

  public long getSnapshotTime() {
    return (snapshotTime);
  }

  /**
   * HashMap.get returns null for a class name absent from this snapshot.
   */
  public ClassHistoryInfo getClassInfo(String className) {
    return (classResults.get(className));
  }
}
