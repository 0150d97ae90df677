package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * One class or method of the dependency XML, with the modules it depends on (module -> since).
 */
public abstract class DependencyItem {
    public Map<String, String> dependents = new HashMap<String, String>();

    public void addDependent(String module, String since) {
        // A second put for the same module replaces its since value.
        dependents.put(module, since);
    }

    public Map<String, String> getDependents() {
        return dependents;
    }
}
