package agent.restart;

import com.mirotra.andfiles.helper.DeviceAgentMain;

import java.io.File;
import java.io.IOException;

import agent.admin.Lifecycle;

/**
 * agent:restart: start() launches a successor agent the way the app's activation does (same nice
 * name, same CLASSPATH, own session, output to agent-stderr.log); stop() ends this agent. The
 * successor waits for this agent's pid lock before it serves.
 */
public final class AgentRestarter implements Lifecycle {
    public static final String NICE_NAME = "com.mirotra.andfiles.helper:device_agent";
    public final DeviceAgentMain agent;

    public AgentRestarter(DeviceAgentMain agent) {
        this.agent = agent;
    }

    @Override
    public void start() throws IOException {
        String classpath = System.getenv("CLASSPATH");
        if (classpath == null || classpath.isEmpty()) throw new IOException("CLASSPATH unknown");
        File setsid = new File("/system/bin/setsid");
        ProcessBuilder builder = setsid.canExecute()
                ? new ProcessBuilder(setsid.getPath(), "/system/bin/app_process", "/",
                        "--nice-name=" + NICE_NAME, DeviceAgentMain.class.getName())
                : new ProcessBuilder("/system/bin/app_process", "/",
                        "--nice-name=" + NICE_NAME, DeviceAgentMain.class.getName());
        builder.environment().put("CLASSPATH", classpath);
        File log = new File(DeviceAgentMain.agentDir, "agent-stderr.log");
        builder.redirectInput(new File("/dev/null"));
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        builder.redirectErrorStream(true);
        builder.start();
    }

    @Override
    public void stop() {
        agent.stop();
    }
}
