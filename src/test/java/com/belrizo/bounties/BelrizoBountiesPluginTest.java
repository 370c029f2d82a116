/*
 * Drives the bounty plug-in end to end by feeding scripted console lines (join, hold, give, cmd,
 * click, drag, move, kill, quit, inv, wait) to a Server built over a temporary folder, then
 * checking the text it prints. Each run call clears the shared output buffer and builds a new
 * Server on the same folder. That server starts, plays the script and stops, so the returned
 * string holds only that script's output. Files the plug-in writes under the folder are there for
 * any later server in the same test. Assertions match whole lines or fragments, including the §
 * colour codes the plug-in sends.
 */
package com.belrizo.bounties;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs console lines through the stand-in server, which loads the plug-in from plugin.yml. */
class BelrizoBountiesPluginTest {
    /**
     * Four players join and only Admin is an op; the Player class answers every permission check
     * with its op flag, so Admin is the one sender who passes permission-checked commands.
     */
    private static final String PLAYERS = "join Alice\njoin Bob\njoin Carol\njoin Admin op\n";
    /** Bob's bounty: Alice's DIAMOND x3 and Carol's GOLD_INGOT x5. */
    private static final String STAKES = PLAYERS + """
            hold Alice DIAMOND 3
            cmd Alice /addbounty Bob
            hold Carol GOLD_INGOT 5
            cmd Carol /addbounty Bob
            """;

    /**
     * JUnit gives each test method a fresh empty directory, so no bounties.yml carries from one
     * test into another, while every server built within one test shares it.
     */
    @TempDir
    Path dir;

    /**
     * Shared by every Server a test builds; run clears it first, so each returned string starts at
     * that script.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    private Server server() {
        return new Server(dir.toFile(), new PrintStream(bytes, true, UTF_8));
    }

    /**
     * Constructing the Server also points Bukkit's static entry at it, so the plug-in's Bukkit
     * calls reach the newest server; console then starts it, runs lines until stop or end of
     * input, and stops it.
     */
    private String run(String script) throws Exception {
        bytes.reset();
        server().console(new BufferedReader(new StringReader(script)));
        return bytes.toString(UTF_8);
    }

    private static void assertHas(String out, String... parts) {
        // Each part is a plain substring test, so a fragment such as the Holding lore prefix
        // matches wherever it appears; on failure the message carries the whole output.
        for (String part : parts) assertTrue(out.contains(part), () -> "missing " + part + " in\n" + out);
    }

    private static long count(String out, String line) {
        // Unlike assertHas, this counts only lines equal to the text in full, so two identical
        // confirmation lines count as 2.
        return out.lines().filter(line::equals).count();
    }

    @Test
    void startEnablesThePluginAndCommandsReachIt() throws Exception {
        // A console sender is refused with a reply, which shows the command was registered from
        // plugin.yml and reached the plug-in's executor.
        String out = run("cmd console /addbounty Alice\n");
        assertHas(out, "[INFO] [BelrizoBounties] BelrizoBounties 1.5.3 enabled for Paper 26.1.2.", "[console] Players only.");
        // The data file exists after a run that staked nothing.
        assertTrue(Files.exists(dir.resolve("plugins/BelrizoBounties/bounties.yml")));
    }

    @Test
    void addBountyStakesTheHeldItemBesideOtherStakes() throws Exception {
        // Alice stakes DIAMOND x3 and GOLD_INGOT x5 on Bob and EMERALD x1 on Carol; the menu shows
        // item totals per target, 3 + 5 = 8 for Bob and 1 for Carol, and the Add button's lore
        // shows her hand is empty after the last stake.
        String out = run(PLAYERS + """
                hold Alice DIAMOND 3
                cmd Alice /addbounty Bob
                hold Alice GOLD_INGOT 5
                cmd Alice /addbounty Bob
                hold Alice EMERALD 1
                cmd Alice /addbounty Carol
                cmd Alice /bounty
                """);
        // Two stakes on the same target give two confirmations; the second stack is added beside
        // the first, not in place of it.
        assertEquals(2, count(out, "[Alice] §aBounty added to §fBob§a."));
        assertHas(out, "[Alice] §aBounty added to §fCarol§a.", "[§7Holding: §fNothing | ",
                "  0: PLAYER_HEAD x1 \"§eBob\" [§7Bounty items: §f8 | §eClick to view]",
                "  1: PLAYER_HEAD x1 \"§eCarol\" [§7Bounty items: §f1 | §eClick to view]");
    }

