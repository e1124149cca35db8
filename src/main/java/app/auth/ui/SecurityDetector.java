/*
 * Decides whether the runtime looks safe by running check groups in a fixed order and returning
 * false at the first group that finds something. The first group checks installed packages, mount
 * info, memory maps and an su probe. The three FridaCheckTask probes then run in parallel, with
 * their result cached for 30 seconds, followed by the debugger checks and finally the app's
 * debuggable flag. appContext must be set before isSafeEnv is called, or it throws
 * IllegalStateException.
 */
package app.auth.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import util.ApiCompat;

/**
 安全检测器。
 一次性执行所有安全检测相关的方法，用于判断当前设备的运行环境是否安全：

 1）Frida检测：检测Frida框架（用于动态逆向和hook）的运行状态。
 2）Debugger检测：检测是否有调试器连接或附加到当前进程。
 3）Magisk检测：检测是否安装或运行了Magisk（Android的root解决方案）。
 5）综合安全检测：综合上述检测结果，返回一个boolean表示环境是否安全。
 */
public abstract class SecurityDetector {
    private static final String TAG = "SecurityDetector";

    // Frida检测缓存
    public static Boolean fridaCache = null;
    /** When fridaCache was filled; it is used for 30 s after that. */
    public static long fridaCacheTime = 0;
    public static final int[] fridaPorts = {27042, 27047, 8888, 9999};
    /**
     * Substrings matched against raw memory map lines and against lowercased thread names; every
     * entry is lowercase, which the thread-name match relies on.
     */
    public static final String[] fridaKeywords = {
            "frida-agent", "libfrida", "gum-js", "gadget",
            "frida-gadget", "re.frida.server", "linjector"
    };
    /**
     * Volatile so that a value written on one thread is seen by threads calling isSafeEnv, which
     * reads it once into a local.
     */
    public static volatile Context appContext;

