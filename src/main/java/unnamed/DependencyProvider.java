package unnamed;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads the XML that lists the classes and methods a module depends on, and names the modules.
 */
public interface DependencyProvider {
    /**
     * Failures reading or parsing the resource reach the caller as the declared checked
     * exceptions.
     */
    void loadResource(String resource) throws IOException, ParserConfigurationException, SAXException;

    List<DependencyItem> getAllDependencies();

    Set<String> getPackageNames();
}