    @Test
    void cancelBountyReturnsOnlyTheSendersStakes() throws Exception {
        // Alice ends with DIAMOND x3 on Bob and EMERALD x1 on Carol, and Carol with GOLD_INGOT x5
        // on Bob. Cancelling hands back Alice's two stacks only, leaving Bob's bounty at Carol's
        // 5, and a second cancel finds nothing of hers.
        String out = run(STAKES + """
                hold Alice EMERALD 1
                cmd Alice /addbounty Carol
                cmd Alice /cancelbounty
                inv Alice
                cmd Alice /bounty
                cmd Alice /cancelbounty
                """);
        assertHas(out, "[Alice] §aYour bounty items have been returned.", ": DIAMOND x3 \"\" []", ": EMERALD x1 \"\" []",
                "  0: PLAYER_HEAD x1 \"§eBob\" [§7Bounty items: §f5 | ", "[Alice] §eYou have no active bounty contributions.");
        // Carol's only stake was Alice's emerald, so once it is returned her head leaves the menu.
        assertFalse(out.contains("\"§eCarol\""));
    }

    @Test
    void removeBountyHandsTheAdminEveryStakeOnce() throws Exception {
        // The admin removal pays Admin both stacks on Bob, counted as 2 item stacks, so Alice's
        // later cancel finds none of her stakes left.
        String out = run(STAKES + """
                cmd Admin /removebounty Bob
                inv Admin
                cmd Alice /cancelbounty
                """);
        assertHas(out, "[Admin] §aRemoved the bounty from §fBob§a and returned §f2 §aitem stack(s) to you.",
                ": DIAMOND x3 \"\" []", ": GOLD_INGOT x5 \"\" []", "[Alice] §eYou have no active bounty contributions.");
    }

    @Test
    void blacklistTogglesAndShutsThePlayerOut() throws Exception {
        // Bob is blacklisted and tries three commands, each refused with the same line. Alice
        // cannot stake on him, and the target chooser she opens from slot 40 lists Carol but never
        // Bob. A second /bountyblacklist toggles him back, after which his cancel reaches the
        // normal no-contributions reply.
        String out = run(PLAYERS + """
                cmd Admin /bountyblacklist Bob
                cmd Bob /bounty
                cmd Bob /addbounty Alice
                cmd Bob /cancelbounty
                hold Alice DIAMOND 1
                cmd Alice /addbounty Bob
                cmd Alice /bounty
                click Alice 40
                cmd Admin /bountyblacklist Bob
                cmd Bob /cancelbounty
                """);
        assertEquals(3, count(out, "[Bob] §cYour Blacklisted From The Bounty commands."));
        assertHas(out, "[Admin] §cBob is now blacklisted from all bounty commands.",
                "[Alice] §cThat player is blacklisted from bounty commands.", "[Alice] opens \"§8Choose Bounty Target\"",
                "\"§eCarol\"", "[Admin] §aBob was removed from the bounty blacklist.", "[Bob] §eYou have no active bounty contributions.");
        // No screen shows a head for Bob, so the refused stake left him without a bounty and the
        // chooser skipped him.
        assertFalse(out.contains("\"§eBob\""));
    }

    @Test
    void commandRefusals() throws Exception {
        // Each step draws one refusal in turn: no argument, a target who has quit, Carol's empty
        // hand, a non-op asking for an admin command, a console sender, and an admin command with
        // no argument. Even after blacklisting himself, Admin's /removebounty on Carol still gets
        // the no-bounty reply rather than the blacklist refusal.
        String out = run(PLAYERS + """
                cmd Alice /addbounty
                quit Bob
                hold Alice DIAMOND 1
                cmd Alice /addbounty Bob
                cmd Carol /addbounty Alice
                cmd Alice /removebounty Carol
                cmd console /bountyblacklist Carol
                cmd Admin /removebounty
                cmd Admin /bountyblacklist Admin
                cmd Admin /removebounty Carol
                """);
        assertHas(out, "[Alice] §cUsage: /addbounty <player>", "[Alice] §cThat player must be online.",
                "[Carol] §cHold an item in your main hand.", "[Alice] §cYou do not have permission to use this command.",
                "[console] §cPlayers only.", "[Admin] §cUsage: /removebounty <player>",
                "[Admin] §cAdmin is now blacklisted from all bounty commands.", "[Admin] §eThat player has no active bounty.");
    }

    @Test
    void browsingMainItemsAndBack() throws Exception {
        // Words after the amount become the held item's display name, so the sword is staked as
        // §bExcalibur. Bob's total is 1 sword + 4 gold = 5. Slot 0 opens Bob's bounty, listing
        // each staked stack, and slot 49's arrow goes back, giving the second page-1 opening
        // counted below.
        String out = run(PLAYERS + """
                hold Alice DIAMOND_SWORD 1 §bExcalibur
                cmd Alice /addbounty Bob
                hold Carol GOLD_INGOT 4
                cmd Carol /addbounty Bob
                hold Alice EMERALD 1
                cmd Alice /bounty
                click Alice 0
                click Alice 49
                """);
        // The Add button describes whatever Alice holds at that moment, here the single emerald
        // she took after staking the sword.
        assertHas(out, "  0: PLAYER_HEAD x1 \"§eBob\" [§7Bounty items: §f5 | §eClick to view]",
                "  40: LIME_STAINED_GLASS_PANE x1 \"§aAdd Bounty\" [§7Holding: §fEmerald x1 | §eClick to choose a player]",
                "[Alice] opens \"§8Bounty: Bob\"", ": DIAMOND_SWORD x1 \"§bExcalibur\" []", ": GOLD_INGOT x4 \"\" []",
                "  49: ARROW x1 \"§eBack to Bounties\" []");
        assertEquals(2, count(out, "[Alice] opens \"§8Bounties §7(1/10)\""));
    }

