/*
 * Boots and tears down the plugin: onEnable builds every service and module, pushes the config
 * into them through applyConfig, then starts the performance monitor, diagnostics and spike
 * recorder and wires the lunarlag command. Health changes reported by PerformanceMonitor arrive at
 * onHealthChange, which forwards each one to the Discord notifier and raises admin alerts for
 * recovery and for STRAINED or worse. The sweep budget, chunks-per-pass limit and message prefix
 * are cached here on each config apply and exposed through accessors alongside the shared
 * components. onDisable stops each component that was created and skips any that are still null.
 */
package com.privetro.lag;

import com.privetro.lag.command.LunarLagCommand;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.ModuleManager;
import com.privetro.lag.core.PerformanceMonitor;
import com.privetro.lag.diagnostics.Advisor;
import com.privetro.lag.diagnostics.JvmAudit;
import com.privetro.lag.diagnostics.LagDiagnostics;
import com.privetro.lag.diagnostics.SpikeRecorder;
import com.privetro.lag.modules.ChunkOptimizerModule;
import com.privetro.lag.modules.EntityLimiterModule;
import com.privetro.lag.modules.ExplosionGuardModule;
import com.privetro.lag.modules.HopperOptimizerModule;
import com.privetro.lag.modules.ItemOptimizerModule;
import com.privetro.lag.modules.MemoryModule;
import com.privetro.lag.modules.MiscEntityModule;
import com.privetro.lag.modules.MobAiOptimizerModule;
import com.privetro.lag.modules.NetworkTuningModule;
import com.privetro.lag.modules.RedstoneGuardModule;
import com.privetro.lag.modules.SpawnerGuardModule;
import com.privetro.lag.notify.DiscordNotifier;
import com.privetro.lag.optimizer.ServerConfigOptimizer;
import com.privetro.lag.profiler.EventProfiler;
import com.privetro.lag.report.ReportWriter;
import com.privetro.lag.util.Alerts;
import com.privetro.lag.util.PaperCompat;
import com.privetro.lag.util.Text;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * LunarLag - server health orchestrator.
 *
 * <p>Targets, limits, and thresholds live in the config. {@link PerformanceMonitor}
 * watches TPS and MSPT - how long the main thread takes to produce a tick -
 * and derives one health state from them.
 *
 * <p>Modules read the health state held by {@link PerformanceMonitor}, so the
 * plugin tightens and relaxes together off one signal.
 */
public final class LunarLag extends JavaPlugin {

    /**
     * Shared services, created once in onEnable and handed out through the accessors below; they
     * stay null until onEnable assigns them, or if it fails before reaching them.
     */
    private PerformanceMonitor monitor;
    private ModuleManager modules;
    private LagDiagnostics diagnostics;
    private SpikeRecorder spikes;
    private Advisor advisor;
    private JvmAudit jvmAudit;
    private EventProfiler profiler;
    private ReportWriter reports;
    private Alerts alerts;
    private ServerConfigOptimizer optimizer;
    private DiscordNotifier discord;

    /**
     * These defaults match the fallbacks in applyConfig and hold only until the first apply in
     * onEnable overwrites them.
     */
    private String prefix = "&8[&bLunarLag&8] &7";
    /**
     * 3,000,000 ns is 3 ms, the same as the budget-millis fallback of 3.0.
     */
    private long sweepBudgetNanos = 3_000_000L;
    private int maxChunksPerPass = 2000;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml if none exists, before any component reads the config.
        saveDefaultConfig();

        // Every component is constructed before applyConfig, because applyConfig calls load on
        // alerts, monitor, diagnostics, spikes and discord and would fail on a null field.
        this.alerts = new Alerts(this);
        this.monitor = new PerformanceMonitor(this);
        this.diagnostics = new LagDiagnostics(this);
        this.spikes = new SpikeRecorder(this);
        this.advisor = new Advisor(this);
        this.jvmAudit = new JvmAudit();
        this.profiler = new EventProfiler(this);
        this.reports = new ReportWriter(this);
        this.optimizer = new ServerConfigOptimizer(this);
        this.discord = new DiscordNotifier(this);

        // Modules must be registered before applyConfig, because its reloadAll is what loads and
        // starts them. A module registered later would stay stopped until the next reload.
        // Registration order is also the order in which they are reloaded and listed.
        this.modules = new ModuleManager(this);
        modules.register(new EntityLimiterModule(this));
        modules.register(new ItemOptimizerModule(this));
        modules.register(new MiscEntityModule(this));
        modules.register(new MobAiOptimizerModule(this));
        modules.register(new RedstoneGuardModule(this));
        modules.register(new HopperOptimizerModule(this));
        modules.register(new SpawnerGuardModule(this));
        modules.register(new ExplosionGuardModule(this));
        modules.register(new ChunkOptimizerModule(this));
        modules.register(new NetworkTuningModule(this));
        modules.register(new MemoryModule(this));

        applyConfig();

        getServer().getPluginManager().registerEvents(diagnostics, this);
        // The listener is added before monitor.start so that no transition from the first samples
        // is missed.
        monitor.addListener(this::onHealthChange);
        monitor.start();
        diagnostics.start();
        spikes.start();

