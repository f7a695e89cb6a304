package com.welsanor.inteam.calls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The sipp peer for the call tests of issue 16 (CallsFlow has the signed-in app). */
final class CallSteps {
    private CallSteps() {
    }

    /** tools/sip-peer.sh with the given arguments and environment ("NAME=value" first). */
    static void peer(String... args) throws Exception {
        File root = new File(".").getCanonicalFile();
        while (!new File(root, "tools/sip-peer.sh").exists()) {
            root = root.getParentFile();
        }
        List<String> command = new ArrayList<>();
        command.add(new File(root, "tools/sip-peer.sh").getPath());
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (command.size() == 1 && eq > 0 && arg.substring(0, eq).matches("[A-Z_]+")) {
                builder.environment().put(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                command.add(arg);
            }
        }
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes());
        if (!process.waitFor(20, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("sip-peer " + String.join(" ", args) + ": " + out);
        }
    }
}