    @Test
    void addingThroughChooseBountyTarget() throws Exception {
        // On the first pass slot 40 opens the chooser, where Bob sits in slot 0 because Alice, the
        // viewer, is left out. Clicking him stakes her 2 emeralds, shown as a total of 2 on Bob.
        // The later clicks run with her hand now empty and end in the hold-an-item refusal.
        String out = run(PLAYERS + """
                hold Alice EMERALD 2
                cmd Alice /bounty
                click Alice 40
                click Alice 0
                cmd Alice /bounty
                click Alice 40
                click Alice 40
                click Alice 40
                click Alice 0
                """);
        assertHas(out, "[Alice] opens \"§8Choose Bounty Target\"\n  0: PLAYER_HEAD x1 \"§eBob\"", "[Alice] §aBounty added to §fBob§a.",
                "\"§eBob\" [§7Bounty items: §f2 | ", "[Alice] §cHold an item in your main hand.");
        // Alice's own head never appears, in the chooser or as a target.
        assertFalse(out.contains("\"§eAlice\""));
        assertEquals(2, count(out, "[Alice] closes the view"));
        assertEquals(3, count(out, "[Alice] opens \"§8Bounties §7(1/10)\""));
    }

    @Test
    void screensCancelEveryClickDragAndMove() throws Exception {
        // Carol's diamond gives Bob a bounty, so Alice's screens have content to click, and the
        // script moves her between the bounty screens with clicks, drags and moves.
        String out = run(PLAYERS + """
                hold Carol DIAMOND 1
                cmd Carol /addbounty Bob
                cmd Alice /bounty
                click Alice 10
                click Alice 60
                drag Alice
                move Alice
                click Alice 0
                click Alice 70
                drag Alice
                move Alice
                click Alice 49
                click Alice 40
                click Alice 50
                drag Alice
                move Alice
                click Alice 1
                click Alice 10
                drag Alice
                move Alice
                """);
        // Seventeen events fire and each prints one word, so 14 + 3 covers them all. The 3 allowed
        // can only be events fired while no bounty screen is open, since every event on one is
        // expected to be cancelled.
        assertEquals(14, count(out, "cancelled"));
        assertEquals(3, count(out, "allowed"));
    }

    @Test
    void pagingPastThirtySixTargets() throws Exception {
        StringBuilder script = new StringBuilder("join Alice\n");
        // 37 targets, P10 to P46, each get one diamond, since hold defaults the amount to 1.
        for (int i = 10; i < 47; i++) script.append("join P" + i + "\nhold Alice DIAMOND\ncmd Alice /addbounty P" + i + "\n");
        // Slot 44 is Next and slot 36 Previous.
        String out = run(script + "cmd Alice /bounty\nclick Alice 44\nclick Alice 36\n");
        // Page 1 holds 36 heads, so page 2 opens with the 37th target, P46, in slot 0; going back
        // gives the second page-1 opening.
        assertHas(out, "  44: ARROW x1 \"§eNext Page\" []", "[Alice] opens \"§8Bounties §7(2/10)\"\n  0: PLAYER_HEAD x1 \"§eP46\"",
                "  36: ARROW x1 \"§ePrevious Page\" []");
        assertEquals(2, count(out, "[Alice] opens \"§8Bounties §7(1/10)\""));
    }

    @Test
    void killerClaimsEveryStakeOnTheVictim() throws Exception {
        // Admin's kill of Bob pays him both stacks on Bob, while Alice's emeralds on Carol are
        // untouched. Her later cancel therefore returns only the emeralds, which are printed in
        // slot 0 right after the return message.
        String out = run(STAKES + """
                hold Alice EMERALD 2
                cmd Alice /addbounty Carol
                kill Bob Admin
                inv Admin
                cmd Alice /cancelbounty
                inv Alice
                cmd Alice /bounty
                """);
        assertHas(out, "[Admin] §aYou claimed §f2 §aitem stack(s) from Bob's bounty.", ": DIAMOND x3 \"\" []",
                ": GOLD_INGOT x5 \"\" []", "returned.\n  0: EMERALD x2 \"\" []\n[Alice] opens");
        // Once claimed, Bob's bounty is gone from every screen.
        assertFalse(out.contains("\"§eBob\""));
    }

