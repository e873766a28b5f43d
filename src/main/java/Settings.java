/*
 * Persists preferences and cached rates in one RMS record store, one value per fixed record: 1
 * holds the '!'-separated currency list, 2 the language, 3 the rate string, 4 the time of the last
 * fetch and 5 the ticker text. Every read or write opens the store, performs one record operation
 * and closes it again. Strings are stored with writeUTF and longs with writeLong. Reads swallow
 * every failure and return "" or 0, which isFirstRun, getLanguage, getTickerText and
 * refreshIfStale treat as not set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Settings {
    private static Settings instance = null;
    /**
     * Shared by all reads and writes; opened and closed around each access.
     */
    private static RecordStore store = null; // read-write instance of record store
    private final int languageRecord = 2;
    private final int exchangeRecord = 3;
    private final int timestampRecord = 4;
    private final int tickerRecord = 5;
    private static ByteArrayInputStream byteInput = null;
    private static DataInputStream dataInput = null;
    private static ByteArrayOutputStream byteOutput = null;
    private static DataOutputStream dataOutput = null;

    public Settings() {
        instance = this;
    }

    public static Settings getInstance() {
        if (null == instance) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * A missing or empty currency list in record 1 counts as a first run, which makes Currency
     * open the currency picker.
     */
    public boolean isFirstRun() {
        if ("".equals(readString(1))) {
            return true;
        }
        return false;
    }

    public String getExchange() {
        return readString(exchangeRecord);
    }

    public void setExchange(String exchange) {
        writeString(exchange, exchangeRecord);
    }

    public long getTimestamp() {
        return readLong(timestampRecord);
    }

    public void setTimestamp(long ts) {
        writeLong(ts, timestampRecord);
    }

    /**
     * Falls back to detection, which also stores its result so that later reads find it.
     */
    public String getLanguage() {
        String result = readString(languageRecord);
        if ("".equals(result)) {
            result = detectLanguage();
        }
        return result;
    }

    public void setLanguage(String language) {
        writeString(language, languageRecord);
    }

    /**
     * Uses the first two letters of the device locale: "de_DE" gives German, "ru" gives Russian,
     * and any other code or a missing or too-short locale gives English.
     */
    public String detectLanguage() {
        String language = "English";
        String locale = System.getProperty("microedition.locale");
        String code;
        if (null == locale || locale.length() < 2) {
            code = "en";
        } else {
            code = locale.substring(0,2);
        }
        if ("de".equals(code)) {
            language = "German";
        } else if ("ru".equals(code)) {
            language = "Russian";
        }
        setLanguage(language);
        return language;
    }

    /**
     * The localized default text is returned but not stored.
     */
    public String getTickerText() {
        String result = readString(tickerRecord);
        if ("".equals(result)) {
            result = Currency.messages.getProperty("default");
        }
        return result;
    }

    public void setTickerText(String text) {
        writeString(text, tickerRecord);
    }

    public String getCurrencyList() {
        return readString(1);
    }

    public void setCurrencyList(String list) {
        writeString(list, 1);
    }

    /**
     * Creates the store when it is missing; any failure is ignored and store keeps its previous
     * value.
     */
    private void openStore() {
        try {
            store = RecordStore.openRecordStore("Currency", true);
        } catch(RecordStoreException rse) {
        } catch(Exception e) {
        }
    }

    private void closeStore() {
        try {
            store.closeRecordStore();
        } catch(RecordStoreException rse) {
        } catch(Exception e) {
        }
    }

    /**
     * A missing record raises InvalidRecordIDException, a RecordStoreException, and reads as "";
     * the one-byte filler records added by writeString also fail readUTF and read as "".
     */
    private String readString(int recordNum) {
        String result = "";
        openStore();
        try {
            byte[] bytes = store.getRecord(recordNum);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);
            DataInputStream dataInput = new DataInputStream(byteInput);
            result = dataInput.readUTF();
        } catch(RecordStoreException rse) {
            ;
        } catch(IOException ioe) {
            ;
        } catch(Exception e) {
            ;
        }
        closeStore();
        return result;
    }

    /**
     * RMS hands out record ids in increasing order, so when the target id does not exist, one-byte
     * filler records are added until addRecord returns rec, and the real value is then written
     * there. Writing the rate string (record 3) into an empty store adds records 1, 2 and 3, then
     * overwrites 3.
     */
    private void writeString(String data, int rec) {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        openStore();
        try {
            dataOutput.writeUTF(data);
            // toByteArray is taken after writeUTF, so it includes the two-byte length prefix that
            // readUTF expects.
            store.setRecord(rec, byteOutput.toByteArray(), 0, byteOutput.toByteArray().length);
        } catch (InvalidRecordIDException e1) {
            int currentSize = 0;
            try {
                while (currentSize != rec) {
                    currentSize = store.addRecord(new byte[1], 0, 1);
                }
                store.setRecord(rec, byteOutput.toByteArray(), 0, byteOutput.toByteArray().length);
            } catch (Exception e5) {
                ;
            }
        } catch(RecordStoreException rse) {
            ;
        } catch(IOException ioe) {
            ;
        } catch(Exception e) {
            ;
        }
        closeStore();
    }

    /**
     * Missing or filler records read as 0, so stored rates with no valid timestamp count as older
     * than a day.
     */
    private long readLong(int recordNum) {
        long result = 0;
        openStore();
        try {
            byte[] bytes = store.getRecord(recordNum);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes);
            DataInputStream dataInput = new DataInputStream(byteInput);
            result = dataInput.readLong();
        } catch(RecordStoreException rse) {
            ;
        } catch(IOException ioe) {
            ;
        } catch(Exception e) {
            ;
        }
        closeStore();
        return result;
    }

    /**
     * Same filler-record scheme as writeString, storing the eight bytes written by writeLong.
     */
    private void writeLong(long data, int rec) {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        openStore();
        try {
            dataOutput.writeLong(data);
            store.setRecord(rec, byteOutput.toByteArray(), 0, byteOutput.toByteArray().length);
        } catch (InvalidRecordIDException e1) {
            int currentSize = 0;
            try {
                while (currentSize != rec) {
                    currentSize = store.addRecord(new byte[1], 0, 1);
                }
                store.setRecord(rec, byteOutput.toByteArray(), 0, byteOutput.toByteArray().length);
            } catch (Exception e5) {
                ;
            }
        } catch(RecordStoreException rse) {
            ;
        } catch(IOException ioe) {
            ;
        } catch(Exception e) {
            ;
        }
        closeStore();
    }
}
