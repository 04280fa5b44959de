package performance;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

/**
 * Creates Firebase Performance traces. The caller starts and stops each trace.
 */
public class PerformanceMonitor {

    private static final PerformanceMonitor instance = new PerformanceMonitor();

    public static PerformanceMonitor getInstance() {
        return instance;
    }

    public Trace createTrace(String name) {
        return FirebasePerformance.getInstance().newTrace(name);
    }
}