    @Test
    void deathsByNoOtherPlayerPayNothing() throws Exception {
        // A death with no killer, and one where Bob is his own killer, both leave Bob's total at 3
        // + 5 = 8 with nothing claimed.
        String out = run(STAKES + """
                kill Bob
                kill Bob Bob
                cmd Alice /bounty
                """);
        assertFalse(out.contains("claimed"));
        assertHas(out, "\"§eBob\" [§7Bounty items: §f8 | ");
    }

    @Test
    void whatDoesNotFitIsDropped() throws Exception {
        // 36 single stones each go to Alice and to Admin before the return and the claim.
        String full = "give Alice STONE\n".repeat(36) + "give Admin STONE\n".repeat(36);
        String out = run(STAKES + full + "cmd Alice /cancelbounty\nkill Bob Admin\n");
        // With no room, the returned diamonds and the claimed gold are dropped in the world. The
        // drop line prints before the return message, and the claimed gold gets its own drop line.
        assertHas(out, "[world] drops DIAMOND x3\n[Alice] §aYour bounty items have been returned.", "[world] drops GOLD_INGOT x5");
    }

    @Test
    void stateIsSavedAfterFortyTicksAndLoadedOnRestart() throws Exception {
        Path file = dir.resolve("plugins/BelrizoBounties/bounties.yml");
        // The server is driven line by line here rather than through run, so the file can be
        // checked while the server is still running.
        Server first = server();
        first.start();
        // Splitting on newlines hands run one console line at a time; this server's output also
        // lands in bytes, but the run call further down clears it.
        for (String line : (STAKES + """
                hold Alice EMERALD 2 §bShiny
                cmd Alice /addbounty Bob
                cmd Admin /bountyblacklist Carol
                """).split("\n")) first.run(line);
        // Right after the stakes nothing has been written yet.
        assertFalse(Files.exists(file));
        // 60 ticks at 50 ms each is a 3-second sleep, past the 40 ticks named in the test; the
        // file then holds the emerald's name, a stake's type and the blacklist flag.
        first.run("wait 60");
        assertHas(Files.readString(file), "name: §bShiny", "type: GOLD_INGOT", ": true");
        // Stopping lets the plug-in disable before a second server loads the same folder.
        first.stop();

        // A new server on the same folder loads the saved state at start. Bob's total is 3 + 5 + 2
        // = 10, Carol is still blacklisted, and the emerald keeps its display name through the
        // save and load.
        String out = run(PLAYERS + "cmd Alice /bounty\nclick Alice 0\ncmd Carol /bounty\ncmd Alice /cancelbounty\ninv Alice\n");
        assertHas(out, "\"§eBob\" [§7Bounty items: §f10 | ", ": EMERALD x2 \"§bShiny\" []", ": GOLD_INGOT x5 \"\" []",
                "[Carol] §cYour Blacklisted From The Bounty commands.");
        // Only output after the return message is checked, so the GOLD_INGOT shown earlier in
        // Bob's bounty screen cannot satisfy or break these checks. Alice gets back her own two
        // stacks and not Carol's gold.
        String returned = out.substring(out.indexOf("[Alice] §aYour bounty items have been returned."));
        assertHas(returned, ": DIAMOND x3 \"\" []", ": EMERALD x2 \"§bShiny\" []");
        assertFalse(returned.contains("GOLD_INGOT"));
    }

    @Test
    void invalidEntriesAreSkippedAndTheRestLoads() throws Exception {
        Files.createDirectories(dir.resolve("plugins/BelrizoBounties"));
        // Bounty keys and blacklist keys must be UUIDs. Each map marked '==': ItemStack is read
        // back as an item stack, so the valid entry's EMERALD x2 shows as Bob's bounty of 2 items
        // after the two bad entries are skipped with warnings.
        Files.writeString(dir.resolve("plugins/BelrizoBounties/bounties.yml"), """
                bounties:
                  not-a-uuid:
                  - {contributor: 10920508-d5d8-3eed-93d2-92f193afe7d7, item: {'==': ItemStack, type: DIAMOND, amount: 3}}
                  faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b:
                  - {contributor: 10920508-d5d8-3eed-93d2-92f193afe7d7, item: {'==': ItemStack, type: EMERALD, amount: 2}}
                blacklist:
                  bad: true
                """);
        String out = run(PLAYERS + "cmd Alice /bounty\n");
        assertHas(out, "[WARNING] [BelrizoBounties] Skipped invalid bounty entry: not-a-uuid",
                "[WARNING] [BelrizoBounties] Skipped invalid blacklist entry: bad", "\"§eBob\" [§7Bounty items: §f2 | ");
    }
}
