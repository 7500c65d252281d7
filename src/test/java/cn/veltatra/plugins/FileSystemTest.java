/*
 * Exercises the file-system feature through Page. It writes and reads text and bytes inside named
 * file systems and creates folders. It checks and deletes files by full path. It then expects
 * refusals for names that climb out of their file system and for a path in the app's internal
 * files folder.
 */
package cn.veltatra.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import host.Page;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {

    private final Page page = new Page();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writesReadsAndManagesFiles() throws Exception {
        // An empty file-system name means the documents folder itself, as getFileSysDir shows, and
        // the file name may include a subfolder.
        assertEquals("true", page.call("ApitorFileSystem", "Plugin_WriteAllString", "", "sharecode/xmlcode.txt", "<xml/>"));
        assertEquals("<xml/>", Page.string(page.call("ApitorFileSystem", "Plugin_ReadAllString", "", "sharecode/xmlcode.txt")));

        // The string argument ends up stored as the bytes checked two lines below: 1, 2 and 0xff.
        assertEquals("true", page.call("ApitorFileSystem", "Plugin_WriteAllBytes", "music", "a.bin", "AQL/"));
        String bin = FileUtil.joinPath(FileUtil.getFileSysDir(context, "music"), "a.bin");
        assertArrayEquals(new byte[]{1, 2, (byte) 0xff}, Files.readAllBytes(new File(bin).toPath()));

        assertEquals("true", page.call("ApitorFileSystem", "Plugin_MkDir", "music", "a/b"));
        assertTrue(new File(FileUtil.getFileSysDir(context, "music"), "a/b").isDirectory());

        // These two actions take a full path rather than a file-system name and a file name.
        assertEquals("true", page.call("ApitorFileSystem", "Plugin_IsExisted", bin));
        assertEquals("true", page.call("ApitorFileSystem", "Plugin_DelFileIfExist", bin));
        assertEquals("false", page.call("ApitorFileSystem", "Plugin_IsExisted", bin));

        // This action, spelled without the underscore, takes only a folder name and creates it
        // directly in the documents folder.
        assertEquals("true", page.call("ApitorFileSystem", "PluginMkDir", "lessons"));
        assertTrue(new File(FileUtil.getExternalDocDir(context), "lessons").isDirectory());
    }

    @Test
    public void nameThatClimbsOutOfItsFileSystemIsRefused() throws Exception {
        assertEquals("false", page.call("ApitorFileSystem", "Plugin_WriteAllString", "music", "../x.txt", "t"));
        assertEquals("false", page.call("ApitorFileSystem", "Plugin_WriteAllBytes", "music", "../x.bin", "AQI="));
        assertEquals("false", page.call("ApitorFileSystem", "Plugin_MkDir", "music", "../x"));
        assertFalse(new File(FileUtil.getExternalDocDir(context), "x.txt").exists());
        assertFalse(new File(FileUtil.getExternalDocDir(context), "x").exists());

        // A file written directly in the documents folder, which the music file system can reach
        // only by climbing up.
        FileUtil.WriteAllString(FileUtil.joinPath(FileUtil.getExternalDocDir(context), "secret.txt"), "s");
        assertEquals("\"null\"", page.call("ApitorFileSystem", "Plugin_ReadAllString", "music", "../secret.txt"));
        // A refused name and a missing file give the same quoted null string.
        assertEquals("\"null\"", page.call("ApitorFileSystem", "Plugin_ReadAllString", "music", "missing.txt"));

        File outside = new File(context.getFilesDir(), "keep.txt");
        FileUtil.WriteAllString(outside.getPath(), "k");
        // Deleting outside the documents folder answers false and leaves the file in place.
        assertEquals("false", page.call("ApitorFileSystem", "Plugin_DelFileIfExist", outside.getPath()));
        assertTrue(outside.exists());
    }
}
