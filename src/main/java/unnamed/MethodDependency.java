/*
 * Method entry: class and method name are set at construction, while signature stays null until
 * setSignature, plus the inherited module map.
 */
package unnamed;

public class MethodDependency extends DependencyItem {
    public String className;
    public String methodName;
    public String signature;

    public MethodDependency(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
