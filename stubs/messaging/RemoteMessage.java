// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's push service).
package messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final RemoteNotification notification;

    public RemoteMessage(Map<String, String> data, RemoteNotification notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public RemoteNotification getNotification() {
        return notification;
    }
}
