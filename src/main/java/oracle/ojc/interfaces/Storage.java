package oracle.ojc.interfaces;

import java.io.IOException;
import java.util.ArrayList;

/** A file, directory or jar entry the compiler reads sources and classes from, or writes classes to. */
public interface Storage
{
	String getName();

	boolean isDirectory();

	boolean isInJar();

	String getPath();

	String getCanonicalPath();

	long modDate();

	/**
	 * JarFileStorage asserts that open ran before size or read.
	 */
	void open() throws IOException;

	Storage open(String name);

	Storage create(String name) throws IOException;

	Storage createDir(String name) throws IOException;

	int size() throws IOException;

	byte[] read() throws IOException;

	/**
	 * JarFileStorage returns the count left before the copy, which may exceed data.length.
	 */
	int read(byte[] data) throws IOException;

	String[] list();

	// Raw list of Storage.
	ArrayList listStorage();

	void write(byte[] data, int offset, int length) throws IOException;

	void close();
}
