/*
 * Declares a receiver interface with one callback per record shape, each taking that record's
 * fields as plain arguments, so a producer can hand values to any implementation without building
 * an object for each record.
 */
package PriviRo;

public interface RecordSink {
  
  void onEntry(String name, int flags, String id);

  void onCount(int rows);

  void onPair(String type, String id);

  void onFlags(String path, boolean[] flags);

  void onTriple(String name, String type, String id);

  void onRecord(String name, String path, String content);

  void onFile(String path, String filePath, String interruptionCode, String encoding, String contentType, long disposition);

  void onLongRecord(String name, long type, String systemData, String format, String content, String labels, String parent, String file, String orderBy);

  void onIndexedValue(int index, String word);

  void onBlob(byte[] content, String registers, String customGranularity, String property, boolean[] flags);

  void onText(String s);

  void onIndex(int offset);

  void onMetric(int type, long capacity, int f, String routeTo);
}
