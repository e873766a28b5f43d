/**
 * Declares a pair of callbacks, onAccept and onReject, each receiving a String.
 */
public interface StringCallback {
  public void onAccept(String callBackValue);
  public void onReject(String callBackValue);
}
