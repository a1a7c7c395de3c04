package com.privetro.lag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebhookReceiver;

/** Notices posted to a webhook receiver on this machine, as the plug-in sends them. */
class DiscordNotifierTest {

    @TempDir
    Path dir;
    private WebhookReceiver receiver;

    @BeforeEach
    void listen() throws Exception {
        receiver = WebhookReceiver.start(0);
    }

    @AfterEach
    void close() {
        receiver.stop();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    @Test
    void postsEscapedJsonAndCountsWhatTheWebhookAccepted() throws Exception {
        try (TestServer s = new TestServer(dir, "discord.enabled", true, "discord.webhook-url", receiver.url())) {
            assertTrue(s.run("lunarlag discord test").contains("Test message sent"));
            await(() -> s.run("lunarlag discord").contains("Messages delivered: 1"));
            assertEquals("{\"content\":\"**LunarLag** Test message - LunarLag can reach this webhook.\"}",
                    receiver.bodies().get(0));

            s.plugin.discord().redstoneTrip("piston", "say \"hi\" \\ now\n\t", 5, "&aX");
            await(() -> receiver.bodies().size() == 2);
            assertEquals("{\"content\":\"**LunarLag** piston throttled at say \\\"hi\\\" \\\\ now\\n\\t - 5/sec around X.\"}",
                    receiver.bodies().get(1));
            assertTrue(s.run("lunarlag discord").contains("Status: active"));
            assertFalse(s.output().contains(receiver.url()));
        }
    }

    @Test
    void noUsableUrlSendsNothingAndARefusedPostIsLoggedWithoutTheUrl() throws Exception {
        try (TestServer s = new TestServer(dir, "discord.enabled", true, "discord.webhook-url", "webhook")) {
            assertTrue(s.run("lunarlag discord test").contains("No usable webhook URL"));
            assertTrue(s.run("lunarlag discord").contains("Status: off or muted"));

            String refused = receiver.url().replace("/api/webhooks/", "/gone/");
            s.plugin.getConfig().set("discord.webhook-url", refused);
            s.plugin.saveConfig();
            StringBuilder said = new StringBuilder(s.run("lunarlag reload", "lunarlag discord test"));
            await(() -> said.append(s.output()).toString().contains("Discord refused a message: HTTP 404."));
            assertFalse(said.toString().contains(refused));
            assertTrue(s.run("lunarlag discord").contains("Messages delivered: 0"));
            assertTrue(receiver.bodies().isEmpty());
        }
    }
}
