/*
 * Drives the Currency MIDlet end to end through the AppTest harness. Each test starts on the
 * currency list with an in-memory record store and a running rate server. It moves between screens
 * only by pressing command labels found through text(), waits with await for the expected screen
 * class before acting on it, and checks both the screen on show and what Currency.settings has
 * stored. Some tests stop the rate server, or put their own socket or HTTP server on its port, to
 * reach the failure paths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

/** One test a job of ../shared/JOBS.md, each through the screens' own commands. */
public class JobsTest extends AppTest {
    @Test
    public void firstRunShowsTheCurrencyList() throws Exception {
        // The list offers 16 currencies, the same count as the boolean[16] used to uncheck them
        // all in loadStoresTwoToFiveCurrencies.
        assertEquals(16, await(CurrencyListScreen.class).size());
        String locale = System.getProperty("microedition.locale");
        // With the locale property removed, detectLanguage has no locale to go by and must give
        // English; the finally puts the old value back for the tests that follow in this JVM.
        System.clearProperty("microedition.locale");
        try {
            assertEquals("English", Currency.settings.detectLanguage());
        } finally {
            System.setProperty("microedition.locale", locale);
        }
    }

    /** Exit ends the MIDlet; started again as the launcher does, it opens the main form with the stored currencies. */
    @Test
    public void exitThenLaterRunOpensTheMainForm() throws Exception {
        // Two currencies are stored here so the later run has a known list to show.
        mainForm("EURO", "JAPANESE YEN");
        press(text("exit"));
        // Exit returns to the emulator's launcher, whose screen is also a List, so the next line
        // checks which MIDlet is current.
        await(List.class);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        // Clearing the statics as @After would makes initMIDlet build new objects instead of
        // reusing the old ones, and stopping the server shows the main form opens from stored data
        // with no server reachable.
        forgetSingletons();
        serverUp(false);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        MainForm form = await(MainForm.class);
        // One item per stored currency: two items, the second labelled EURO.
        assertEquals(2, form.size());
        assertEquals("EURO", form.get(1).getLabel());
    }

    @Test
    public void loadStoresTwoToFiveCurrencies() throws Exception {
        CurrencyListScreen list = await(CurrencyListScreen.class);
        // Index 0 alone is one currency, too few, so load gives mustSelect1, which alert() also
        // dismisses.
        list.setSelectedIndex(0, true);
        press(text("load"));
        assertEquals(text("mustSelect1"), alert());
        // Indices 1 to 5 join index 0, six checked in all, one over the limit of five, so load
        // gives mustSelect2.
        for (int i = 1; i < 6; i++) {
            list.setSelectedIndex(i, true);
        }
        await(CurrencyListScreen.class);
        press(text("load"));
        assertEquals(text("mustSelect2"), alert());
        // An all-false array unchecks every entry, so mainForm starts from none checked.
        list.setSelectedFlags(new boolean[16]);
        MainForm form = mainForm("US DOLLAR", "RUSSIAN RUBLE");
        // The stored list is each chosen name followed by "!".
        assertEquals("US DOLLAR!RUSSIAN RUBLE!", Currency.settings.getCurrencyList());
        assertEquals(2, form.size());
    }

    @Test
    public void regionPicksJoinTheList() throws Exception {
        CurrencyListScreen list = await(CurrencyListScreen.class);
        // Two currencies come from the main list, so the region screen leaves room for three more.
        list.setSelectedIndex(15, true);
        list.setSelectedIndex(5, true);
        press(text("more"));
        await(List.class).setSelectedIndex(0, true);
        press(text("inside"));
        Form africa = await(Form.class);
        assertEquals("Africa" + text("region"), africa.getTitle());
        ChoiceGroup choice = (ChoiceGroup) africa.get(0);
        // Four Africa picks from index 31 make six with the two above; the alert names the room
        // left, 5 - 2 = 3.
        for (int i = 0; i < 4; i++) {
            choice.setSelectedIndex(31 + i, true);
        }
        press(text("set"));
        assertEquals(text("mustSelect2") + " " + text("sentence1") + " 3" + text("sentence2"), alert());
        // Unchecking index 31 leaves three region picks, five in all, which set accepts.
        choice.setSelectedIndex(31, false);
        await(Form.class);
        press(text("set"));
        await(List.class);
        press(text("back"));
        // Index 11 was never checked directly, so it must come from a region pick that also
        // appears in the main list.
        assertTrue(await(CurrencyListScreen.class).isSelected(11));
        press(text("load"));
        MainForm form = await(MainForm.class);
        // Five items for five currencies, and the last one is the region pick SENEGAL FRANC.
        assertEquals(5, form.size());
        assertEquals("SENEGAL FRANC", form.get(4).getLabel());
    }

