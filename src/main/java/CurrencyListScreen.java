/*
 * Lets the user choose between two and five currencies by name. The names come from a fixed list
 * of sixteen common currencies or from per-region lists reached through a region menu. Every pick
 * lives in one static Vector of display names, which the main multiple-choice list and each region
 * form read from and write back to. A name such as EURO that appears in both places therefore
 * shows as checked in each. Going from the main list to the region menu first copies its checks
 * into the Vector, and coming back re-checks the main list from it. The load command checks the
 * count, saves the joined names through the settings and hands the Vector to the main form.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * One screen object is the command listener for itself, the region menu and each region form, so
 * commandAction tells the screens apart by the Command and, for back, by the Displayable.
 */
public class CurrencyListScreen extends List implements CommandListener {
  /**
   * Holds the most recently constructed screen; the listener and the selection helpers work
   * through this reference.
   */
  private static CurrencyListScreen instance = null;
  /**
   * Labels are read from the message table when the screen is built. insideCommand goes on the
   * region menu, setCommand on region forms, and backCommand is shared by all three screens.
   */
  private Command insideCommand = new Command(Currency.messages.getProperty("inside"),
      Command.STOP, 1),
      setCommand = new Command(Currency.messages.getProperty("set"),
          Command.STOP, 1),
      loadCommand = new Command(Currency.messages.getProperty("load"),
          Command.STOP, 1),
      moreCommand = new Command(Currency.messages.getProperty("more"),
          Command.SCREEN, 20),
      backCommand = new Command(Currency.messages.getProperty("back"),
          Command.SCREEN, 50);
  /**
   * Rebuilt each time the region menu or a region form opens; commandAction compares the incoming
   * Displayable against these to route back.
   */
  private List regionList = null;
  private Form regionForm = null;
  private ChoiceGroup regionChoice = null;
  /**
   * Display names, not codes, of every chosen currency across the main list and all regions;
   * static, so it is shared by and outlives every screen instance. The merge loops never add a
   * name that is already present.
   */
  private static Vector selectedCurrencies = new Vector();
  /**
   * Filled in by the set command: names checked on the current region form, and chosen names that
   * do not appear in that region at all.
   */
  private int unselectedCount = 0,
      selectedCount= 0;
  /**
   * Main-list names are position-matched with currencyCodes (index 5 is EURO and EUR). regionNames
   * gives the order of the rows of regionCurrencyNames and regionCurrencyCodes, so the index
   * picked in the region menu selects the matching row in both.
   */
  public static final String currencyNames[] = { "AUSTRALIAN DOLLAR", "BAHAMAS DOLLAR", "BRITISH POUND", "CANADIAN DOLLAR", "CHINA RENMINBI", "EURO",
      "GREEK DRACHMA", "HUNGARIAN FORINT", "JAPANESE YEN", "RUSSIAN RUBLE", "SINGAPORE DOLLAR",
      "SOUTH AFRICAN RAND", "SOUTH KOREAN WON", "TURKISH LIRA", "UKRAINE HRYVNIA", "US DOLLAR" },
      currencyCodes[] = { "AUD", "BSD", "GBP", "CAD", "CNY", "EUR",
          "GRD", "HUF", "JPY", "RUB", "SGD",
          "ZAR", "KRW", "TRL", "UAH", "USD"
      },
      regionNames[] = { "Africa", "Asia", "Australia", "Europe", "South America", "North America" },
      regionCurrencyNames[][] = { { "ALGERIAN DINAR", "ANGOLAN KWANZA", "BOTSWANA PULA", "BURKINO FASO", "BURUNDI FRANC",
                                    "CAMBODIA RIEL", "CAMEROON FRANC", "CHAD FRANC", "CONGO FRANC", "DEM. REP. CONGO FRANC",
                                    "EGYPTIAN POUND", "ERITREAN NAKFA", "ETHIOPIAN BIRR", "GABON FRANC", "GAMBIAN DALASI",
                                    "GUINEA FRANC", "GUINEA-BISSAU FRANC", "GUYANA DOLLAR", "KENYAN SHILLING", "LESOTHO LOTI",
                                    "LIBERIAN DOLLAR", "LIBYAN DINAR", "MADAGASCAR FRANC", "MAURITANIA OUGUIYA", "MAURITIUS RUPEE",
                                    "MOROCCAN DIRHAM", "MOZAMBIQUE METICAL", "NAMIBIA DOLLAR", "NIGER REPUBLIC FR.", "NIGERIA NAIRA",
                                    "NORTH AFRICA PESETA", "RWANDA FRANC", "SENEGAL FRANC", "SOMALI SCHILLING", "SOUTH AFRICAN RAND",
                                    "SUDANESE DINAR", "SWAZILAND LILANGENI", "TANZANIAN SHILLING", "TOGO REPUBLIC FRANC", "TUNISIAN DINAR",
                                    "UGANDAN SHILLING", "ZAMBIAN KWACHA", "ZIMBABWE DOLLAR" },
                                  { "AFGHANISTAN AFGHANI", "ARMENIA DRAM", "BAHRAINI DINAR", "BANGLADESH TAKA", "BELIZE DOLLAR",
                                    "BENIN FRANC", "BHUTAN NGULTRUM", "CHINA RENMINBI", "HONG KONG DOLLAR", "INDIAN RUPEE",
                                    "INDONESIAN RUPIAH", "IRANIAN RIAL", "IRAQI DINAR", "ISRAELI SHEKEL", "JAPANESE YEN",
                                    "JORDANIAN DINAR", "KAZAKHSTAN TENGE", "KUWAITI DINAR", "KYRGYZSTAN SOM", "LAOS NEW KIP",
                                    "MALAYSIAN RINGGIT", "MONGOLIA TUGRIK", "MYANMAR KYAT", "NEPAL RUPEE", "NORTH KOREAN WON",
                                    "PAKISTANI RUPEE", "PHILIPPINES PESO", "RUSSIAN RUBLE", "SINGAPORE DOLLAR", "SOUTH KOREAN WON",
                                    "SYRIAN POUND", "TAIWAN DOLLAR", "TAJIKISTAN SOMONI", "TONGA PA'ANGA", "TURKMENISTAN MANAT",
                                    "UZBEKISTAN SUM", "VIETNAM DONG", "YEMENI RIAL" },
                                  { "AUSTRALIAN DOLLAR", "SOLOMON IS. DOLLAR", "TUVALU DOLLAR", "NAURU IS. DOLLAR", "VANUATU VATU",
                                    "FIJI DOLLAR", "SAMOA (WEST) TALA", "KIRIBATI DOLLAR" },
                                  { "ALBANIAN LEK", "ANDORRAN PESETA", "BELARUS RUBLE", "BOSNIA-HERZE MARKA", "BRITISH POUND",
                                    "CROATIAN KUNA", "ESTONIAN KROON", "EURO", "GREENLAND KRONE", "GREEK DRACHMA",
                                    "HUNGARIAN FORINT", "IRISH PUNT", "LATVIAN LAT", "MOLDOVA LEI", "NEW ZEALAND DOLLAR",
                                    "NORWEGIAN KRONE", "POLISH ZLOTY", "PORTUGUESE ESCUDO", "ROMANIAN LEU", "SERBIAN DINAR",
                                    "SLOVAKIA KORUNA", "SLOVENIA TOLAR", "SWEDISH KRONA", "TURKISH LIRA", "UKRAINE HRYVNIA",
                                    "VATICAN CITY LIRA" },
                                  { "ARGENTINE PESO", "BOLIVIAN BOLIVIANO", "BRAZIL REAL", "CHILEAN PESO", "COLOMBIAN PESO",
                                    "EAST CARRIBBEAN DOLLAR", "ECUADOREAN SUCRE", "PARAGUAY GUARANI", "PERUVIAN NEW SOL", "URUGUAY PESO" },
                                  { "BAHAMAS DOLLAR", "CANADIAN DOLLAR", "CUBAN PESO", "DOMINICAN REPB", "JAMAICA DOLLAR",
                                    "GUATEMALA QUETZAL", "HAITI GOURDE", "HONDURAS LEMPIRA", "MEXICAN PESO", "NICARAGUA CORDOBA",
                                    "PANAMANIAN BALBOA", "US DOLLAR" }
      };
  /**
   * Rows and columns mirror regionCurrencyNames, e.g. row 3 (Europe) column 7 is EURO and EUR;
   * several names share a code, such as the four XAF entries in the Africa row.
   */
  public static String regionCurrencyCodes[][] = { { "DZD", "AOA", "BWP", "XOF", "BIF", "KHR", "XAF", "XAF", "XAF", "CDF", "EGP", "ERN", "ETB", "XAF", "GMD",
                                    "GNF", "XOF", "GYD", "KES", "LSL", "LRD", "LYD", "MGF", "MRO", "MUR", "MAD", "MZM", "NAD", "XOF",
                                    "NGN", "ESP", "RWF", "XOF", "SOS", "ZAR", "SDD", "SZL", "TZS", "XOF", "TND", "UGX", "ZMK",
                                    "ZWD" },
                                  { "AFN", "AMD", "BHD", "BDT", "BZD", "XOF", "BTN", "CNY", "HKD", "INR", "IDR", "IRR", "IQD", "ILS",
                                    "JPY", "JOD", "KZT", "KWD", "KGS", "LAK", "MYR", "MNT", "MMK", "NPR", "KPW", "PKR", "PHP",
                                    "RUB", "SGD", "KRW", "SYP", "TWD", "TJS", "TOP", "TMM", "UZS", "VND", "YER" },
                                  { "AUD", "SBD", "AUD", "AUD", "VUV", "FJD", "WST", "AUD" },
                                  { "ALL", "ADP", "BYR", "BAM", "GBP", "HRK", "EEK", "EUR", "DKK", "GRD", "HUF", "IEP", "LVL", "MDL",
                                    "NZD", "NOK", "PLN", "PTE", "ROL", "CSD", "SKK", "SIT", "SEK", "TRL", "UAH", "ITL" },
                                  { "ARS", "BOB", "BRL", "CLP", "COP", "XCD", "ECS", "PYG", "PEN", "UYU" },
                                  { "BSD", "CAD", "CUP", "DOP", "JMD", "GTQ", "HTG", "HNL", "MXN", "NIO", "PAB", "USD" }
      };