    /**
     * 检测调试器是否附加（结合应用层和系统层检测）
     *
     * 使用Linux内核/proc文件系统的进程状态信息，监控调试器的附加状态
     */
    public static boolean isDebuggerAttached() {
        // 应用层检测
        if (Debug.isDebuggerConnected()) {
            Log.w(TAG, "检测到调试器连接");
            return true;
        }

        // 系统层检测 - 监控当前进程状态，检查TracerPid异常
        File procStatus = new File("/proc/self/status");
        if (procStatus.exists() && procStatus.canRead()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(procStatus))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("TracerPid:")) {
                        // The text after the first colon is trimmed and compared as a string, e.g.
                        // "TracerPid:\t1234" gives "1234", which is not "0", so the process counts
                        // as traced.
                        String tracerPidStr = line.substring(line.indexOf(":") + 1).trim();
                        // TracerPid为0表示无调试器附加，非0表示有调试器附加
                        boolean isDebuggerAttached = !"0".equals(tracerPidStr);
                        if (isDebuggerAttached) {
                            Log.w(TAG, "检测到TracerPid");
                            return true;
                        }
                        // Only the first TracerPid line matters; when its value is 0 the scan
                        // stops there.
                        break;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "读取进程状态失败", e);
            }
        }

        // Reached when no debugger was seen, the status file was missing or unreadable, or reading
        // it failed.
        return false;
    }

    /**
     * 完整的安全环境检测
     *
     * @return true=安全环境，false=不安全环境
     */
    public static boolean isSafeEnv() {
        if (appContext == null) {
            throw new IllegalStateException("RootCheckingManagerNew未初始化！请先调用init()");
        }
        Context context = appContext;

        // 【Magisk 检测】应用包、挂载信息、内存映射、su 命令
        boolean magiskFound = false;
        // Package names are checked in order, and the first one found ends the search.
        String[] pkgs = {"com.topjohnwu.magisk", "me.weishu.exp", "com.virb3.trustme", "com.devadvance.rootcloak"};
        PackageManager pm = context.getPackageManager();
        for (String pkg : pkgs) {
            try {
                // NameNotFoundException means absent; with MATCH_UNINSTALLED_PACKAGES, a package
                // removed while keeping its data is also found.
                if (pm.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.GET_META_DATA) != null) {
                    Log.w(TAG, "发现Magisk应用包: " + pkg);
                    magiskFound = true;
                    break;
                }
            } catch (PackageManager.NameNotFoundException ignored) { }
        }

        // Each later check runs only if the earlier ones found nothing, so this order decides
        // which log message appears.
        if (!magiskFound) {
            File mountinfo = new File("/proc/self/mountinfo");
            if (mountinfo.exists() && mountinfo.canRead()) {
                try (BufferedReader br = new BufferedReader(new FileReader(mountinfo))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.contains("magisk") || line.contains("/debug_ramdisk")) {
                            Log.w(TAG, "发现可疑挂载: " + line);
                            magiskFound = true;
                            break;
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "读取mountinfo失败", e);
                }
            }
        }

        if (!magiskFound) {
            File maps = new File("/proc/self/maps");
            if (maps.exists() && maps.canRead()) {
                try (BufferedReader br = new BufferedReader(new FileReader(maps))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // A line counts only if it holds one of the two words and also one of the
                        // two path fragments; matching is case-sensitive.
                        if ((line.contains("magisk") || line.contains("zygisk")) &&
                                (line.contains("/data/") || line.contains("/adb/"))) {
                            Log.w(TAG, "发现可疑的Zygisk内存映射: " + line);
                            magiskFound = true;
                            break;
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "读取/proc/self/maps失败", e);
                }
            }
        }
        if (!magiskFound) {
            try {
                // Where no su binary can be started, start() throws IOException, which the catch
                // below swallows as a clean result.
                Process process = new ProcessBuilder("su", "-v").start();

                // 读取第一行输出
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                // readLine waits until the process writes a line or closes its output, and only
                // the first line is examined.
                String output = reader.readLine();

                // 先检查输出，再检查进程是否按时结束
                if (output != null) {
                    // 1. 检查是否包含Magisk
                    String lowerOutput = output.toLowerCase();
                    if (lowerOutput.contains("magisk")) {
                        Log.w(TAG, "su二进制包含Magisk标识: " + output);
                        magiskFound = true;
                    }
                    // 2. 检查是否包含版本格式
                    else if (Pattern.matches(".*\\d+\\.\\d+.*", output)) {
                        // Reached for any line holding digits, a dot and digits anywhere, e.g.
                        // "25.2" or "v1.0 build".
                        Log.w(TAG, "su返回版本信息（可疑）: " + output);
                        magiskFound = true;
                    }
                }

                if (!magiskFound) {
                    // API 26 及以上等待进程结束；更低版本一律按超时处理
                    boolean finished = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? ApiCompat.waitFor(process, TimeUnit.SECONDS) : false;

                    // Below API 26, finished is always false, so once su has started and its
                    // output did not match, this branch always marks the device as rooted.
                    if (!finished) {
                        process.destroy();
                        Log.w(TAG, "su命令执行超时（可能被拦截）");
                        magiskFound = true;
                    }
                }
                // Let go of the process and its output in every case.
                process.destroy();

            } catch (IOException | InterruptedException e) {
                // 抛出异常也是正常的（无root）
            }
        }
        // Any root finding returns false before the Frida and debugger checks run.
        if (magiskFound) return false;

        /** 【Frida 检测】 只在 Magisk 检测未发现问题时才执行。 */

        // 步骤1: 检查缓存
        final long ts = System.currentTimeMillis();
        boolean isFridaEnv;
        // A cached result is reused if it was filled less than 30000 ms ago, e.g. one filled at
        // t=100000 is reused at t=129999 and recomputed at t=130000.
        if (fridaCache != null && ts - fridaCacheTime < 30000L) {
            isFridaEnv = fridaCache;
        } else {
            // 步骤2: 创建线程池并启动三个并行检测
            ExecutorService executor = Executors.newFixedThreadPool(3);
            List<Callable<Boolean>> tasks = new ArrayList<>();

            tasks.add(new FridaCheckTask(0));
            tasks.add(new FridaCheckTask(1));
            tasks.add(new FridaCheckTask(2));

            // 步骤3: 执行检测并收集结果（设置2秒超时）
            boolean fridaDetected = false;
            try {
                // invokeAll waits up to 2 seconds for all three tasks and cancels any still
                // running, so a slow probe counts as not detected.
                List<Future<Boolean>> futures = executor.invokeAll(tasks, 2, TimeUnit.SECONDS);
                //检查每个任务的结果
                for (Future<Boolean> future : futures) {
                    // Cancelled or unfinished futures are skipped. A task that threw makes get()
                    // throw ExecutionException, which jumps to the catch below and leaves the
                    // remaining futures unchecked.
                    if (future.isDone() && !future.isCancelled() && Boolean.TRUE.equals(future.get())) {
                        fridaDetected = true;
                        fridaCache = Boolean.TRUE;
                        executor.shutdownNow(); /* 发现 Frida 后终止其他检测 */
                        Log.w(TAG, "检测到Frida运行环境");
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Frida检测异常", e);
            } finally {
                // 确保线程池必须关闭
                executor.shutdown();
            }
            // 步骤4: 缓存结果
            isFridaEnv = fridaDetected;
            // Time and value are both set from this run: TRUE was stored inside the loop on
            // detection, and FALSE is stored otherwise.
            fridaCacheTime = ts;
            if (!isFridaEnv) fridaCache = Boolean.FALSE;
        }
        if (isFridaEnv) return false;

        /** 【调试器检测】 检测调试器是否附加（结合应用层和系统层检测）。 */
        if (isDebuggerAttached()) return false;

        // If reading the flags throws, debuggable stays 0 and the app counts as not debuggable.
        int debuggable = 0;
        try {
            // FLAG_DEBUGGABLE is masked out of the flags; a non-zero result means the app is built
            // debuggable, and the method then reports an unsafe environment.
            debuggable = context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (Exception e) {
            /* 忽略异常 */
        }
        /* 判断调试模式 */
        return debuggable == 0;
    }
}
