/*
 * Shows a single choice of three languages with the saved one pre-selected; setting a language
 * stores it, reloads the message table from the matching properties file, and rebuilds the main
 * form's commands before returning there.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class LanguageScreen extends Form implements CommandListener {
  private static LanguageScreen instance = null;
  private Command
      setCommand = new Command(Currency.messages.getProperty("set"),
          Command.STOP, 1),
      backCommand = new Command(Currency.messages.getProperty("back"),
          Command.SCREEN, 20);
  /**
   * Labels appear in the current language; languageValues holds the fixed name at the same index,
   * which the settings store and PropertiesLoader turns into a file name.
   */
  private final String languageLabels[] = { Currency.messages.getProperty("english"), Currency.messages.getProperty("german"), Currency.messages.getProperty("russian") };
  private final String languageValues[] = { "English", "German", "Russian" };
  private ChoiceGroup languageChoice = null;

  public LanguageScreen() {
    super(Currency.messages.getProperty("setLanguage"));

    languageChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, languageLabels, null);
    this.append(languageChoice);

    String prevLanguage = Currency.settings.getLanguage();
    // If the saved language matches none of the values, no explicit selection is made here.
    for(int i = 0; i < languageValues.length; i++) {
      if(languageValues[i].equals(prevLanguage)) {
        languageChoice.setSelectedIndex(i, true);
        break;
      }
    }

    this.addCommand(setCommand);
    this.addCommand(backCommand);
    this.setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
    if(c == setCommand) {
      int selected = languageChoice.getSelectedIndex();
      // Falls back to index 0, English, when nothing is selected.
      if(selected == -1) selected = 0;
      Currency.settings.setLanguage(languageValues[selected]);
      // The new table is in place before rebuildCommands runs.
      Currency.messages = new PropertiesLoader(languageValues[selected], true);
      MainForm.getInstance().rebuildCommands();
      Currency.getDisplay().setCurrent(MainForm.getInstance());
    } else if(c == backCommand) {
      Currency.getDisplay().setCurrent(MainForm.getInstance());
    }
  }
}
