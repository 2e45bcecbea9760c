/*
 * Starts the plugin from the compiled output inside a Server rooted in a fresh temporary folder,
 * optionally with a prepared config.yml, and drives it with console lines through run, which
 * captures everything printed to standard output. A handler attached before loading copies records
 * from the plugin's logger into log, so the enable messages are caught. Each test must call start
 * first; stop then disables the plugin and detaches the handler. ticks advances the server clock
 * so that timer sweeps can be checked by tick count.
 */
package dev.koen.enchantlimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plugin as the stand-in server loads it, driven through the server's console lines. */
class EnchantLimitTest {

    /**
     * Caps sharpness at 3 and bans mending, because a limit of 0 is listed as banned by status;
     * unlisted enchantments are left alone, as power=9 in the scan test shows.
     */
    private static final String LIMITS = "limits: {sharpness: 3, mending: 0}\nnotify: {mode: chat}\n";
    /**
     * The capped notice as player alex receives it in chat mode; action-bar mode prints the same
     * text after an "alex action bar" prefix, as the config test expects.
     */
    private static final String NOTICE = "[alex] That enchantment has been capped to its allowed maximum.\n";

    @TempDir
    Path root;
    private Path config;
    private Server server;
    private final List<String> log = new ArrayList<>();
    /**
     * Attached to the JVM-wide EnchantLimit logger, so it must be removed after each test, or
     * earlier tests' handlers would keep collecting later records.
     */
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getLevel() + " " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** Loads the plugin from the build output with this config.yml, or with none to get the default. */
    private void start(String yaml) throws Exception {
        // Matches the data folder that Server.load gives the plugin, root/plugins/<name>.
        config = root.resolve("plugins/EnchantLimit/config.yml");
        // With no file the plugin has to write its default, which the first test compares with the
        // bundled copy.
        if (yaml != null) {
            Files.createDirectories(config.getParent());
            Files.writeString(config, yaml);
        }
        // Must come before load, because load logs the enabling line through this logger before it
        // calls onEnable.
        Logger.getLogger("EnchantLimit").addHandler(logHandler);
        server = new Server(root);
        // plugin.yml and the classes are read from target/classes, so the main sources must be
        // built before the tests run.
        server.load(Path.of("target/classes"));
    }

    /** Runs console lines and returns what they print. */
    private String run(String... lines) {
        // The Server prints command output, player messages and console errors all on System.out,
        // so swapping it captures every line; the finally block restores it even if a line throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            for (String line : lines) {
                server.run(line);
            }
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /**
     * Each call advances the clock one tick and runs the timers that are due; with
     * scan-interval-seconds: 1 the first sweep lands on the 20th tick, as the scan test checks
     * with 19 ticks and then 1 more.
     */
    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    @AfterEach
    void stop() {
        server.stop();
        Logger.getLogger("EnchantLimit").removeHandler(logHandler);
    }

