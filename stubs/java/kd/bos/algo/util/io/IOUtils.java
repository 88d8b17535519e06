// Stand-in for the host platform (kd.bos): closes a resource, ignoring failures.
package kd.bos.algo.util.io;

public class IOUtils {
    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
            // closing quietly
        }
    }
}
