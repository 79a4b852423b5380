/*
 * Base for storage nodes that wrap a java.io.File and supply default Storage behaviour: a plain
 * node that is not a directory and not in a jar. Its create, read, write, size and listStorage
 * methods assert false, and when assertions are off they return null or zero instead. Subclasses
 * override only the operations they support. list() is built on listStorage(), and toString() is
 * built on getCanonicalPath().
 */
package oracle.ojc.storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.ojc.interfaces.Storage;

abstract class AbstractStorage implements Storage
{
	File file;
	/**
	 * Cache for modDate(); -1 means the time has not yet been read from disk.
	 */
	long lastModified = -1;

	AbstractStorage(AbstractStorage directory, String name)
	{
		// With a null directory the file stays null, so getName and getPath throw
		// NullPointerException while modDate keeps returning -1.
		if (directory != null)
			file = new File(directory.file, name);
	}

	AbstractStorage(File inFile)
	{
		this.file = inFile;
	}

	@Override
	public String getName()
	{
		return this.file.getName();
	}

	@Override
	public boolean isDirectory()
	{
		return false;
	}

	@Override
	public boolean isInJar()
	{
		return false;
	}

	@Override
	public String getPath()
	{
		return this.file.getPath();
	}

	@Override
	public String getCanonicalPath()
	{
		try
		{
			return this.file.getCanonicalPath();
		}
		catch (IOException e)
		{
		}

		return null;
	}

	@Override
	public long modDate()
	{
		// The first result read from disk is cached, so later changes on disk are not seen.
		// File.lastModified gives 0 for a missing file, and that 0 is cached as well.
		if (this.lastModified == -1 && this.file != null)
			this.lastModified = this.file.lastModified();

		return this.lastModified;
	}

	/**
	 * The map is created on the first setProperty call, so getProperty on a node without
	 * properties returns null.
	 */
	private HashMap properties = null;

	public Object getProperty(String key)
	{
		if (this.properties == null)
			return null;

		return this.properties.get(key);
	}

	public void setProperty(String key, Object value)
	{
		if (this.properties == null)
			this.properties = new HashMap();

		this.properties.put(key, value);
	}

	@Override
	public void open() throws IOException
    {
    }

	@Override
	public Storage open(String name)
	{
		return null;
	}

	@Override
	public Storage create(String name) throws IOException
	{
		assert false;
		return null;
	}

	@Override
	public Storage createDir(String name) throws IOException
	{
		assert false;
		return null;
	}

	@Override
	public int size() throws IOException
	{
		assert false;
		return 0;
	}

	@Override
	public byte[] read() throws IOException
	{
		assert false;
		return null;
	}

	@Override
	public int read(byte[] data) throws IOException
	{
		assert false;
		return 0;
	}

	@Override
	public String[] list()
	{
		// The names keep the order that listStorage returns, and a null listing gives a null
		// array.
		ArrayList elements = this.listStorage();
		if (elements == null)
			return null;

		int max = elements.size();
		String[] result = new String[max];

		for (int i = 0; i < max; i++)
			result[i] = ((Storage) elements.get(i)).getName();

		return result;
	}

	@Override
	public ArrayList listStorage()
	{
		assert false;
		return null;
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException
	{
		assert false;
	}

	@Override
	public void close()
    {
        // For classes that implement Storage but are not related to files, this is a no-operation.
    }

	@Override
	public String toString()
	{
		return this.getCanonicalPath();
	}
}
