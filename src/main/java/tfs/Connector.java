package tfs;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.core.util.URIUtils;

import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import play.Logger;

public class Connector {

    static {
        // Runs once at class load. connectToTFS runs it again before each connection, which
        // re-applies the native directory property.
        initialize();
    }

    @SuppressWarnings("unused")
    public static TFSTeamProjectCollection connectToTFS(String projectUrl, String username, String password) {
        initialize();

        // For a null or empty username the password is ignored.
        UsernamePasswordCredentials credentials = null;

        // When no credentials are provided, default identity is used
        if (username == null || username.length() == 0) {
            credentials = null;
        } else {
            credentials = new UsernamePasswordCredentials(username, password);
        }

        // Create a default ConnectionAdvisor
        DefaultConnectionAdvisor connectionAdvisor =
                new DefaultConnectionAdvisor(Locale.ENGLISH, TimeZone.getDefault());

        // Get a TFSTeamProjectCollection for the team project collection
        TFSTeamProjectCollection tpc = null;
        try {
            tpc = new TFSTeamProjectCollection(URIUtils.newURI(projectUrl),
                    credentials, connectionAdvisor);
            // This will throw an exception if access is denied
            tpc.ensureAuthenticated();
            return tpc;
        } catch (Exception e) {
            Logger.error("Could not connect to server: " + e);
            // A collection refused at login is closed, so its connections are released.
            if (tpc != null) tpc.close();
        }
        return null;
    }

    /**
     * Sets the TFS SDK's native library directory to "native" under the working directory. For
     * example, if user.dir is /srv/app, the path is /srv/app/native.
     */
    public static void initialize() {
        Properties props = System.getProperties();
        String pathToNative = System.getProperty("user.dir") + System.getProperty("file.separator") + "native";
        props.setProperty("com.microsoft.tfs.jni.native.base-directory", pathToNative);
    }

}
