package unnamed;

import android.app.Application;

/**
 * The application-wide objects of the messaging part, made once in MessagingApplication.onCreate
 * and reached through MessagingApplication.getAppComponent.
 */
public class AppComponent {

    private final Application application;

    public AppComponent(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
