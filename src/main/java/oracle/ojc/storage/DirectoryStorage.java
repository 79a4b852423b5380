/*
 * Represents a directory on disk and caches its child nodes by name in entries, so repeated
 * lookups return the same object. Children are added by open(), create(), createDir() or a full
 * scan in listStorage(), and all of them go into that one map.
 */
package oracle.ojc.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.ojc.interfaces.Storage;

public class DirectoryStorage extends AbstractStorage
{
	/**
	 * Maps a child name to its Storage node; this class adds entries but never removes them.
	 */
	HashMap entries = new HashMap();

	public DirectoryStorage(AbstractStorage directory, String name)
	{
		super(directory, name);
	}

	public DirectoryStorage(File inFile)
	{
		super(inFile);
	}

	Storage find(String name)
	{
		return (Storage) this.entries.get(name);
	}

	private void readDirectory()
	{
		String[] entriesList = this.file.list();
		if (entriesList == null)
			return;

		for (int i = entriesList.length; --i >= 0; )
		{
			String name = entriesList[i];
			// Names already cached are skipped, so nodes handed out earlier, including writers
			// returned by create, are kept rather than replaced.
			if (this.find(name) != null)
				continue;

			File f = new File(this.file, name);
			AbstractStorage entry;

			if (f.isDirectory())
				entry = new DirectoryStorage(f);
			else
				entry = new FileStorage(f);

			this.entries.put(name, entry);
		}
	}

	@Override
	public boolean isDirectory()
	{
		return true;
	}

	@Override
	public Storage create(String name) throws IOException
	{
		FileStorage storage = new FileStorage(this, name);
		// Opening the stream creates or truncates the file at once, and the new node replaces any
		// cached entry of the same name.
		storage.out = new FileOutputStream(storage.file);
		this.entries.put(name, storage);

		return storage;
	}

	@Override
	public Storage createDir(String name) throws IOException
	{
		DirectoryStorage storage = new DirectoryStorage(this, name);
		if (!storage.file.exists())
			storage.file.mkdir();

		this.entries.put(name, storage);

		return storage;
	}

	@Override
	public Storage open(String name)
	{
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);

		Storage storage = this.find(name);
		if (storage != null)
			return storage;

		File f;
		try
		{
			f = new File(this.file, name).getCanonicalFile();
			// The canonical last segment must equal the requested name, which rejects names with
			// separators or dot segments: "sub/x.txt" canonicalizes to a file named "x.txt", so
			// null is returned.
			if (!f.exists() || !name.equals(f.getName()))
				return null;
		}
		catch (Exception e)
		{
			return null;
		}

		if (f.isDirectory())
			storage = new DirectoryStorage(f);
		else
			storage = new FileStorage(f);

		this.entries.put(name, storage);
		return storage;
	}

	@Override
	public ArrayList listStorage()
	{
		if (this.file != null)
			this.readDirectory();

		return new ArrayList(this.entries.values());
	}
}
