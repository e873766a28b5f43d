/*
 * Builds a waiting screen with a localized title and text, scrolls the given message in a ticker,
 * and makes itself the current screen as soon as it is constructed.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;

public class ConnectingForm extends Form {
    public ConnectingForm (String message) {
        super(Currency.messages.getProperty("connect"));
        append(Currency.messages.getProperty("wait"));
        this.setTicker(new Ticker(message));
        Currency.getDisplay().setCurrent(this);
    }
}
