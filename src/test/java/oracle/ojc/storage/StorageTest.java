/*
 * Checks the storage layer by building real files in a temporary folder and reading them back
 * through Storage objects. One test writes a jar with a stored entry and a deflated entry and
 * reads it through JarStorage. The other writes a class file through DirectoryStorage and reads it
 * back. Each entry is opened before size or read is called and closed afterwards.
 */
package oracle.ojc.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import oracle.ojc.interfaces.Storage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StorageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsStoredAndDeflatedJarEntries() throws Exception
	{
		byte[] stored = "stored entry".getBytes("UTF-8");
		// The 5000 bytes come from i*i mod 251, so the default deflate method has data to
		// compress.
		byte[] deflated = new byte[5000];
		for (int i = 0; i < deflated.length; i++)
			deflated[i] = (byte) (i * i % 251);

		File file = tmp.newFile("t.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file)))
		{
			out.putNextEntry(new JarEntry("a/"));
			out.putNextEntry(new JarEntry("a/b/"));

			JarEntry entry = new JarEntry("a/b/S.txt");
			CRC32 crc = new CRC32();
			crc.update(stored);
			// JarOutputStream needs the size and CRC of a STORED entry before putNextEntry, or it
			// throws a ZipException.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(stored.length);
			entry.setCrc(crc.getValue());
			out.putNextEntry(entry);
			out.write(stored);

			out.putNextEntry(new JarEntry("a/b/D.class"));
			out.write(deflated);
		}

		JarStorage jar = new JarStorage(file);
		try
		{
			// The name "b/" has a trailing slash and still reaches the same directory as the
			// explicit "a/b/" entry.
			Storage b = jar.open("a").open("b/");
			// Only the two files directly under a/b/ are listed, not the directory entries.
			assertEquals(new HashSet(Arrays.asList("S.txt", "D.class")), new HashSet(Arrays.asList(b.list())));

			ArrayList entries = b.listStorage();
			for (Object e : entries)
				assertTrue(((Storage) e).isInJar());

			Storage s = b.open("S.txt");
			s.open();
			assertEquals(stored.length, s.size());
			assertArrayEquals(stored, s.read());
			s.close();

			Storage d = b.open("D.class");
			// Opening the entry again must give an object equal to the one from listStorage.
			assertTrue(entries.contains(d));
			d.open();
			assertEquals(deflated.length, d.size());
			byte[] buf = new byte[deflated.length];
			// A single read must fill the whole buffer and return its length.
			assertEquals(deflated.length, d.read(buf));
			assertArrayEquals(deflated, buf);
			d.close();
		}
		finally
		{
			jar.close();
		}
	}

	@Test
	public void writesAndReadsBackThroughDirectoryStorage() throws Exception
	{
		byte[] code = { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 3 };

		// The write reaches the file only after close.
		Storage created = new DirectoryStorage(tmp.getRoot()).createDir("p").create("A.class");
		created.write(code, 0, code.length);
		created.close();

		// A fresh DirectoryStorage must find the file on disk and return it as a FileStorage.
		Storage file = new DirectoryStorage(tmp.getRoot()).open("p").open("A.class");
		assertTrue(file instanceof FileStorage);
		file.open();
		assertEquals(code.length, file.size());
		assertArrayEquals(code, file.read());
		file.close();
	}
}