  public CurrencyListScreen() {
    // MULTIPLE mode lets several rows be checked at once.
    super(Currency.messages.getProperty("setCurrency"), List.MULTIPLE);

    // Set before the loops below, which work through the static reference.
    instance = this;

    // On a first run the static Vector is left as it is, so no saved list is pre-checked.
    if(!Currency.settings.isFirstRun()) {
      // Replaces the shared Vector with the one splitList returns for the saved list, so later
      // edits act on that new Vector.
      selectedCurrencies = Currency.getInstance().splitList(Currency.settings.getCurrencyList());
    }

    for(int i = 0; i < currencyNames.length; i++) {
      instance.append(currencyNames[i], null);
    }

    String s = "";
    // Checks each row whose name is already chosen; chosen names that exist only in region lists
    // are not shown here.
    for(int i = 0; i < instance.size(); i++) {
      s = instance.getString(i);
      for(int j = 0; j < selectedCurrencies.size(); j++) {
        if(s.equals(selectedCurrencies.elementAt(j))) {
          instance.setSelectedIndex(i, true);
        }
      }
    }

    this.addCommand(loadCommand);
    this.addCommand(moreCommand);
    // Without back on a first run, the main list can be left only through load or more.
    if(!Currency.settings.isFirstRun()) this.addCommand(backCommand);
    this.setCommandListener(instance);
  }

