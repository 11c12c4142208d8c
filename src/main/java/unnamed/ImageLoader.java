package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

    private static Class resourceClass;
    /**
     * Empty until a pack is loaded, so loadImage then reads only resources.
     */
    private static Hashtable pak = new Hashtable();
    private static Hashtable cache = new Hashtable();

    public static void setResourceClass(Class c) {
        resourceClass = c;
    }

    public static void loadPak(String path) {
        pak = readPak(resourceClass, path);
    }

    // A pack is an int count, then for each file its name (UTF), its length (int) and its bytes.
    static Hashtable readPak(Class c, String path) {
        Hashtable files = new Hashtable();
        try {
            // A missing or short pack throws inside the try, and the files read before the error
            // are kept.
            DataInputStream in = new DataInputStream(c.getResourceAsStream(path));
            for (int n = in.readInt(); n > 0; n--) {
                String name = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                files.put(name, data);
            }
            in.close();
        } catch (Exception e) {
        }
        // Empty when the pack cannot be read at all.
        return files;
    }

    // The image of that file, from the pack by its name, else the resource at path; null where there is neither.
    public static Image loadImage(String path, boolean keep) {
        // Keyed by file name alone: the same name in two folders shares one cache and pack entry.
        String name = path.substring(path.lastIndexOf('/') + 1);
        Image img = (Image) cache.get(name);
        if (img != null)
            return img;
        try {
            byte[] data = (byte[]) pak.get(name);
            if (data != null) {
                img = Image.createImage(data, 0, data.length);
            } else {
                InputStream in = resourceClass.getResourceAsStream(path);
                if (in == null)
                    return null;
                img = Image.createImage(in);
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
        // Only images loaded with keep are cached; the others are made again on each call.
        if (keep)
            cache.put(name, img);
        return img;
    }

    public static void clearCache() {
        cache.clear();
    }
}