        PluginCommand command = getCommand("lunarlag");
        if (command != null) {
            LunarLagCommand executor = new LunarLagCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        // runningCount is read after applyConfig, so it counts only the modules that the config
        // left enabled and that loaded without throwing.
        getLogger().info("Holding a target of " + monitor.targetTps() + " TPS / "
                + monitor.targetMspt() + "ms per tick with "
                + modules.runningCount() + " of " + modules.all().size() + " modules running.");

        if (!PaperCompat.supportsMspt()) {
            getLogger().warning("This server does not report MSPT. Health will be judged on "
                    + "TPS alone, which reacts more slowly. Paper is recommended.");
        }
    }

    @Override
    public void onDisable() {
        // Each stop is guarded because onEnable may have failed before the field was assigned,
        // leaving it null.
        if (profiler != null) profiler.stop();
        if (modules != null) modules.stopAll();
        if (discord != null) discord.stop();
        if (spikes != null) spikes.stop();
        if (diagnostics != null) diagnostics.stop();
        if (monitor != null) monitor.stop();
    }

    /**
     * Rereads config.yml from disk and reapplies it to every component, which also restarts the
     * modules and the Discord notifier.
     */
    public void reloadEverything() {
        reloadConfig();
        applyConfig();
    }

    /**
     * Reads the plugin-wide settings and pushes the config to every component,
     * restarting the Discord notifier and reloading all modules.
     */
    private void applyConfig() {
        this.prefix = getConfig().getString("messages.prefix", "&8[&bLunarLag&8] &7");
        // Converts fractional milliseconds to nanoseconds, e.g. 3.0 gives 3,000,000 and 0.5 gives
        // 500,000. Zero or negative values clamp to 1 ns, so the budget never reaches zero.
        this.sweepBudgetNanos = Math.max(1L,
                (long) (getConfig().getDouble("sweeper.budget-millis", 3.0) * 1_000_000.0));
        // Floored at 16: a configured 5 becomes 16, while the 2000 default passes through
        // unchanged.
        this.maxChunksPerPass = Math.max(16, getConfig().getInt("sweeper.max-chunks-per-pass", 2000));

        alerts.load();
        alerts.clear();
        monitor.load(getConfig());
        diagnostics.load(getConfig());
        spikes.load(getConfig());
        discord.load(getConfig());
        // The notifier is stopped and started right after load so it runs on the settings just
        // read. This holds for the first apply in onEnable as well as for reloads.
        discord.stop();
        discord.start();
        // Runs last, so any module that reads the sweep limits or monitor thresholds while loading
        // sees the values set above.
        modules.reloadAll();
    }

    /**
     * Called by PerformanceMonitor on each actual state change. A move to GOOD only reaches
     * Discord, since GOOD is neither HEALTHY nor at least STRAINED. A move to CRITICAL also sends
     * an admin alert keyed health-critical.
     */
    private void onHealthChange(HealthState state) {
        discord.healthChanged(state);

        // The state starts as HEALTHY and only returns to it by stepping down from a worse state,
        // so this branch is the recovery message.
        if (state == HealthState.HEALTHY) {
            alerts.notifyAdmins("health-recovered",
                    "&aServer recovered - back at target. Throttles releasing.");
            return;
        }
        if (state.atLeast(HealthState.STRAINED)) {
            // The rolling averages are reported rather than the latest sample, because health was
            // judged on them; MSPT shows as n/a when the server does not report it.
            alerts.notifyAdmins("health-" + state.key(),
                    state.colour() + "Server is " + state + " &7(TPS "
                            + Text.number(monitor.averageTps(), 2) + ", MSPT "
                            + PerformanceMonitor.formatMspt(monitor.averageMspt())
                            + "&7). Throttles tightening - &f/lunarlag diagnose&7 for why.");
        }
    }

    /** Time one ChunkSweeper pass may spend on the main thread. */
    public long sweepBudgetNanos() {
        return sweepBudgetNanos;
    }

    public int maxChunksPerPass() {
        return maxChunksPerPass;
    }

    public PerformanceMonitor monitor() {
        return monitor;
    }

    public ModuleManager modules() {
        return modules;
    }

    public LagDiagnostics diagnostics() {
        return diagnostics;
    }

    public SpikeRecorder spikes() {
        return spikes;
    }

    public Advisor advisor() {
        return advisor;
    }

    public JvmAudit jvmAudit() {
        return jvmAudit;
    }

    public EventProfiler profiler() {
        return profiler;
    }

    public ReportWriter reports() {
        return reports;
    }

    public Alerts alerts() {
        return alerts;
    }

    public ServerConfigOptimizer optimizer() {
        return optimizer;
    }

    public DiscordNotifier discord() {
        return discord;
    }

    public String prefix() {
        return prefix;
    }

    public String message(String key, String fallback) {
        // Looks up messages.<key>, e.g. key x reads messages.x, and returns the fallback when that
        // path is absent.
        return getConfig().getString("messages." + key, fallback);
    }
}
