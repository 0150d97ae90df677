package unnamed;

import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the terminal's remote data service (a system service of the device, not in the tree) that
 * RemoteConfigClient reads configuration values from. With no service behind it, the value at "config/key"
 * is the text of the file PathConfig.keyDir + "config/key"; a missing file has no value (null), and a file
 * that cannot be read fails the call as the service would, with a RemoteException.
 */
public class RemoteDataService {

    public String readValue(String path) throws RemoteException {
        File file = new File(PathConfig.keyDir, path);
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }
}
