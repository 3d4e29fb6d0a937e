/*
 * Process-wide singleton whose exitApp kills the current process at once, ignoring its argument.
 */
package app.storage;

import android.os.Process;

public class DataStore {

    private static final DataStore instance = new DataStore();

    private DataStore() {
    }

    public static DataStore getInstance() {
        return instance;
    }

    // Ends the app's process; the code is kept for callers that pass one.
    public void exitApp(int code) {
        Process.killProcess(Process.myPid());
    }
}
