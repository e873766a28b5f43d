import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs Currency in MicroEmulator's Headless host, with the rate server's stand-in from stubs/. */
public abstract class AppTest {
    static int serverPort;
    private static Process server;

    @Before
    public void startMidlet() throws Exception {
        // Starts the rate server before the MIDlet, which may fetch rates; a test that stopped the
        // server gets it back here.
        serverUp(true);
        File jad = File.createTempFile("Currency", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // Rate-Server-URL carries the chosen port, so the MIDlet reaches the process started
            // by serverUp.
            out.write("MIDlet-Name: Currency+\nMIDlet-Vendor: Example Mobile\nMIDlet-Version: 1.0.0\n"
                    + "MIDlet-1: Currency+, , Currency\nMIDlet-Jar-URL: Currency.jar\n"
                    + "Rate-Server-URL: http://localhost:" + serverPort + "/currency/currency\n");
        }
        // The system class loader lets the MIDlet share this test's classes, so Currency.messages,
        // settings and the statics reset in forgetSingletons are the ones the MIDlet uses.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Currency", "--propertiesjad", jad.getPath()});
    }

    /** The classes keep singletons in statics: the next test starts as on a new phone. */
    @After
    public void forgetSingletons() throws Exception {
        setStatic(Currency.class, "instance", null);
        setStatic(MainForm.class, "instance", null);
        setStatic(CurrencyListScreen.class, "instance", null);
        setStatic(CurrencyListScreen.class, "selectedCurrencies", new Vector());
    }

    /** Starts or stops the stand-in, a process as README runs it; the port stays the same. */
    static void serverUp(boolean up) throws Exception {
        if (up && server == null) {
            if (serverPort == 0) {
                // Port 0 lets the OS pick a free port. It is chosen once per JVM, so the JAD and
                // any restarted server agree.
                try (ServerSocket free = new ServerSocket(0)) {
                    serverPort = free.getLocalPort();
                }
                // Registered only once, with the port. It kills whatever server runs when the JVM
                // exits.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> { if (server != null) server.destroy(); }));
            }
            // A source-file launch, with a path relative to the working directory, so the tests
            // must run from the project root.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RateServer.java", "" + serverPort)
                    .redirectErrorStream(true).start();
            // Blocks until the server prints its first line, so no request races the bind.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        } else if (!up && server != null) {
            server.destroy();
            // Waits for the exit, so the port is free when a test binds it right after.
            server.waitFor();
            server = null;
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static String text(String key) {
        return Currency.messages.getProperty(key);
    }

    /** The screen on show once it is of this very class. */
    static <T> T await(Class<T> type) throws InterruptedException {
        // Polls every 10 ms for about 10 s at most.
        for (int i = 0; i < 1000 && !shows(type); i++) {
            Thread.sleep(10);
        }
        assertTrue("no " + type.getSimpleName() + " on show but " + current(), shows(type));
        return type.cast(current());
    }

    static boolean shows(Class<?> type) {
        // An exact class match: a MainForm does not count as a Form.
        return current() != null && current().getClass() == type;
    }

    /** The text of the alert on show, which is then dismissed as the user's OK does. */
    static String alert() throws Exception {
        String text = await(Alert.class).getString();
        press("OK");
        return text;
    }

    /** The screen on show, of the MIDlet or of the launcher; none while one of them starts. */
    static Displayable current() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        return midlet == null || midlet.getDisplayAccess() == null ? null : midlet.getDisplayAccess().getCurrent();
    }

    static Vector<Command> commands(Displayable screen) throws Exception {
        // getCommands is reached through reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<Command>) commands.invoke(screen);
    }

    /** Chooses the command with this label on the screen on show, as the emulator's menu does. */
    static void press(String label) throws Exception {
        Displayable screen = current();
        for (Command command : commands(screen)) {
            if (command.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    /** First run: checks these currencies in the list and loads them, rates come with the main form. */
    static MainForm mainForm(String... names) throws Exception {
        CurrencyListScreen list = await(CurrencyListScreen.class);
        for (String name : names) {
            // A name missing from currencyNames gives index -1, which List rejects.
            list.setSelectedIndex(Arrays.asList(CurrencyListScreen.currencyNames).indexOf(name), true);
        }
        press(text("load"));
        return await(MainForm.class);
    }

    static TextField field(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i).getLabel().equals(label)) {
                return (TextField) form.get(i);
            }
        }
        fail("no field " + label);
        // Never reached, since fail throws.
        return null;
    }
}
