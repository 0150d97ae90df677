/*
 * Loads a test dependency XML through DependencyProvider and checks the result. Class entries come
 * back before method entries, and a method entry keeps its name, its descriptor and a map of
 * module name to version. The module names collected across the entries come back in a fixed
 * order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DependencyRegistryTest {

    @Test
    public void readsClassesThenMethodsAndTheModulesTheyNeed() throws Exception {
        DependencyProvider registry = new DependencyRegistry();
        registry.loadResource("dependence-test.xml");
        List<DependencyItem> items = registry.getAllDependencies();
        assertEquals(4, items.size());
        assertEquals("com.pkg.one.Reader", ((ClassDependency) items.get(0)).className);
        assertEquals("com.pkg.two.Panel", ((ClassDependency) items.get(1)).className);
        MethodDependency open = (MethodDependency) items.get(2);
        assertEquals("open", open.methodName);
        // "(I)V" is a JVM method descriptor: one int parameter and a void return; getDependents
        // maps a module name to a version string, here "2.0" for com.pkg.two.
        assertEquals("(I)V", open.signature);
        assertEquals("2.0", open.getDependents().get("com.pkg.two"));
        assertTrue(items.get(3) instanceof MethodDependency);
        // the empty module name is left out
        assertEquals(Arrays.asList("com.pkg.one", "com.pkg.two"), Arrays.asList(registry.getPackageNames().toArray()));
    }
}
