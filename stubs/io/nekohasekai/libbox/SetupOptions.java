// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** Options passed once to {@link Libbox#setup}. */
public final class SetupOptions {
    private String basePath;
    private String workingPath;
    private String tempPath;
    private boolean fixAndroidStack;
    private int commandServerListenPort;
    private long logMaxLines;
    private boolean debug;
    private String crashReportSource;
    private String appVersion;
    private String appMarketingVersion;
    private boolean oomKillerEnabled;
    private long oomMemoryLimit;
    private boolean powerReportEnabled;

    public String getBasePath() { return basePath; }
    public void setBasePath(String value) { basePath = value; }
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String value) { workingPath = value; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String value) { tempPath = value; }
    public boolean getFixAndroidStack() { return fixAndroidStack; }
    public void setFixAndroidStack(boolean value) { fixAndroidStack = value; }
    public int getCommandServerListenPort() { return commandServerListenPort; }
    public void setCommandServerListenPort(int value) { commandServerListenPort = value; }
    public long getLogMaxLines() { return logMaxLines; }
    public void setLogMaxLines(long value) { logMaxLines = value; }
    public boolean getDebug() { return debug; }
    public void setDebug(boolean value) { debug = value; }
    public String getCrashReportSource() { return crashReportSource; }
    public void setCrashReportSource(String value) { crashReportSource = value; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String value) { appVersion = value; }
    public String getAppMarketingVersion() { return appMarketingVersion; }
    public void setAppMarketingVersion(String value) { appMarketingVersion = value; }
    public boolean getOomKillerEnabled() { return oomKillerEnabled; }
    public void setOomKillerEnabled(boolean value) { oomKillerEnabled = value; }
    public long getOomMemoryLimit() { return oomMemoryLimit; }
    public void setOomMemoryLimit(long value) { oomMemoryLimit = value; }
    public boolean getPowerReportEnabled() { return powerReportEnabled; }
    public void setPowerReportEnabled(boolean value) { powerReportEnabled = value; }
}
