/*
 * Collects intent parts through chained setters and turns them into one am start argument list in
 * a fixed order: -a, -d, -t, -f, -n, then the extras in the order they were added. Unset parts are
 * left out. execShellCmd returns nothing; the exit code, output and any error only reach the log.
 */
package com.jalnoren.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and runs an "am start" command line, the shell way to start an activity.
 */
public class ShellCmdBuilder {

    private static final String TAG = "ShellCmdBuilder";

    private String action;
    private int flags;
    private String dataUri;
    private String mimeType;
    private String component;
    private final List<String> extras = new ArrayList<String>();

    /**
     * 是否用shell命令启动activity
     */
    public static boolean isCmdStartActivity() {
        // Only the exact string "1" turns the shell route on; a missing key reads as "0".
        return "1".equals(SpUtil.getString("cmd_start_activity", "0"));
    }

    public static ShellCmdBuilder get() {
        // A fresh builder on every call, so no settings carry over between commands.
        return new ShellCmdBuilder();
    }

    public ShellCmdBuilder setAction(String action) {
        this.action = action;
        return this;
    }

    public ShellCmdBuilder addFlags(int flags) {
        // Flags accumulate by OR: adding 0x10000000 twice still gives 268435456.
        this.flags |= flags;
        return this;
    }

    public ShellCmdBuilder setDataUri(String dataUri) {
        this.dataUri = dataUri;
        return this;
    }

    public ShellCmdBuilder setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public ShellCmdBuilder setComponent(String pkg, String cls) {
        this.component = pkg + "/" + cls;
        return this;
    }

    /**
     * --ez passes a boolean extra and --es a string extra, each as option, key, value.
     */
    public ShellCmdBuilder addParam(String key, boolean value) {
        extras.add("--ez");
        extras.add(key);
        extras.add(String.valueOf(value));
        return this;
    }

    public ShellCmdBuilder addParam(String key, String value) {
        extras.add("--es");
        extras.add(key);
        extras.add(value);
        return this;
    }

    private static void addOption(List<String> cmd, String option, String value) {
        if (value != null) {
            cmd.add(option);
            cmd.add(value);
        }
    }

    /**
     * Runs the command with each argument apart, so a value with spaces stays one argument.
     */
    public void execShellCmd() {
        List<String> cmd = new ArrayList<String>();
        cmd.add("am");
        cmd.add("start");
        addOption(cmd, "-a", action);
        addOption(cmd, "-d", dataUri);
        addOption(cmd, "-t", mimeType);
        // Zero flags leave out -f entirely.
        if (flags != 0) {
            addOption(cmd, "-f", String.valueOf(flags));
        }
        addOption(cmd, "-n", component);
        cmd.addAll(extras);
        LogUtil.e(TAG, "execShellCmd()-->" + cmd);
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            // The merged output is read to its end before waitFor, so the process cannot block on
            // a full pipe.
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            reader.close();
            LogUtil.e(TAG, "execShellCmd()-->exit=" + process.waitFor() + "  output=" + output);
        } catch (IOException | InterruptedException e) {
            LogUtil.e(TAG, "execShellCmd()-->" + e);
        }
    }
}
