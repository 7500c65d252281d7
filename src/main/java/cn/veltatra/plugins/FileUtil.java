package cn.veltatra.plugins;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers for the plug-ins and the local server. Paths are plain strings; each file system is
 * a folder of that name in the app's external documents folder.
 */
public class FileUtil {

    public static String joinPath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    public static String getExternalDocDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    }

    /** The documents folder itself for an empty name. */
    public static String getFileSysDir(Context context, String filesysname) {
        String docDir = getExternalDocDir(context);
        return filesysname == null || filesysname.isEmpty() ? docDir : joinPath(docDir, filesysname);
    }

    public static boolean isExisted(String path) {
        return new File(path).exists();
    }

    public static String ReadAllString(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    public static boolean WriteAllString(String path, String content) {
        return WriteAllBytes(path, content.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean WriteAllBytes(String path, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean mkdir(String path) {
        return new File(path).mkdirs();
    }

    public static boolean delFile(String path) {
        return new File(path).delete();
    }
}