  /**
   * An unmatched command, such as the select command an implicit List sends, falls through every
   * branch and does nothing.
   */
  public void commandAction(Command c, Displayable d) {
    if(c == insideCommand) {
      // In an implicit list the selected index is the highlighted region, and it indexes the
      // parallel region arrays.
      int regionIndex = regionList.getSelectedIndex();
      regionForm = new Form(regionList.getString(regionIndex) + Currency.messages.getProperty("region"));
      regionChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

      for(int i = 0; i < regionCurrencyNames[regionIndex].length; i++) {
        regionChoice.append(regionCurrencyNames[regionIndex][i], null);
      }

      String s = "";
      // Pre-checks region entries already in the Vector, so picks from the main list or an earlier
      // visit carry over.
      for(int i = 0; i < regionChoice.size(); i++) {
        s = regionChoice.getString(i);
        for(int j = 0; j < selectedCurrencies.size(); j++) {
          if(s.equals(selectedCurrencies.elementAt(j))) {
            regionChoice.setSelectedIndex(i, true);
          }
        }
      }

      regionForm.append(regionChoice);

      regionForm.addCommand(setCommand);
      regionForm.addCommand(backCommand);
      regionForm.setCommandListener(instance);
      Currency.getDisplay().setCurrent(regionForm);
    } else if(c == moreCommand) {
      // Applies the main list's checks first; otherwise refreshSelection on return would wipe
      // checks that were never copied into the Vector.
      applySelection();
      regionList = new List(Currency.messages.getProperty("regions"),
                            List.IMPLICIT, regionNames, null);
      regionList.addCommand(insideCommand);
      regionList.addCommand(backCommand);
      regionList.setCommandListener(instance);
      Currency.getDisplay().setCurrent(regionList);
    } else if(c == setCommand) {
      // Only this region's checked names are gathered and counted.
      Vector checked = new Vector();
      selectedCount = 0;
      for(int i = regionChoice.size() - 1; i >= 0; i--) {
        if(regionChoice.isSelected(i)) {
          checked.addElement(regionChoice.getString(i));
          selectedCount++;
        }
      }

      // Counts chosen names missing from this region's list, i.e. picks that stay whatever this
      // form holds.
      unselectedCount = 0;
      for(int j = selectedCurrencies.size() - 1; j >= 0; j--) {
        boolean found = false;
        for(int i = regionChoice.size() - 1; i >= 0; i--) {
          if(regionChoice.getString(i).equals(selectedCurrencies.elementAt(j))) {
            found = true;
            break;
          }
        }
        if(!found) unselectedCount++;
      }

      // Refuses if outside picks plus these checks exceed five. For example, three picks elsewhere
      // and four checked here give 7, so the alert reports 5 - 3 = 2 available, and the form is
      // shown again without merging.
      if(selectedCount + unselectedCount > 5) {
        int available = 5 - unselectedCount;
        // Outside picks alone can already exceed five, e.g. six gives -1, which is shown as 0.
        if(available < 0) available = 0;
        String message = Currency.messages.getProperty("mustSelect2") + " " +
                      Currency.messages.getProperty("sentence1")+ " " + String.valueOf(available) +
                      Currency.messages.getProperty("sentence2");
        Alert selectFewer = new Alert(Currency.messages.getProperty("warning"), message, null, AlertType.WARNING);
        selectFewer.setTimeout(selectFewer.getDefaultTimeout());
        Currency.getDisplay().setCurrent(selectFewer, regionForm);
      } else {
        // Merges only this region's names: unchecked ones leave the Vector, newly checked ones
        // join, and other regions' names are untouched.
        for(int i = regionChoice.size() - 1; i >= 0; i--) {
          String currency = regionChoice.getString(i);
          if(selectedCurrencies.contains(currency) && !checked.contains(currency)) {
             selectedCurrencies.removeElement(currency);
          } else if(!selectedCurrencies.contains(currency) && checked.contains(currency)) {
            selectedCurrencies.addElement(currency);
          }
        }

        // Returns to the region menu so another region can be edited.
        Currency.getDisplay().setCurrent(regionList);
      }
    } else if(c == loadCommand) {
      // Applies the main list's checks before counting, so the total covers main-list and region
      // picks together.
      applySelection();
      // Fewer than two names is refused, and the alert returns to the main list.
      if(selectedCurrencies.size() <= 1) {
        Alert selectMore = new Alert(Currency.messages.getProperty("warning"), Currency.messages.getProperty("mustSelect1"),
                                     null, AlertType.WARNING);
        selectMore.setTimeout(selectMore.getDefaultTimeout());
        Currency.getDisplay().setCurrent(selectMore, instance);
      } else if(selectedCurrencies.size() > 5) {
        Alert selectFewer = new Alert(Currency.messages.getProperty("warning"), Currency.messages.getProperty("mustSelect2"),
                                      null, AlertType.WARNING);
        selectFewer.setTimeout(selectFewer.getDefaultTimeout());
        Currency.getDisplay().setCurrent(selectFewer, instance);
      } else {
        // Saves the names joined by joinList, then passes the same shared Vector object to the
        // main form.
        Currency.settings.setCurrencyList(Currency.getInstance().joinList(selectedCurrencies));
        MainForm.getInstance().setCurrencies(selectedCurrencies);
      }
    } else if(c == backCommand) {
      // The shared back command goes from the main list to the main form, from the region menu to
      // the main list, and from a region form to the region menu.
      if(d == instance) {
        Currency.getDisplay().setCurrent(MainForm.getInstance());
      } else if(d == regionList) {
        // Region forms may have changed the Vector, so the main list's checks are rebuilt before
        // it is shown.
        refreshSelection();
        Currency.getDisplay().setCurrent(instance);
      } else if(d == regionForm) {
        Currency.getDisplay().setCurrent(regionList);
      }
    }
  }

