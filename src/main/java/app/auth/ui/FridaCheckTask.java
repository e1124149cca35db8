/*
 * Runs one of three in-process probes chosen by taskType and returns true at the first match: it
 * scans memory map lines, tries local TCP connections on a list of ports, or scans thread names
 * and stack frames. The keyword and port lists come from SecurityDetector's shared static arrays,
 * so editing those arrays changes every probe. Each instance is a Callable meant for an executor;
 * SecurityDetector.isSafeEnv submits types 0, 1 and 2 together and counts any finished true result
 * as detection.
 */
package app.auth.ui;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Frida 检测子任务：按任务类型执行一种检测，检测到 Frida 特征时返回 true。
 */
public final class FridaCheckTask implements Callable<Boolean> {
    private static final String TAG = "SecurityDetector";

    public final int taskType;

    public FridaCheckTask(int taskType) {
        this.taskType = taskType;
    }

    @Override
    public final Boolean call() {
        // Any type other than 0 or 1, including negative values, falls through to the thread
        // check.
        switch (taskType) {
            case 0: // 内存映射
                return checkMemoryMaps();
            case 1: // 端口扫描
                return checkPorts();
            case 2: // 线程调用栈检测
            default:
                return checkThreads();
        }
    }

    private boolean checkMemoryMaps() {
        File maps = new File("/proc/self/maps");
        if (maps.exists() && maps.canRead()) {
            try (BufferedReader br = new BufferedReader(new FileReader(maps))) {
                String line;
                while ((line = br.readLine()) != null) {
                    for (String keyword : SecurityDetector.fridaKeywords) {
                        if (line.contains(keyword)) {
                            Log.w(TAG, "内存映射中发现Frida特征: " + line);
                            return true;
                        }
                    }
                    // Matching here is case-sensitive on the raw line: an anonymous mapping only
                    // counts if its text also holds one of the two lowercase words.
                    if (line.contains("anon") && (line.contains("frida") || line.contains("gadget"))) {
                        Log.w(TAG, "匿名内存中发现可疑映射: " + line);
                        return true;
                    }
                }
            } catch (IOException e) {
                // A read failure is logged and treated as not found, so an I/O error never counts
                // as detection; the same holds for a missing or unreadable file.
                Log.e(TAG, "读取内存映射失败", e);
            }
        }
        return false;
    }

    private boolean checkPorts() {
        for (int port : SecurityDetector.fridaPorts) {
            try (Socket socket = new Socket()) {
                // A connect that completes within 300 ms means something listens on that loopback
                // port. A refusal or timeout throws, and the next port is tried, so with four
                // closed ports that all time out the loop takes about 4 × 300 = 1200 ms.
                socket.connect(new InetSocketAddress("127.0.0.1", port), 300);
                Log.w(TAG, "检测到Frida端口开放: " + port);
                return true;
            } catch (IOException ignored) { }
        }
        return false;
    }

    private boolean checkThreads() {
        try {
            Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
            for (Thread t : threads.keySet()) {
                // Thread names are lowercased so keyword matches ignore case; this works because
                // every keyword in the list is lowercase.
                String tName = t.getName().toLowerCase();
                for (String keyword : SecurityDetector.fridaKeywords) {
                    if (tName.contains(keyword)) {
                        Log.w(TAG, "发现可疑线程: " + tName);
                        return true;
                    }
                }

                StackTraceElement[] stack = threads.get(t);
                for (StackTraceElement ste : stack) {
                    // This check's own frames name "frida" too; they are not injected code.
                    if (ste.getClassName().equals(FridaCheckTask.class.getName())) continue;
                    String className = ste.getClassName().toLowerCase();
                    // Frame class names are matched on two short substrings rather than the
                    // keyword list, so any lowercased class name containing either one is a hit.
                    if (className.contains("frida") || className.contains("gum")) {
                        Log.w(TAG, "线程堆栈中发现Frida调用: " + className);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException from getAllStackTraces, is logged and
            // reported as no detection.
            Log.e(TAG, "检查线程时出错", e);
        }
        return false;
    }
}
