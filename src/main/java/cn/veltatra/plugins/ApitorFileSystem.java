/*
 * Exposes file operations to the web layer as plugin methods that read their arguments from a
 * JSONArray and return values wrapped by JSUtil.wrapJsVar. Most methods check a path against a
 * base directory from FileUtil with isInsideDir before touching the file, using the Context saved
 * in onStart. A path outside the base gives false, or the string "null" for a read. Write and read
 * exceptions are caught and turned into those same results.
 */
package cn.veltatra.plugins;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.Base64;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;

public class ApitorFileSystem extends StandardFeature {

    /**
     * Set in onStart and read by every method that asks FileUtil for a base directory; it is null
     * before onStart runs.
     */
    private Context context;

    @Override
    public void onStart(Context context, Bundle savedInstanceState, String[] runtimeArgs) {
        this.context = context;
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links, so base + "/../x"
     * resolves outside base and gives false. The separator is appended before the prefix test so
     * "/data/docs2" does not count as inside "/data/docs". The base itself counts as inside, and a
     * path that cannot be canonicalized gives false.
     */
    private static boolean isInsideDir(String baseDir, String target) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = new File(target).getCanonicalPath();
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


// 删除文件
    public String Plugin_DelFileIfExist(IWebview pWebview, JSONArray array) {
        String filename = array.optString(0);
        // The argument is checked as given, so it must already be a full path inside the external
        // document directory, not a name relative to it.
        if (!isInsideDir(FileUtil.getExternalDocDir(context), filename)) {
            return JSUtil.wrapJsVar(false);
        }
        FileUtil.delFile(filename);
        return JSUtil.wrapJsVar(true);
    }

    public String PluginMkDir(IWebview pWebview, JSONArray array) {
        String dirname = array.optString(0);
        System.out.println("创建文件：" + dirname);

        String basePath = FileUtil.getExternalDocDir(context);
        // mkdir creates only the last path segment and returns false, which is ignored here, when
        // the parent is missing or the directory already exists; the method reports true either
        // way.
        File file = new File(basePath + "/" + dirname);
        file.mkdir();

        FileUtil.WriteAllString(dirname+".txt","sssssssssssssssssss");

        System.out.println("是否存在文件：" + FileUtil.isExisted(dirname+".txt"));

        File externalDir = context.getExternalCacheDir();
        if (externalDir != null) {
            externalDir = externalDir.getParentFile();
        }
        System.out.println("是否存在文件：" + Environment.getExternalStorageState());

        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_MkDir(IWebview pWebview, JSONArray array) {
        String filesysname = array.optString(0);
        String dirname = array.optString(1);

        System.out.println("Plugin_MkDir:filesysname：" + filesysname + ",dirname=" + dirname);

        // filesysname picks the base directory, and the check runs on the joined path, so a
        // dirname whose ".." segments escape the base is refused.
        String baseDir = FileUtil.getFileSysDir(context, filesysname);
        String targetDir = FileUtil.joinPath(baseDir, dirname);
        if (!isInsideDir(baseDir, targetDir)) {
            return JSUtil.wrapJsVar(false);
        }
        System.out.println("Plugin_MkDir：需创建的文件夹targetDir=" + targetDir);
        FileUtil.mkdir(targetDir);
        return JSUtil.wrapJsVar(true);
    }

    public String Plugin_IsExisted(IWebview pWebview, JSONArray array) {
        // The name goes to FileUtil unchanged, with no base directory and no containment check.
        String fileName = array.optString(0);
        return JSUtil.wrapJsVar(FileUtil.isExisted(fileName));
    }

    public String Plugin_WriteAllBytes(IWebview pWebview, JSONArray array) {
        try {
            String filesysname = array.optString(0);
            String filename = array.optString(1);
            String contentBase64 = array.optString(2);

            System.out.println("Plugin_WriteAllBytes:filesysname：" + filesysname + ",filename=" + filename);

            String baseDir = FileUtil.getFileSysDir(context, filesysname);
            String targetFile = FileUtil.joinPath(baseDir, filename);
            if (!isInsideDir(baseDir, targetFile)) {
                return JSUtil.wrapJsVar(false);
            }

            // Missing parent directories are created so a filename with subfolders can be written
            // in one call.
            File file = new File(targetFile);
            File fileParent = file.getParentFile();
            if (!fileParent.exists()) {
                fileParent.mkdirs();
            }

            System.out.println("Plugin_WriteAllBytes：最终所写入的文件内容targetFile=" + targetFile);
            // The third argument is Base64 text and is decoded to raw bytes before writing; a
            // decoding or write failure lands in the catch and returns false.
            FileUtil.WriteAllBytes(targetFile, Base64.decode2bytes(contentBase64));
            return JSUtil.wrapJsVar(true);
        } catch (Exception e) {
            e.printStackTrace();
            return JSUtil.wrapJsVar(false);
        }
    }

    public String Plugin_WriteAllString(IWebview pWebview, JSONArray array) {
        try {
            String filesysname = array.optString(0);
            String filename = array.optString(1);
            String content = array.optString(2);

            System.out.println("Plugin_WriteAllBytes:filesysname：" + filesysname + ",filename=" + filename);

            String baseDir = FileUtil.getFileSysDir(context, filesysname);
            String targetFile = FileUtil.joinPath(baseDir, filename);
            if (!isInsideDir(baseDir, targetFile)) {
                return JSUtil.wrapJsVar(false);
            }

            File file = new File(targetFile);
            File fileParent = file.getParentFile();
            if (!fileParent.exists()) {
                fileParent.mkdirs();
            }

            System.out.println("Plugin_WriteAllString：最终所写入的文件内容targetFile=" + targetFile);
            FileUtil.WriteAllString(targetFile, content);
            return JSUtil.wrapJsVar(true);
        } catch (Exception e) {
            e.printStackTrace();
            return JSUtil.wrapJsVar(false);
        }
    }

    public String Plugin_ReadAllString(IWebview pWebview, JSONArray array) {
        try {
            String filesysname = array.optString(0);
            String filename = array.optString(1);

            System.out.println("Plugin_ReadAllString:filesysname：" + filesysname + ",filename=" + filename);

            String baseDir = FileUtil.getFileSysDir(context, filesysname);
            String targetFile = FileUtil.joinPath(baseDir, filename);
            if (!isInsideDir(baseDir, targetFile)) {
                // A rejected path and any exception both return the string "null" rather than a JS
                // null, so a file whose content is exactly "null" reads the same way.
                return JSUtil.wrapJsVar("null");
            }

            System.out.println("Plugin_ReadAllString：最终所读写的文件内容targetFile=" + targetFile);
            String fileContent = FileUtil.ReadAllString(targetFile);
            System.out.println("Plugin_ReadAllString：targetFile=" + targetFile +",content="+fileContent);
            return JSUtil.wrapJsVar(fileContent);
        } catch (Exception e) {
            e.printStackTrace();
            return JSUtil.wrapJsVar("null");
        }
    }

}