  /**
   * Each row is cleared and then checked again only if its name is in the Vector, so no stale
   * check survives.
   */
  private void refreshSelection() {
    String s = "";
    for(int i = 0; i < instance.size(); i++) {
      instance.setSelectedIndex(i, false);
      s = instance.getString(i);
      for(int j = 0; j < selectedCurrencies.size(); j++) {
        if(s.equals(selectedCurrencies.elementAt(j))) {
          instance.setSelectedIndex(i, true);
        }
      }
    }
  }

  /**
   * Makes the Vector agree with the main list for the names that list shows: unchecked names are
   * removed and newly checked ones added. Names found only in region lists are kept; e.g. with
   * KENYAN SHILLING and EURO chosen and EURO unchecked here, only KENYAN SHILLING remains.
   */
  private void applySelection() {
    Vector checked = new Vector();
    for(int i = instance.size() - 1; i >= 0; i--) {
      if(instance.isSelected(i)) {
        checked.addElement(instance.getString(i));
      }
    }

    for(int i = instance.size() - 1; i >= 0; i--) {
      String currency = instance.getString(i);
      if(selectedCurrencies.contains(currency) && !checked.contains(currency)) {
        selectedCurrencies.removeElement(currency);
      } else if(!selectedCurrencies.contains(currency) && checked.contains(currency)) {
          selectedCurrencies.addElement(currency);
      }
    }
  }
}
