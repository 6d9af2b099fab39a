// Stand-in for the app's back-end, for tests and the start command: the door tests use to start, reset and read the one
// stub.BackendServer of this JVM.
package stub;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/**
 * Robolectric loads its own copy of every class, stub.* included, so this class reaches the one server through the
 * system class loader and exchanges only JDK types (Map, List, String) with it. It works the same from a plain main().
 * <pre>
 *   &#64;Before public void setUp() { Backend.start(); Backend.reset(); }
 *   Backend.table("users")            // live rows; change them to shape what the server answers
 *   Backend.data().get("sessions")    // token -&gt; user id of every login since the last reset
 * </pre>
 */
public final class Backend {

    private Backend() {}

    /** Starts the server once per JVM (later calls do nothing). */
    public static void start() { call("start"); }

    /** Reloads the seed and forgets all sessions. */
    public static void reset() { call("reset"); }

    /** The server's live data: the seed's tables (lists of maps of strings) and "sessions". */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> data() { return (Map<String, Object>) call("data"); }

    /** The live rows of one seed table, e.g. "users". */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> table(String name) { return (List<Map<String, Object>>) data().get(name); }

    private static Object call(String method) {
        try {
            return ClassLoader.getSystemClassLoader().loadClass("stub.BackendServer").getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("stand-in back-end: " + method, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stand-in back-end: " + method, e);
        }
    }
}
