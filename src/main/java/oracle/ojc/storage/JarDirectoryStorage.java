package oracle.ojc.storage;

import java.io.IOException;
import java.util.ArrayList;

import oracle.ojc.interfaces.Storage;

/** A folder inside a jar; JarStorage fills its entries, so it never looks at the file system. */
final class JarDirectoryStorage extends DirectoryStorage
{
	JarDirectoryStorage(DirectoryStorage directory, String name)
	{
		super(directory, name);
	}

	@Override
	public boolean isInJar()
	{
		return true;
	}

	@Override
	public Storage open(String name)
	{
		// Trailing slash removed, so "dir/" and "dir" find the same entry.
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);

		return this.find(name);
	}

	@Override
	public ArrayList listStorage()
	{
		return new ArrayList(this.entries.values());
	}

	@Override
	public Storage create(String name) throws IOException
	{
		// Jar contents are read-only; any attempt to create an entry throws.
		throw new IOException("read only");
	}

	@Override
	public Storage createDir(String name) throws IOException
	{
		throw new IOException("read only");
	}
}
