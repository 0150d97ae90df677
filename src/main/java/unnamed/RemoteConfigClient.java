/*
 * Reads each key from a RemoteDataService at the path configName + "/" + key and returns the
 * values in a map by key. A key whose read throws RemoteException is printed and left out, so the
 * map can hold fewer entries than keys.
 */
package unnamed;

import android.os.RemoteException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteConfigClient {

    public RemoteDataService service = null;
    public RemoteConfigClient() {
        service = new RemoteDataService();
    }

    public Map<String, String> readValuesUnder(String configName, List<String> keys) {
        Map<String, String> values = new HashMap<String, String>();
        for (String key : keys) {
            try {
                String val = service.readValue(configName + "/" + key);
                values.put(key, val);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

}
