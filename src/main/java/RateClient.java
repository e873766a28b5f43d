/*
 * Background HTTP client that posts a rate request and passes the reply to one StringCallback. The
 * constructor takes the server address from the Rate-Server-URL application property when it is
 * present and starts a worker thread. enqueue records the branch and locale, adds a queue entry
 * and wakes the thread, which takes entries one at a time and calls postRequest. postRequest makes
 * up to retryCount attempts for IO failures, then calls either onReject with an error text or
 * onAccept with a non-empty reply, so a listener must be set before a request completes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class RateClient implements Runnable {
    /**
     * Default address, used when the application property is absent.
     */
    private String serverUrl = "http://203.0.113.10:8080/currency/currency";
    /**
     * Total number of attempts, not extra ones: 3 means at most three connections per request.
     */
    private int retryCount = 3;
    private StringCallback listener = null;
    /**
     * volatile so the worker thread sees a change made on another thread; the wait loop and
     * isStopped both read it.
     */
    private volatile boolean stopped = false;
    private Vector pendingRequests = new Vector();
    private String locale = "";
    private String branch = "";

    public RateClient() {
        String url = Currency.getInstance().getAppProperty("Rate-Server-URL");
        if (null != url) {
            serverUrl = url;
        }
        Thread thread = new Thread(this);
        thread.start();
    }

    public void setListener(StringCallback listener) {
        this.listener = listener;
    }

    /**
     * Branch and locale are stored in fields rather than in the queue entry, so every pending
     * entry is sent with the values from the latest call; postRequest does not use the queued
     * string.
     */
    public synchronized void enqueue(String lo, String br) {
        branch =  br;
        locale = lo;
        pendingRequests.addElement("");
        notify();
    }

    public void run() {
        while ( !stopped) {
            String request = "";
            synchronized (this) {
                // Loops on wait() so the thread sleeps until enqueue adds an entry and calls
                // notify, and it checks stopped after each wake-up.
                while (pendingRequests.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                    if (stopped) {
                        return;
                    }

                }
                // The entry is removed inside the lock and posted outside it, so enqueue is not
                // blocked during network IO.
                request = (String)pendingRequests.elementAt(0);
                pendingRequests.removeElementAt(0);
            }
            postRequest(request);
        }
    }

    private void postRequest (String request) {
        HttpConnection connection = null;
        DataInputStream dataInputStream = null;
        String response = "";
        String errCode = "";
        boolean isRejectable = false;
        int tries = retryCount;
        while (tries > 0) {
            try {
                //Step 1. Open conection.
                connection = (HttpConnection) Connector.open(serverUrl);

                //Step 2. Set request method to POST.
                connection.setRequestMethod(HttpConnection.POST);

                //Step 3. Open OutputStream for the actual data packet.
                DataOutputStream dataOutputStream = connection.openDataOutputStream();

                //Step 4. Write the request data to dataOutputStream.
                dataOutputStream.writeUTF("Branch="+branch+"&Locale="+locale);

                //Step 5. Close OutputStream.
                dataOutputStream.close();

                //Step 6. Open dataInputStream to get the result.
                dataInputStream = connection.openDataInputStream();

                //Step 7. Read the result from server.
                response = dataInputStream.readUTF();

                //Step 8. If reached here, then everything went OK, so exit retry cycle.
                tries = 0;

                //Step 9. Close open streams.
                dataInputStream.close();

                //Step 10. Close open connection.
                connection.close();
            } catch (IOException ioe) {
                // Each IOException uses up one attempt; only the final failure marks the request
                // as rejected, and its message becomes the error code. With three attempts, two
                // failures followed by a success still deliver the reply.
                tries--;
                if (tries <= 0) {
                    isRejectable = true;
                    errCode = ioe.getMessage();
                }
                // The stream and connection from the failed attempt are closed before the next
                // attempt opens a new connection.
                if (null != dataInputStream) {
                    try {
                        dataInputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (null != connection) {
                    try {
                        connection.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Any other exception ends the loop at once, with no further attempts.
                e.printStackTrace();
                isRejectable = true;
                errCode = e.getMessage();
                if (null != dataInputStream) {
                    try {
                        dataInputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (null != connection) {
                    try {
                        connection.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                tries = 0;
            }
        }
        connection = null;
        dataInputStream = null;
        if (isRejectable) {
            listener.onReject(errCode);
        } else {
            deliverResponse(response);
        }
    }

    /**
     * An empty reply is treated as a rejection with a fixed message, so onAccept only ever
     * receives a non-empty string.
     */
    private void deliverResponse(String response) {
        if ("".equals(response)) {
            listener.onReject("Answer is empty.");
        } else {
            listener.onAccept(response);
        }
    }

    public boolean isStopped() {
        return stopped;
    }
}
