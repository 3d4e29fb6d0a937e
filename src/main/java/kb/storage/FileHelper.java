/*
 * Finds a local file for an image name or path, trying an existing absolute path first and then
 * the same text in the app's external cache folder.
 */
package kb.storage;

import java.io.File;

import app.storage.DeviceUtils;

public class FileHelper {

    // An existing absolute path as it is, else that name in the external cache folder, else "".
    public static String resolvePath(String img) {
        File file = new File(img);
        if (file.isAbsolute() && file.exists()) {
            return img;
        }
        file = new File(DeviceUtils.getCacheDirPath(img));
        return file.exists() ? file.getPath() : "";
    }
}
