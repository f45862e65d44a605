package tv.teldelio.home.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs shell commands, as root through `su -c` (exec) or as the app's own user (execNoSu).
 * The output (stdout and stderr together) is returned, or null when the command cannot be run.
 */
public class Rooted {
    private static final String TAG = "Rooted";

    public static String exec(String cmd) {
        return run("su", "-c", cmd);
    }

    public static String execNoSu(String cmd) {
        return run("sh", "-c", cmd);
    }

    /**
     * Whether `su` gives a root shell.
     */
    public static boolean isRooted() {
        String out = exec("id");
        return out != null && out.contains("uid=0");
    }

    private static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            InputStream in = process.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            process.waitFor();
            String output = out.toString("UTF-8");
            Log.d(TAG, command[command.length - 1] + " -> " + output);
            return output;
        } catch (Exception e) {
            Log.e(TAG, "failed to run " + command[command.length - 1] + ": " + e);
            return null;
        }
    }
}
