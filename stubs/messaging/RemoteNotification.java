// Stand-in for Firebase Cloud Messaging's RemoteMessage.Notification (Google's push service).
package messaging;

public final class RemoteNotification {
    public final String title;
    public final String body;

    public RemoteNotification(String title, String body) {
        this.title = title;
        this.body = body;
    }
}
