/*
 * Class entry: its name and its MethodDependency list, which getMethods returns itself so callers
 * add to it, plus the inherited module map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ClassDependency extends DependencyItem {
    public String className;
    public List<MethodDependency> methods = new ArrayList<MethodDependency>();

    public ClassDependency(String className) {
        this.className = className;
    }

    public List<MethodDependency> getMethods() {
        return methods;
    }
}
