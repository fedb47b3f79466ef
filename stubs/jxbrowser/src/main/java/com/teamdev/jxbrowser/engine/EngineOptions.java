/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** Options an engine is created with. */
public final class EngineOptions {
    private final Builder b;

    private EngineOptions(Builder b) {
        this.b = b;
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder(renderingMode);
    }

    public RenderingMode renderingMode() { return b.renderingMode; }
    public Optional<String> licenseKey() { return Optional.ofNullable(b.licenseKey); }
    public Optional<Path> userDataDir() { return Optional.ofNullable(b.userDataDir); }
    public Optional<Path> chromiumDir() { return Optional.ofNullable(b.chromiumDir); }
    public Optional<Language> language() { return Optional.ofNullable(b.language); }
    public Optional<Integer> remoteDebuggingPort() { return Optional.ofNullable(b.remoteDebuggingPort); }
    public boolean isFileAccessFromFilesAllowed() { return b.fileAccess; }
    public List<String> switches() { return Collections.unmodifiableList(b.switches); }

    public static final class Builder {
        private final RenderingMode renderingMode;
        private String licenseKey;
        private Path userDataDir;
        private Path chromiumDir;
        private Language language;
        private Integer remoteDebuggingPort;
        private boolean fileAccess;
        private final List<String> switches = new ArrayList<>();

        private Builder(RenderingMode renderingMode) {
            this.renderingMode = renderingMode;
        }

        public Builder licenseKey(String key) { this.licenseKey = key; return this; }
        public Builder userDataDir(Path dir) { this.userDataDir = dir; return this; }
        public Builder chromiumDir(Path dir) { this.chromiumDir = dir; return this; }
        public Builder language(Language lang) { this.language = lang; return this; }
        public Builder remoteDebuggingPort(int port) { this.remoteDebuggingPort = port; return this; }
        public Builder allowFileAccessFromFiles() { this.fileAccess = true; return this; }
        public Builder addSwitch(String sw) { this.switches.add(sw); return this; }
        public Builder disableWebSecurity() { this.switches.add("--disable-web-security"); return this; }
        public EngineOptions build() { return new EngineOptions(this); }
    }
}
