import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class PropertiesLoader {
  /**
   * Initial buffer size, and also the amount the buffer grows by each time it fills.
   */
  private final int bufferSize = 12000;
  private String content;
  private String path;
  private int loadCount = 0;
  private boolean loaded = false;

  private Hashtable properties = new Hashtable();

  /**
   * With loadContent false the table stays empty and every getProperty call throws.
   */
  public PropertiesLoader(String fileName, boolean loadContent) {
    path = "/" + fileName + ".properties";

    if(loadContent) {
      loadFile();
      parseContent();
    }
  }

  private void loadFile() {
    byte[] buff = new byte[bufferSize];
    int bytes = 0;
    try {
      // A missing resource is reported as IllegalArgumentException instead of carrying on with a
      // null stream.
      InputStream is = getClass().getResourceAsStream(path);
      if(null == is) {
        throw new IllegalArgumentException("Can't find file \"" + path + "\"");
      }

      int c;

      while((c = is.read()) != -1) {
        if(c == '\r') {
          continue;
        }

        // The buffer grows by another 12000 bytes whenever it is full, e.g. a 15000-byte file ends
        // in a 24000-byte buffer.
        if(bytes == buff.length) {
          byte[] larger = new byte[buff.length + bufferSize];
          System.arraycopy(buff, 0, larger, 0, bytes);
          buff = larger;
        }
        buff[bytes++] = (byte)c;
      }
      content = new String(buff, 0, bytes, "ISO-8859-1");
      loaded = true;
    } catch (UnsupportedEncodingException e) {
      // Falls back to the platform default encoding when ISO-8859-1 is unsupported; loaded stays
      // false in that case.
      content = new String(buff, 0, bytes);
    } catch (IOException e) { }
  }

  private void parseContent() {
    if(!loaded) loadFile();

    StringBuffer vContent = new StringBuffer(content);
    char c = 0;
    StringBuffer sb = new StringBuffer();

    for(int i = 0; i < content.length(); i++) {
      c = vContent.charAt(i);
      switch(c) {
        case '\n':
          break;
        // No break: a decoded escape, or a backslash not followed by u, falls through to default
        // and is appended.
        case '\\':
          // Decode a \\uXXXX escape into its character
          if(vContent.charAt(i + 1) == 'u') {
            char cc[] = new char[4];
            vContent.getChars(i + 2, i + 6, cc, 0);
            String code = new String(cc);
            c = (char)Integer.parseInt(code, 16);
            i+=5;
          }
        default:
          sb.append(c);
      }

      // A line is parsed at each newline or at the last character, so a file without a final
      // newline still yields its last entry; empty lines produce nothing.
      if(c == '\n' || i == content.length() - 1) {

        if(sb.length() > 0) {
          parseLine(sb.toString());
          sb.delete(0, sb.length());
        }
      }
    }
  }

  private void parseLine(String line) {
    int i = 0;
    // Only a # in the first column marks a comment.
    if(line.indexOf('#') == 0) return;
    if((i = line.indexOf('=')) == -1) {
      throw new IllegalArgumentException("Can't find '='");
    }

    // Splits at the first = without trimming, so a=b=c stores key a with value b=c.
    properties.put(line.substring(0, i), line.substring(i + 1, line.length()));
  }

  public String getProperty(String key) {
    String value = (String)properties.get(key);

    if(null == value) {
      throw new IllegalArgumentException("Unknown key \"" + key + "\"");
    }

    return value;
  }
}
