/*
 * Main conversion screen, created once and reused, holding up to five amount fields, one per
 * chosen currency. Rates are kept as a single string loaded from Settings or taken from the server
 * reply. refreshIfStale uses the cached string if it is younger than a day; otherwise requestRates
 * shows a connecting screen, arms a two-minute timeout task and queues a request on the shared
 * RateClient, whose worker thread calls back onAccept or onReject. On the exchange command,
 * exactly one filled field is validated, parsed into a Decimal and converted into every other
 * field through the rates of both currencies. The public fetching flag is shared with Currency so
 * that no second request starts while one is pending.
 */
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public class MainForm extends Form implements CommandListener {
    /*---Static fields------------------------------------------------------------------*/
    private static MainForm instance = null;
    /*---Constants----------------------------------------------------------------------*/
    private final int timeoutMillis = 120000;
    private final int fieldWidth = 15; //number of characters in currency text field
    /*---Commands-----------------------------------------------------------------------*/
    private Command exchangeCommand = null;
    private Command updateCommand = null;
    private Command clearCommand = null;
    private Command currencyCommand = null;
    private Command languageCommand = null;
    private Command aboutCommand = null;
    private Command exitCommand = null;
    /*---Fields-------------------------------------------------------------------------*/
    private TextField[] amountFields = {null, null, null, null, null};
    private int selectedIndex = 0;
    private Vector currencyNames = new Vector();
    private String exchangeString = "";
    private Ticker ticker = null;
    private Alert alert = null;
    /**
     * Set by refreshIfStale when a request goes out and cleared by either request callback;
     * Currency and setCurrencies read it to avoid starting another fetch.
     */
    public boolean fetching = false;

    /*--------------------------------------Methods----------------------------------------*/
    public MainForm() {
        super("Currency+");
        instance = this;
        // Builds the fields from the stored '!'-separated currency list; setCurrencies also checks
        // how fresh the rates are and may start a fetch.
        currencyNames = Currency.getInstance().splitList(Currency.settings.getCurrencyList());
        setCurrencies(currencyNames);
        rebuildCommands();
    }

    /**
     * Removes any existing commands before creating new ones, so repeated calls replace the
     * commands instead of duplicating them, and the labels come from the current messages; the
     * ticker is also reset from the stored text.
     */
    public void rebuildCommands() {
        if (null != exchangeCommand) {
            removeCommand(exchangeCommand);
        }
        if (null != updateCommand) {
            removeCommand(updateCommand);
        }
        if (null != clearCommand) {
            removeCommand(clearCommand);
        }
        if (null != currencyCommand) {
            removeCommand(currencyCommand);
        }
        if (null != languageCommand) {
            removeCommand(languageCommand);
        }
        if (null != aboutCommand) {
            removeCommand(aboutCommand);
        }
        if (null != exitCommand) {
            removeCommand(exitCommand);
        }
        exchangeCommand = new Command(Currency.messages.getProperty("exchange"), Command.STOP, 1);
        updateCommand = new Command(Currency.messages.getProperty("update"), Command.SCREEN, 1);
        clearCommand = new Command(Currency.messages.getProperty("clear"), Command.SCREEN, 5);
        currencyCommand = new Command(Currency.messages.getProperty("setCurrency"), Command.SCREEN, 10);
        languageCommand = new Command(Currency.messages.getProperty("setLanguage"), Command.SCREEN, 20);
        aboutCommand = new Command(Currency.messages.getProperty("about"), Command.SCREEN, 30);
        exitCommand = new Command(Currency.messages.getProperty("exit"), Command.EXIT, 50);
        addCommand(exchangeCommand);
        addCommand(updateCommand);
        addCommand(clearCommand);
        addCommand(currencyCommand);
        addCommand(languageCommand);
        addCommand(aboutCommand);
        addCommand(exitCommand);
        // Uses the static instance, which the constructor assigns before calling this method.
        setCommandListener(instance);
        ticker = new Ticker(Currency.settings.getTickerText());
        setTicker(ticker);
    }

    public void commandAction(Command c, Displayable s) {
        if (c == exchangeCommand) {
            System.gc();
            // Scans every form item; a field holding "" or a single space counts as empty, and
            // with exactly one filled field lastNotEmpty ends at that field's index.
            int top = this.size()-1;
            int countNotEmpty = 0;
            int lastNotEmpty = 0;
            for (int ii = top; ii >=0; ii--) {
                if (!"".equals(amountFields[ii].getString()) && !" ".equals(amountFields[ii].getString()) ) {
                    countNotEmpty++;
                    lastNotEmpty = ii;
                }
            }
            // Zero filled fields, or more than one, are refused with a warning, because a
            // conversion needs exactly one source amount.
            if (0 == countNotEmpty) {
                alert = new Alert(Currency.messages.getProperty("warning"), Currency.messages.getProperty("enterNumber"), null, AlertType.WARNING);
                alert.setTimeout(alert.getDefaultTimeout());
                Currency.getDisplay().setCurrent(alert, instance);
                return;
            }
            if (1 < countNotEmpty) {
                alert = new Alert(Currency.messages.getProperty("warning"), Currency.messages.getProperty("typeOne"), null, AlertType.WARNING);
                alert.setTimeout(alert.getDefaultTimeout());
                Currency.getDisplay().setCurrent(alert, instance);
                return;
            }
            selectedIndex = lastNotEmpty;
            boolean result = isValidAmount(amountFields[selectedIndex].getString());
            System.gc();
            if (true == result) {
                convertAll();
            } else {
                // isValidAmount has already shown its warning, so only the bad entry is cleared
                // here.
                amountFields[selectedIndex].setString("");
            }
            System.gc();
        }
        else if (c == updateCommand) {
            requestRates();
        }
        else if (c == clearCommand) {
            // Walks all five slots and skips those that setCurrencies left null.
            for (int row = 0; row < 5; row++) {
                if (null != amountFields[row]) {
                    amountFields[row].setString("");
                }
            }
        }
        else if (c == currencyCommand) {
            Currency.getDisplay().setCurrent(new CurrencyListScreen());
        }
        else if (c == languageCommand) {
            Currency.getDisplay().setCurrent(new LanguageScreen());
        }
        else if (c == aboutCommand) {
            String about = "Currency+\n" + Currency.messages.getProperty("version") + " 1a.0.0\n(c) 2004 Example Mobile mobile.example";
            alert = new Alert(Currency.messages.getProperty("about"), about, null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            Currency.getDisplay().setCurrent(alert, instance);
        }
        else if (c == exitCommand) {
            Currency.getInstance().quit();
        }
    }

    /**
     * Expects "Exchange=<rates>&Adware=<ticker>" or just "Exchange=<rates>"; indexFirst lands on
     * the '=' before the rates, hence the +1. For "Exchange=USD= 1;&Adware=Hi", exchange becomes
     * "USD= 1;" and tickerText becomes "Hi". Both substrings run before anything is saved, so a
     * failing substring leaves the stored rates unchanged.
     */
    private void parseExchangeReply(String reply) {
        String exchange = "", tickerText = "";
        if (null != reply && !"".equals(reply)) {
            int indexFirst = reply.indexOf("Exchange=") + "Exchange".length();
            int indexSecond = reply.indexOf("&");
            int indexThird = reply.indexOf("Adware=", indexSecond) + "Adware".length();
            try {
                if (-1 != indexSecond) {
                    exchange = reply.substring(indexFirst+1, indexSecond);
                    tickerText = reply.substring(indexThird+1, reply.length());
                } else {
                    exchange = reply.substring(indexFirst+1, reply.length());
                }
                // Rates and the current time are saved together so that refreshIfStale can judge
                // their age, and exchangeString is updated so conversions can use the new rates at
                // once.
                Currency.settings.setExchange(exchange);
                exchangeString = exchange;
                Currency.settings.setTimestamp(new Date().getTime());
                // tickerText is filled only when the reply has an '&' part.
                if (null != tickerText && !"".equals(tickerText)) {
                    Currency.settings.setTickerText(tickerText);
                    Ticker ticker = new Ticker(tickerText);
                    this.setTicker(ticker);
                }
            } catch (IndexOutOfBoundsException e1) {
                Alert alert = new Alert(Currency.messages.getProperty("error"), Currency.messages.getProperty("tryAgain")+Currency.messages.getProperty("notFull"), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Currency.getDisplay().setCurrent(alert, instance);
            } catch (Exception e2) {
                Alert alert = new Alert(Currency.messages.getProperty("error"), Currency.messages.getProperty("tryAgain")+Currency.messages.getProperty("notFull"), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Currency.getDisplay().setCurrent(alert, instance);
            }
        }
    }

    /**
     * Maps a field label, which is a currency display name, to its code by searching the
     * per-region name and code tables in parallel, and returns "" when no name matches.
     */
    private String lookupCurrency(String str) {
        String curr = "";
        for (int i = 0; i < CurrencyListScreen.regionNames.length; i++)
            for (int j = 0; j < CurrencyListScreen.regionCurrencyNames[i].length; j++)
                if (CurrencyListScreen.regionCurrencyNames[i][j].equals(str)) {
                    curr = CurrencyListScreen.regionCurrencyCodes[i][j];
                    break;
                }
        return curr;
    }

    /**
     * Converts through the source rate, so each target gets amount / rate1 * rate2: with rates USD
     * 1 and EUR 0.8, 100 USD becomes 100 / 1 * 0.8 = 80 EUR. Each rate is found by locating the
     * currency code in exchangeString, then the next '=' and the ';' after it.
     */
    private void convertAll() {
        String key1 = lookupCurrency(amountFields[selectedIndex].getLabel());
        Decimal money1 = parseAmount(amountFields[selectedIndex].getString());
        int from1 = exchangeString.indexOf(key1);
        int from2 = exchangeString.indexOf("=", from1);
        int to1 = exchangeString.indexOf(";", from2);
        // from2+2 skips the '=' and the character after it, so "USD= 1;" yields "1".
        Decimal rate1 = parseAmount(exchangeString.substring(from2+2, to1));
        // Form items line up with the filled amountFields slots, because setCurrencies appends the
        // fields in slot order.
        for (int ii = 0; ii < this.size(); ii++) {
            if (ii == selectedIndex) {
                continue;
            }
            String key2 = lookupCurrency(amountFields[ii].getLabel());
            int from3 = exchangeString.indexOf(key2);
            int from4 = exchangeString.indexOf("=", from3);
            int to2 = exchangeString.indexOf(";", from4);
            Decimal rate2 = parseAmount(exchangeString.substring(from4+2, to2));
            Decimal money2 = (money1.divide(rate1)).multiply(rate2);
            amountFields[ii].setString(trimDecimals(money2.toString()));
        }
    }

    /**
     * Keeps at most three digits after the point and keeps any exponent suffix: "12.345678"
     * becomes "12.345", "1.234567E5" becomes "1.234E5", and shorter strings are returned
     * unchanged.
     */
    private String trimDecimals(String money) {
        int index = money.indexOf(".");
        if (-1 == index) {
            return money;
        }
        int exponent = money.indexOf("E");
        if (-1 == exponent) {
            exponent = money.length();
        }
        if (exponent > (index + 4)) {
            return money.substring(0, index+4) + money.substring(exponent);
        } else {
            return money;
        }
    }

    /**
     * Splits the text into an unscaled long and a negative power of ten: "12.50" gives digits 1250
     * and power 2, so Decimal(1250, -2); text without a point uses the one-argument constructor.
     */
    private Decimal parseAmount(String num) {
        Decimal number = null;
        int index = num.indexOf(".");
        if (-1 == index) {
            number = new Decimal(Long.parseLong(num));
        } else {
            long power = num.length() - (index+1);
            long digits = Long.parseLong((num.substring(0, index)).concat(num.substring(index+1, num.length())));
            number = new Decimal(digits, -power);
        }
        return number;
    }

    /**
     * Accepts an integer, or a decimal whose parts before and after the point both parse as ints,
     * and refuses it when a parsed part is negative. ".5" and "5." throw on the empty part and are
     * refused, and so is any part beyond the int range. Every refusal shows the same warning and
     * returns false.
     */
    private boolean isValidAmount(String str) {
        try {
            System.gc();
            int index = str.indexOf(".");
            if (-1 == index) {
                int testSimple = Integer.parseInt(str);
                if (testSimple < 0) {
                    alert = new Alert(Currency.messages.getProperty("warning"), Currency.messages.getProperty("wrongNumber"), null, AlertType.WARNING);
                    alert.setTimeout(alert.getDefaultTimeout());
                    Currency.getDisplay().setCurrent(alert, instance);
                    return false;
                }
            } else {
                int whole = Integer.parseInt(str.substring(0, index));
                int fraction = Integer.parseInt(str.substring(index+1, str.length()));
                if (whole < 0 || fraction < 0) {
                    alert = new Alert(Currency.messages.getProperty("warning"), Currency.messages.getProperty("wrongNumber"), null, AlertType.WARNING);
                    alert.setTimeout(alert.getDefaultTimeout());
                    Currency.getDisplay().setCurrent(alert, instance);
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            alert = new Alert(Currency.messages.getProperty("warning"), Currency.messages.getProperty("wrongNumber"), null, AlertType.WARNING);
            alert.setTimeout(alert.getDefaultTimeout());
            Currency.getDisplay().setCurrent(alert, instance);
            return false;
        }
        return true;
    }

    /**
     * Deletes the items from the end so that the remaining indexes stay valid, nulls the matching
     * slots, then appends one field per non-null name at the same index. Afterwards it shows this
     * form if the cached rates are fresh, or starts a fetch if they are stale and none is pending.
     */
    public void setCurrencies(Vector curr) {
        currencyNames = curr;
        for (int ii = this.size()-1; ii >= 0; ii--) {
            this.delete(ii);
            amountFields[ii] = null;
        }
        for (int ii = 0; ii < currencyNames.size(); ii++) {
            if (null != currencyNames.elementAt(ii)) {
                amountFields[ii] = new TextField(currencyNames.elementAt(ii).toString(), "", fieldWidth, TextField.ANY);
                append(amountFields[ii]);
            }
        }
        if ( !fetching && refreshIfStale()) {
            Currency.getDisplay().setCurrent(instance);
        }
    }

    /**
     * The timeout task is armed before connecting and both callbacks cancel it, so its error alert
     * appears when no callback has arrived within timeoutMillis.
     */
    private void requestRates() {
        final RateTimeoutTask task = new RateTimeoutTask();
        Timer timer = new Timer();
        timer.schedule(task, timeoutMillis); //Fires after assigned number of milliseconds
        // Captured for the anonymous callback, which runs on the RateClient worker thread.
        final MainForm mainForm = this;
        Currency.getDisplay().setCurrent(new ConnectingForm(Currency.settings.getTickerText()));
        StringCallback listener = new StringCallback() {
            public void onAccept(String replyString) {
                System.gc();
                // The reply is parsed and stored before fetching is cleared and the main form is
                // shown again.
                deliverReply(mainForm, replyString);
                task.cancel();
                mainForm.fetching = false;
                //Cancels one-time timeout task that is no longer necessary
                Currency.getDisplay().setCurrent(peekInstance()); //switch to main form
            }

            public void onReject(String errCode) {
                System.gc();
                task.cancel();
                // Cancels one-time timeout task that is no longer necessary
                mainForm.fetching = false;
                String message = "";
                // With no stored rates at all, nothing can be converted, so the app shows a final
                // error and quits; otherwise the old rates stay in use and the error code is added
                // to the message when one was given.
                if ("".equals(Currency.settings.getExchange())) {
                    message = Currency.messages.getProperty("can'tWork");
                    setAlert(mainForm, new Alert(Currency.messages.getProperty("error"), message, null, AlertType.ERROR));
                    getAlert(mainForm).setTimeout(Alert.FOREVER);
                    Currency.getDisplay().setCurrent(getAlert(mainForm), peekInstance());
                    Currency.getInstance().quit();
                } else {
                    message = Currency.messages.getProperty("tryAgain")+Currency.messages.getProperty("receivedError");
                    if (null != errCode && !"".equals(errCode)) {
                        message+=Currency.messages.getProperty("code") + errCode +".";
                    }
                    setAlert(mainForm, new Alert(Currency.messages.getProperty("error"), message, null, AlertType.ERROR));
                    getAlert(mainForm).setTimeout(Alert.FOREVER);
                    Currency.getDisplay().setCurrent(getAlert(mainForm), peekInstance());
                }
            }
        };
        // The listener is set before enqueue so that the worker thread reports to this request's
        // handlers; getRateClient may create a new client and thread.
        Currency.getInstance().getRateClient().setListener(listener);
        // The device locale is sent to the server; a missing property is sent as an empty string.
        String locale = System.getProperty("microedition.locale");
        if (null == locale) {
            locale = "";
        }
        Currency.getInstance().getRateClient().enqueue(locale, "main");
    }

    /**
     * Loads the stored rates into exchangeString and returns true when they are non-empty and at
     * most dayMillis old; rates stored at time T stay fresh until T + 86400000 ms. Otherwise it
     * calls requestRates, leaves fetching true until a callback clears it, and returns false.
     */
    public boolean refreshIfStale() {
        fetching = true;
        boolean immediately = false;
        exchangeString = Currency.settings.getExchange();
        long prevTimestamp = Currency.settings.getTimestamp();
        if (!"".equals(exchangeString) && new Date().getTime() <= prevTimestamp + Currency.getInstance().dayMillis) {
            fetching = false;
            immediately = true;
        } else {
            requestRates();
        }
        return immediately;
    }

    public static MainForm getInstance() {
        if (null == instance) {
            instance = new MainForm();
        }
        return instance;
    }

    /**
     * Static accessors that let the anonymous StringCallback in requestRates reach this form's
     * private members.
     */
    static void deliverReply(MainForm instance, String replyString) {
        instance.parseExchangeReply(replyString);
    }

    /**
     * Returns the current instance without creating one.
     */
    static MainForm peekInstance() {
        return instance;
    }

    static Alert setAlert(MainForm mainForm, Alert alert) {
        return mainForm.alert = alert;
    }

    static Alert getAlert(MainForm mainForm) {
        return mainForm.alert;
    }

}