    @Test
    public void updateStoresTheServersRatesAndKeepsThemWhenItIsGone() throws Exception {
        mainForm("US DOLLAR", "EURO");
        Properties data = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/rates.properties")) {
            data.load(in);
        }
        String exchange = Currency.settings.getExchange();
        // Each code must appear in the stored exchange string as "CODE= rate;", the same form the
        // rate server writes.
        for (String code : CurrencyListScreen.currencyCodes) {
            assertTrue(code, exchange.contains(code + "= " + data.getProperty(code) + ";"));
        }
        // The "Adware" value becomes the ticker text, both stored and shown on the main form.
        assertEquals(data.getProperty("Adware"), Currency.settings.getTickerText());
        assertEquals(data.getProperty("Adware"), MainForm.getInstance().getTicker().getString());
        serverUp(false);
        // Nothing reads from or answers on this socket, so the update request waits and the
        // ConnectingForm stays on show until the socket closes at the end of the try and the fetch
        // fails.
        try (ServerSocket silent = new ServerSocket(serverPort, 1, InetAddress.getLoopbackAddress())) {
            press(text("update"));
            await(ConnectingForm.class); // the emulator shows an alert at once, other screens in turn
        }
        // A failed update shows the tryAgain and receivedError texts and leaves the stored
        // exchange as it was.
        assertTrue(alert().startsWith(text("tryAgain") + text("receivedError")));
        assertEquals(exchange, Currency.settings.getExchange());
    }

    /** RateClient rejects an empty answer; with no rates ever stored the MIDlet can't work and quits. */
    @Test
    public void emptyAnswerOnFirstFetchEndsTheMidlet() throws Exception {
        serverUp(false);
        // This server answers every path with writeUTF of the empty string, which is only a
        // two-byte zero length.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), serverPort), 0);
        empty.createContext("/", exchange -> {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            new DataOutputStream(answer).writeUTF("");
            exchange.sendResponseHeaders(200, answer.size());
            exchange.getResponseBody().write(answer.toByteArray());
            exchange.close();
        });
        empty.start();
        try {
            CurrencyListScreen list = await(CurrencyListScreen.class);
            list.setSelectedIndex(0, true);
            list.setSelectedIndex(1, true);
            press(text("load"));
            // With no rates ever stored, load ends the MIDlet and the launcher's List comes back,
            // and nothing has been stored.
            await(List.class);
            assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
            assertEquals("", Currency.settings.getExchange());
        } finally {
            // Stopping the server in finally frees the port for the next test's rate server, which
            // uses the same port.
            empty.stop(0);
        }
    }

    @Test
    public void exchangeConvertsThroughTheStoredRates() throws Exception {
        MainForm form = mainForm("US DOLLAR", "RUSSIAN RUBLE", "SOUTH AFRICAN RAND");
        field(form, "US DOLLAR").setString("100000");
        press(text("exchange"));
        // Large results come out in exponent form with three significant digits.
        assertEquals("9.05E6", field(form, "RUSSIAN RUBLE").getString());
        assertEquals("1.83E6", field(form, "SOUTH AFRICAN RAND").getString());
        // Clear comes first so that only the ruble field holds a number, because two filled fields
        // give the typeOne alert.
        press(text("clear"));
        field(form, "RUSSIAN RUBLE").setString("10");
        press(text("exchange"));
        assertEquals("0.110", field(form, "US DOLLAR").getString());
        assertEquals("2.022", field(form, "SOUTH AFRICAN RAND").getString());
    }

    @Test
    public void exchangeWarnsOfNoneTwoOrAWrongAmount() throws Exception {
        MainForm form = mainForm("US DOLLAR", "EURO");
        // No amount gives enterNumber, two amounts give typeOne, and "1,5" with a comma gives
        // wrongNumber and empties that field.
        press(text("exchange"));
        assertEquals(text("enterNumber"), alert());
        await(MainForm.class);
        field(form, "US DOLLAR").setString("1");
        field(form, "EURO").setString("2");
        press(text("exchange"));
        assertEquals(text("typeOne"), alert());
        await(MainForm.class);
        field(form, "EURO").setString("");
        field(form, "US DOLLAR").setString("1,5");
        press(text("exchange"));
        assertEquals(text("wrongNumber"), alert());
        assertEquals("", field(form, "US DOLLAR").getString());
    }

    @Test
    public void clearEmptiesEveryField() throws Exception {
        MainForm form = mainForm("US DOLLAR", "EURO");
        field(form, "US DOLLAR").setString("1");
        // Exchange first so that EURO holds a computed result, which clear must empty as well as
        // the typed amount.
        press(text("exchange"));
        press(text("clear"));
        assertEquals("", field(form, "US DOLLAR").getString());
        assertEquals("", field(form, "EURO").getString());
    }

    @Test
    public void languageRelabelsTheMainFormAndIsStored() throws Exception {
        mainForm("US DOLLAR", "EURO");
        press(text("setLanguage"));
        ((ChoiceGroup) await(LanguageScreen.class).get(0)).setSelectedIndex(1, true);
        press(text("set"));
        assertTrue(labels(await(MainForm.class)).contains("Umrechnen"));
        press(text("setLanguage"));
        ((ChoiceGroup) await(LanguageScreen.class).get(0)).setSelectedIndex(2, true);
        // Back leaves the choice unapplied, so the labels from choice 1 stay.
        press(text("back"));
        assertTrue(labels(await(MainForm.class)).contains("Umrechnen"));
        press(text("setLanguage"));
        ((ChoiceGroup) await(LanguageScreen.class).get(0)).setSelectedIndex(2, true);
        // Set applies choice 2, whose stored name is "Russian".
        press(text("set"));
        assertTrue(labels(await(MainForm.class)).contains("\u041f\u0435\u0440\u0435\u0441\u0447\u0438\u0442\u0430\u0442\u044c"));
        assertEquals("Russian", Currency.settings.getLanguage());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        mainForm("US DOLLAR", "EURO");
        press(text("about"));
        assertTrue(alert().contains(text("version") + " 1a.0.0"));
    }

    /**
     * Puts "|" after every command label, so contains() can find one label among all of them.
     */
    static String labels(MainForm form) throws Exception {
        String labels = "";
        for (Command command : commands(form)) {
            labels += command.getLabel() + "|";
        }
        return labels;
    }
}
