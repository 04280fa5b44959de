package com.quaridor.ccmd.actions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActZProbeTest {
    @Test public void a() throws Exception { loop(); }
    @Test public void b() throws Exception { loop(); }
    @Test public void c() throws Exception { loop(); }
    @Test public void d() throws Exception { loop(); }
    @Test public void e() throws Exception { loop(); }
    @Test public void f() throws Exception { loop(); }
    @Test public void g() throws Exception { loop(); }
    @Test public void h() throws Exception { loop(); }

    static boolean sampling;
    static void threads() {
        if (!sampling) {
            sampling = true;
            Thread sampler = new Thread(() -> {
                try (java.io.PrintWriter out = new java.io.PrintWriter(new java.io.FileWriter("/tmp/actprobe/samples.txt", true), true)) {
                    while (true) {
                        Thread.sleep(1000);
                        for (java.util.Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet()) {
                            if (!en.getKey().getName().startsWith("SDK")) continue;
                            out.println("== " + System.currentTimeMillis());
                            StackTraceElement[] st = en.getValue();
                            for (int i = 0; i < Math.min(60, st.length); i++) out.println("   " + st[i]);
                        }
                    }
                } catch (Exception e) {
                }
            });
            sampler.setDaemon(true);
            sampler.start();
        }
        java.util.Map<String, Integer> m = new java.util.TreeMap<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) m.merge(t.getName().replaceAll("[0-9]+", "#") + ":" + t.getState(), 1, Integer::sum);
        System.err.println("PROBE threads " + Thread.activeCount() + " " + m + " heap " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000000);
    }
    static void dump() throws Exception {
            StringBuilder sb = new StringBuilder();
            for (java.util.Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet()) {
                sb.append("\n== ").append(en.getKey().getName()).append(' ').append(en.getKey().getState()).append('\n');
                for (StackTraceElement s : en.getValue()) sb.append("   ").append(s).append('\n');
            }
            sb.append("\nLOOPER: ").append(org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());
            java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/actprobe/dump" + System.nanoTime() + ".txt"), sb.toString());
    }
    private void loop() throws Exception {
        long t = System.currentTimeMillis();
        try {
            ActUi.open(null);
        } catch (AssertionError e) {
            StringBuilder sb = new StringBuilder();
            for (java.util.Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet()) {
                sb.append("\n== ").append(en.getKey().getName()).append(' ').append(en.getKey().getState()).append('\n');
                for (StackTraceElement s : en.getValue()) sb.append("   ").append(s).append('\n');
            }
            sb.append("\nLOOPER: ").append(org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());
            java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/actprobe/dump" + System.nanoTime() + ".txt"), sb.toString());
            throw e;
        } finally {
            System.err.println("PROBE open took " + (System.currentTimeMillis() - t));
            ActUi.reset();
        }
    }
}
