/*
 * MIDlet entry point that holds state shared by every screen: the static instance, its Display,
 * the loaded message bundle and the Settings singleton, all reached through static fields and
 * getters. The constructor must run before getDisplay or messages are used, since it sets both. On
 * start it either restores the screen that was current or chooses a first screen: the currency
 * list when no currency list is stored, otherwise the main form once its cached rates are fresh.
 * It also replaces a stopped RateClient on demand and converts currency lists between a Vector and
 * a '!'-terminated string.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Currency extends MIDlet {
    /*---Constants----------------------------------------------------------------------*/
    public final long dayMillis = 24*60*60*1000; //how long cached rates stay valid
    /*---Private fields-----------------------------------------------------------------*/
    private static Currency instance = null;
    private Display display = null;
    private RateClient rateClient = null;
    private Form emptyForm = new Form("");
    /*---Public fields------------------------------------------------------------------*/
    public static Settings settings = Settings.getInstance();
    /**
     * Assigned in the constructor from the stored language, or from the detected one if none is
     * stored.
     */
    public static PropertiesLoader messages = null;

    /*--------------------------------------Methods----------------------------------------*/
    public Currency() {
        // instance is assigned first so that the MIDlet itself is passed to Display.getDisplay;
        // getLanguage may detect a language and store it on this first call.
        instance = this;
        display = Display.getDisplay(instance);
        messages = new PropertiesLoader(settings.getLanguage(), true);
    }

    public void startApp() {
        Displayable current = Display.getDisplay(instance).getCurrent();
        // A non-null current screen means the app is resuming, so that screen is shown again
        // instead of being rebuilt.
        if (null == current) {
            showStartScreen();
        } else {
            Display.getDisplay(instance).setCurrent(current);
        }
    }

    private void showStartScreen() {
        if (settings.isFirstRun()) {
            Display.getDisplay(instance).setCurrent(new CurrencyListScreen());
        } else {
            // getInstance may construct the form, and its setCurrencies already runs
            // refreshIfStale; if that started a fetch, fetching stays true and this check avoids a
            // second request. When rates are stale, the fetch callback later shows the main form.
            if ( !MainForm.getInstance().fetching && MainForm.getInstance().refreshIfStale()) {
                Display.getDisplay(instance).setCurrent(MainForm.getInstance());
            }
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static Display getDisplay() {
        return instance.display;
    }

    public RateClient getRateClient() {
        // A new client, and with it a new worker thread, is created when none exists or the
        // previous one reports stopped.
        if (null == rateClient || rateClient.isStopped()) {
            rateClient = new RateClient();
        }
        return rateClient;
    }

    public static Currency getInstance() {
        if (null == instance) {
            instance = new Currency();
        }
        return instance;
    }

    public void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Each '!' closes an item, so "USD!EUR!" yields [USD, EUR]; characters after the last '!' are
     * not added, and an empty string yields an empty Vector.
     */
    public Vector splitList(String list) {
        Vector result = new Vector();
        String item = "";
        for (int ii = 0; ii < list.length(); ii++) {
            if (list.charAt(ii) == '!') {
                result.addElement(item);
                item = "";
            } else {
                item += list.charAt(ii);
            }
        }
        return result;
    }

    /**
     * Skips empty entries and appends '!' after each kept one, which is the format splitList reads
     * back: [USD, "", EUR] becomes "USD!EUR!".
     */
    public String joinList(Vector list) {
        String result = "";
        for (int ii = 0; ii < list.size(); ii++) {
            if (!"".equals(list.elementAt(ii))) {
                result += list.elementAt(ii) + "!";
            }
        }
        return result;
    }
}
