import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

// Build step: packs the files of a folder as ImageLoader.readPak reads them:
// an int count, then for each file its name (UTF), its length (int) and its bytes.
// Usage: java src/build/Pack.java <pack file> <folder>
public class Pack {
    public static void main(String[] args) throws Exception {
        File[] files = new File(args[1]).listFiles();
        // Sorted so the pack lists files in the same order on every build, whatever order
        // listFiles returns.
        Arrays.sort(files);
        // The absolute path always has a parent, so a bare pack name still works; mkdirs lets the
        // pack go into a folder not yet made.
        new File(args[0]).getAbsoluteFile().getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[0]))) {
            out.writeInt(files.length);
            for (File f : files) {
                byte[] data = Files.readAllBytes(f.toPath());
                out.writeUTF(f.getName());
                out.writeInt(data.length);
                out.write(data);
            }
        }
    }
}
