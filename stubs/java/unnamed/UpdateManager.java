package unnamed;

import android.content.pm.PackageManager;

import com.landicorp.android.eptapi.dependence.UpdateInfo;
import com.landicorp.android.eptapi.service.MasterController;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Landi EPT SDK's update manager (a device SDK that no registry serves; not the app's own
 * APK updater, which is UpdateChecker). checkUpdates lists each module that the loaded dependency XML
 * names and that is not installed on the terminal.
 */
public class UpdateManager {
    private static final UpdateManager INSTANCE = new UpdateManager();

    public List<UpdateInfo> updateList = new ArrayList<>();

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    public synchronized void checkUpdates() {
        List<UpdateInfo> list = new ArrayList<>();
        PackageManager pm = MasterController.getInstance().getContext().getPackageManager();
        for (String module : DependencyRegistry.getInstance().getPackageNames()) {
            try {
                pm.getPackageInfo(module, 0);
            } catch (PackageManager.NameNotFoundException e) {
                UpdateInfo info = new UpdateInfo();
                info.setModule(module);
                list.add(info);
            }
        }
        updateList = list;
    }

    public synchronized List<UpdateInfo> getUpdateList() {
        return updateList;
    }
}
