/*
 * Timer task that, when it fires, shows a connection error alert that stays until dismissed and
 * then returns to the main form; requestRates cancels it once a callback arrives.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public class RateTimeoutTask extends TimerTask {
    public void run() {
        Alert alert = new Alert(Currency.messages.getProperty("error"), Currency.messages.getProperty("tryAgain")+" "+Currency.messages.getProperty("can'tConnect"), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Currency.getDisplay().setCurrent(alert, MainForm.getInstance());
    }
}