    @Test
    void startWritesTheDefaultConfigAndLogsTheSummary() throws Exception {
        // No config file is given, so both the written file and the summary come from the bundled
        // config.yml, which sets no limits.
        start(null);
        assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(config));
        assertEquals(List.of("INFO Enabling EnchantLimit", "INFO No enchantment limits configured."), log);
    }

    @Test
    void statusListsTheLimitsAndAnUnknownSubcommandGetsTheUsage() throws Exception {
        start(LIMITS + "default-max: 4\n");
        // Printed twice because both status and the bare command show it; the enforce flags and
        // the 5s interval are defaults, since this config has no enforce section.
        String status = """
                EnchantLimit
                  limits:
                    sharpness max 3
                    mending banned
                  unlisted enchantments: max 4
                  enforced at: table=true, anvil=true, strip-existing=true (every 5s)
                """;
        // bogus gets the plugin.yml usage with <command> replaced by the typed label.
        assertEquals(status + status + "Usage: /enchantlimit <reload|status>\n",
                run("enchantlimit status", "enchantlimit", "enchantlimit bogus"));
    }

    @Test
    void commandsNeedTheirPermission() throws Exception {
        start(LIMITS);
        // alex holds no permission and bea holds only enchantlimit.status, so each is refused the
        // subcommand they lack.
        run("join alex", "join bea enchantlimit.status");
        assertEquals("[alex] You do not have permission to do that.\n[bea] You do not have permission to do that.\n",
                run("as alex enchantlimit status", "as bea enchantlimit reload"));
        // The bare command shows the status, so the status permission alone is enough for it.
        assertTrue(run("as bea enchantlimit").startsWith("[bea] EnchantLimit\n"));
    }

    @Test
    void reloadReadsTheConfigRestartsTheTimerAndSweepsOnlinePlayers() throws Exception {
        start(null);
        // The default config sets no limits, so sharpness=5 stays until the reload.
        run("join alex", "give alex diamond_sword sharpness=5");
        Files.writeString(config, LIMITS + "enforce: {scan-interval-seconds: 1}\n");
        assertEquals("Reloaded. 2 enchantment limit(s); enforced at table, anvil, inventories\n", run("enchantlimit reload"));
        // The reload itself swept alex: sharpness drops from 5 to 3 with no tick run.
        String swept = "slot 0: diamond_sword {sharpness=3} repair cost 0\n";
        assertEquals(swept, run("inv alex"));
        run("give alex diamond_sword mending=1");
        // 20 ticks is one second, so the later mending sword is stripped only because the timer
        // restarted with the new 1 s interval instead of the default 5 s.
        ticks(20);
        assertEquals(swept + "slot 1: diamond_sword {} repair cost 0\n", run("inv alex"));
    }

    @Test
    void tabCompletesTheFirstArgumentIgnoringCase() throws Exception {
        start(null);
        // 'RE' matches reload regardless of case, a trailing space gives an empty word that
        // matches both, and a second argument gets no completions.
        assertEquals("[reload]\n[reload, status]\n[]\n",
                run("tab enchantlimit RE", "tab enchantlimit ", "tab enchantlimit status s"));
    }

    @Test
    void theEnchantingTableLowersOrHidesOffersAndCancelsWhenNothingIsLeft() throws Exception {
        start(LIMITS);
        run("join alex", "give alex diamond_sword");
        // sharpness=5 is lowered to 3, banned mending is dropped and unlisted unbreaking is kept;
        // the finished item lacks mending, so the enchant itself is clamped too, and one notice
        // prints.
        assertEquals("offers: [sharpness=3, unbreaking=3]\n" + NOTICE
                + "slot 0: diamond_sword {sharpness=3, unbreaking=3} repair cost 0\n",
                run("enchant alex 0 sharpness=5 mending=1 unbreaking=3"));
        // With every offer removed, the enchant is cancelled.
        assertEquals("offers: []\n" + NOTICE + "enchant cancelled\n", run("enchant alex 0 mending=1"));
    }

    @Test
    void theAnvilClampsItsResultAndClearsOneThatOnlyRepeatsTheInput() throws Exception {
        start(LIMITS);
        // Slot 0 is a bare sword and slot 1 is already at the sharpness cap.
        run("join alex", "give alex diamond_sword", "give alex diamond_sword sharpness=3");
        // sharpness=5 is cut to 3, while the repair cost raised by the anvil is kept.
        assertEquals(NOTICE + "anvil result: diamond_sword {sharpness=3} repair cost 1\n", run("anvil alex 0 sharpness=5"));
        // The second notice within 1.5 s is held back.
        assertEquals("anvil result: none\n", run("anvil alex 1 sharpness=5"));
    }

    @Test
    void scansStripInventoryEnderChestCursorAndBooksOnCloseJoinAndTimer() throws Exception {
        start(LIMITS + "enforce: {scan-interval-seconds: 1}\n");
        // Slots 0 to 3 hold a bow with unlisted power=9 and mending, a bow with only mending, a
        // sword over the cap, and a book that stores over-limit enchantments.
        run("join alex", "give alex bow power=9 mending=1", "give alex bow mending=1",
                "give alex diamond_sword sharpness=5 mending=1 unbreaking=3", "give alex enchanted_book sharpness=5 mending=1");
        Player alex = server.getOnlinePlayers().iterator().next();
        Inventory inventory = alex.getInventory();
        // Moves the first bow into the ender chest and the second onto the cursor, so the close
        // sweep has to reach both places.
        alex.getEnderChest().setItem(0, inventory.getItem(0));
        alex.setItemOnCursor(inventory.getItem(1));
        inventory.setItem(0, null);
        inventory.setItem(1, null);
        run("close alex");
        // Mending is gone everywhere, sharpness is capped at 3 on the sword and in the book's
        // stored set, and power=9 is kept; the capped sharpness moves behind unbreaking in the
        // sword's map.
        String stripped = """
                slot 2: diamond_sword {unbreaking=3, sharpness=3} repair cost 0
                slot 3: enchanted_book {} stored {sharpness=3} repair cost 0
                ender chest 0: bow {power=9} repair cost 0
                cursor: bow {} repair cost 0
                """;
        assertEquals(stripped, run("inv alex"));

        run("give alex diamond_sword sharpness=5");
        // Joining again sweeps at once, so slot 0 is capped before the second sword goes into slot
        // 1.
        server.callEvent(new PlayerJoinEvent(alex));
        run("give alex diamond_sword sharpness=5");
        // 19 ticks is short of the 1 s interval, so slot 1 still shows sharpness=5 until one more
        // tick passes.
        ticks(19);
        String first = "slot 0: diamond_sword {sharpness=3} repair cost 0\n";
        assertEquals(first + "slot 1: diamond_sword {sharpness=5} repair cost 0\n" + stripped, run("inv alex"));
        ticks(1);
        assertEquals(first + first.replace("slot 0", "slot 1") + stripped, run("inv alex"));
    }

    @Test
    void noticesFollowTheModeAndTheMessage() throws Exception {
        start(null);
        run("join alex", "give alex diamond_sword");
        // Each row gives the notify section and what the capped enchant prints for alex; & codes
        // are parsed as formatting and print as plain text, and mode none or an empty message
        // prints nothing.
        String[][] cases = {
                {"{mode: actionbar}", "[alex action bar] That enchantment has been capped to its allowed maximum.\n"},
                {"{mode: chat, message: '&cCapped &lnow'}", "[alex] Capped now\n"},
                {"{mode: none}", ""},
                {"{mode: chat, message: ''}", ""}};
        for (String[] notify : cases) {
            Files.writeString(config, "limits: {mending: 0}\nnotify: " + notify[0] + "\n");
            run("enchantlimit reload");
            // The enchant is cancelled whether or not a notice is shown, and notify[0] names the
            // failing case.
            assertEquals("offers: []\n" + notify[1] + "enchant cancelled\n", run("enchant alex 0 mending=1"), notify[0]);
        }
    }

    @Test
    void configTakesAnyNameFormBansNegativeLimitsAndFallsBackOnBadValues() throws Exception {
        // A namespaced, capitalised name and one with a space are both accepted, -1 bans like 0,
        // an unknown enchantment and an unknown mode each log a warning, and the negative interval
        // logs none.
        start("""
                limits:
                  Minecraft:Sharpness: 3
                  fire aspect: -1
                  bogus: 1
                default-max: 4
                enforce: {scan-interval-seconds: -5}
                notify: {mode: loud}
                """);
        assertEquals(List.of("INFO Enabling EnchantLimit", "WARNING Unknown enchantment 'bogus' under limits - ignoring it.",
                "WARNING Invalid value 'loud' for notify.mode - falling back to ACTIONBAR.",
                "INFO 2 enchantment limit(s), unlisted capped at 4; enforced at table, anvil, inventories"), log);
        assertTrue(run("enchantlimit").contains("    sharpness max 3\n    fire_aspect banned\n  unlisted enchantments: max 4\n"));
        run("join alex", "give alex diamond_sword sharpness=5 fire_aspect=2", "give alex diamond_pickaxe efficiency=5 unbreaking=3");
        // 200 ticks is ten seconds with no change, so the negative interval runs no timer, yet
        // closing still sweeps.
        ticks(200);
        assertEquals("slot 0: diamond_sword {sharpness=5, fire_aspect=2} repair cost 0\n"
                + "slot 1: diamond_pickaxe {efficiency=5, unbreaking=3} repair cost 0\n", run("inv alex"));
        run("close alex");
        // Banned fire_aspect is removed and unlisted efficiency is cut to the default-max of 4.
        assertEquals("slot 0: diamond_sword {sharpness=3} repair cost 0\n"
                + "slot 1: diamond_pickaxe {unbreaking=3, efficiency=4} repair cost 0\n", run("inv alex"));
        // The fallback ACTIONBAR mode sends the notice to the action bar.
        assertEquals("offers: [efficiency=4]\n" + NOTICE.replace("alex", "alex action bar")
                + "slot 1: diamond_pickaxe {unbreaking=3, efficiency=4} repair cost 0\n", run("enchant alex 1 efficiency=5"));
    }

    @Test
    void bypassPlayersAreExemptEverywhere() throws Exception {
        start(LIMITS);
        // bea holds only the bypass permission.
        run("join bea enchantlimit.bypass", "give bea diamond_sword sharpness=5");
        assertEquals("offers: [sharpness=5]\nslot 0: diamond_sword {sharpness=5} repair cost 0\n", run("enchant bea 0 sharpness=5"));
        // Neither the table nor the anvil clamps for bea, and the close that follows leaves
        // sharpness=6.
        assertEquals("anvil result: diamond_sword {sharpness=6} repair cost 1\n", run("anvil bea 0 sharpness=6"));
        run("close bea");
        assertEquals("slot 0: diamond_sword {sharpness=6} repair cost 1\n", run("inv bea"));
    }

    @Test
    void eachEnforcementSwitchTurnsItsPartOff() throws Exception {
        // All three switches are off and a 1 s timer is set, so table, anvil, join, close, reload
        // and 40 ticks must all leave the item unclamped.
        start(LIMITS + "enforce: {enchanting-table: false, anvil: false, strip-existing: false, scan-interval-seconds: 1}\n");
        run("join alex", "give alex diamond_sword");
        assertEquals("offers: [sharpness=5]\nslot 0: diamond_sword {sharpness=5} repair cost 0\n", run("enchant alex 0 sharpness=5"));
        assertEquals("anvil result: diamond_sword {sharpness=5, mending=1} repair cost 1\n", run("anvil alex 0 mending=1"));
        server.callEvent(new PlayerJoinEvent(server.getOnlinePlayers().iterator().next()));
        run("close alex", "enchantlimit reload");
        ticks(40);
        assertEquals("slot 0: diamond_sword {sharpness=5, mending=1} repair cost 1\n", run("inv alex"));
    }
}
